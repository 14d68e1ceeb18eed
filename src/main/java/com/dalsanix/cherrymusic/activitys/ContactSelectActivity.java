package com.dalsanix.cherrymusic.activitys;

import android.content.Intent;
import android.os.Bundle;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.ContactSelectListener;

/**
 * Picks the person to invite as a soulmate: the friend list first, the phone contacts on demand.
 * A picked number goes to SoulmateDialogActivity; once that has set up the soulmate feed, this
 * screen closes with RESULT_OK and the caller reads the feed from the soulmate manager.
 */
public class ContactSelectActivity extends BaseActivity implements ContactSelectListener,
        FriendSelectFragment.FriendSelectFragmentListener {

    /**
     * The code is only compared in onActivityResult, to recognise the invitation screen's answer.
     */
    private static final int REQUEST_INVITE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);

        // Only the first creation adds the friend list. A recreation passes a bundle and adds
        // nothing here.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FriendSelectFragment.newInstance())
                    .commit();
        }
    }

    @Override
    String classNameString() {
        return "ContactSelectActivity";
    }

    /**
     * The contact list goes on the back stack, so its back button returns to the friend list.
     */
    @Override
    public void onContactClick() {
        showFragment(ContactSelectFragment.newInstance());
    }

    @Override
    public void onNumberSelected(String name, String number) {
        Intent intent = new Intent(this, SoulmateDialogActivity.class);
        // SoulmateDialogActivity gets the picked person through these two keys, "number" and
        // "name".
        intent.putExtra("number", number);
        intent.putExtra("name", name);
        startActivityForResult(intent, REQUEST_INVITE);
    }

    /**
     * A cancelled or failed invitation keeps this screen open, so another person can be picked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INVITE && resultCode == RESULT_OK) {
            // No data intent is set, so the caller learns only that an invitation went through.
            setResult(RESULT_OK);
            finish();
        }
    }
}
