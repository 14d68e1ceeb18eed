/*
 * Drives the friend picker that friendPicker opens for the signed-in Sakura, checking both the
 * screen and the backend's friend records. The first test gives the phone two contacts, one of
 * them Momo's seeded number written with a country code and separators. It follows the picker's
 * contacts page through an SMS invite, adding a friend and opening a soulmate invitation, then
 * returns to the friend list. The second test starts from a friendship made on the backend before
 * sign-in, opens an invitation for that friend and removes the friend through the row's context
 * menu.
 */
package com.dalsanix.cherrymusic.pet;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.ContactSelectActivity;
import com.dalsanix.cherrymusic.activitys.ContactSelectFragment;
import com.dalsanix.cherrymusic.activitys.FriendSelectFragment;
import com.dalsanix.cherrymusic.activitys.SoulmateDialogActivity;
import com.dalsanix.cherrymusic.database.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Friends and the phone's contacts, from the soulmate page's invite button. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends PetTestBase {

    @Test
    public void contactWithTheAppBecomesAFriendAndOneWithoutGetsAnInviteSms() {
        // Lily's number matches no seeded user, so she is the contact expected to get the SMS
        // invite.
        Contacts.install().add("Lily", "139 1234 5678").add("Momo", "+86 138-0000-0002");
        ContactSelectActivity picker = friendPicker();
        ListView friends = list(picker, FriendSelectFragment.class);
        waitFor(() -> "0 friends".equals(text(picker, R.id.text_count)));

        picker.findViewById(R.id.btn_contact).performClick();
        AppHarness.run(300);
        ListView contacts = list(picker, ContactSelectFragment.class);
        // the contacts with the app come first once the backend has named them
        waitFor(() -> contacts.getAdapter().getCount() == 2
                && rowTexts(contacts, R.id.text_name).equals(Arrays.asList("Momo", "Lily")));
        assertEquals("Add friend", text(row(contacts, 0), R.id.btn_invite));
        assertEquals("Invite", text(row(contacts, 1), R.id.btn_invite));

        clickRow(contacts, 1);
        assertEquals("Lily hasn't joined Cherry Music yet", ShadowToast.getTextOfLatestToast());
        row(contacts, 1).findViewById(R.id.btn_invite).performClick();
        Intent sms = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS address is Lily's number with its spaces removed: 139 1234 5678 becomes
        // 13912345678.
        assertEquals("smsto:13912345678", sms.getDataString());
        // The invite text must carry the signed-in user's own phone number.
        assertTrue(sms.getStringExtra("sms_body").contains(SAKURA_PHONE));

        row(contacts, 0).findViewById(R.id.btn_invite).performClick();
        // Once the friend request succeeds, the row's button is hidden; waiting for that makes
        // sure the request finished before the backend is checked.
        waitFor(() -> row(contacts, 0).findViewById(R.id.btn_invite).getVisibility() == View.GONE);
        assertEquals(Collections.singletonList(MOMO), backend.friends(SAKURA));

        // a contact with the app is invited as a soulmate by number
        clickRow(contacts, 0);
        Intent invite = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(SoulmateDialogActivity.class.getName(), invite.getComponent().getClassName());
        // From the contacts page the number extra is the phone number.
        assertEquals(MOMO_PHONE, invite.getStringExtra("number"));
        assertEquals("Momo", invite.getStringExtra("name"));

        // back on the friend list, the new friend is listed
        shown(picker, ContactSelectFragment.class).getView().findViewById(R.id.btn_back).performClick();
        waitFor(() -> friends.getAdapter().getCount() == 1);
        assertEquals("Momo", text(row(friends, 0), R.id.text_name));
        assertEquals("1 friends", text(picker, R.id.text_count));
    }

    @Test
    public void friendFromTheBackendIsPickedForASoulmateOrRemoved() {
        // The friendship exists only on the backend before sign-in, so it reaches the list through
        // what the app loads after login.
        backend.befriend(MOMO, SAKURA);
        ContactSelectActivity picker = friendPicker();
        ListView friends = list(picker, FriendSelectFragment.class);
        waitFor(() -> friends.getAdapter().getCount() == 1);
        assertEquals("Momo", text(row(friends, 0), R.id.text_name));
        assertEquals("Lv.1", text(row(friends, 0), R.id.text_level));

        // picking a friend opens the invitation screen for that user
        clickRow(friends, 0);
        Intent invite = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(SoulmateDialogActivity.class.getName(), invite.getComponent().getClassName());
        // From the friend list the number extra is Momo's user id, not a phone number.
        assertEquals(MOMO, invite.getStringExtra("number"));
        assertEquals("Momo", invite.getStringExtra("name"));

        contextMenu(friends, 0, "Remove friend");
        waitFor(() -> friends.getAdapter().getCount() == 0);
        assertEquals(Collections.emptyList(), backend.friends(SAKURA));
        // Removing a friend must clear both the backend record and the friend numbers in the local
        // database.
        assertTrue(DB.get().getFriendNumberList().isEmpty());
    }
}
