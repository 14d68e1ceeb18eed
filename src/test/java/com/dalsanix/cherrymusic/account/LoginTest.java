/*
 * Drives the account screens end to end against the test backend. Each test starts from a fresh
 * home screen and reaches the login screen through openLogin. From there it registers, resets a
 * password, logs in or uses the Weibo button. It then checks the app's token, saved uid and user
 * settings against what the backend recorded. openRegister and fillRegister share the register
 * flow, passwordReadable reads the user preferences, and aliasSet scans the broadcasts the app
 * sent.
 */
package com.dalsanix.cherrymusic.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.RegisterActivity;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, find password, Weibo login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountTestBase {

    /** Opens the register screen from the login screen (find password when findPassword). */
    private Activity openRegister(boolean findPassword) {
        Activity login = openLogin(home());
        // Either button closes the login screen before the register screen starts, so the
        // finishing check comes before next() fetches the new screen.
        click(login, findPassword ? R.id.btn_find_pwd : R.id.btn_register);
        assertTrue(login.isFinishing());
        Activity register = AppHarness.next();
        assertEquals(RegisterActivity.class, register.getClass());
        return register;
    }

    /** Number, then the captcha the backend sent (or the given one), then the password twice. */
    private void fillRegister(Activity register, String phone, String captcha, String password) {
        type(register, R.id.edit_number, phone);
        click(register, R.id.btn_next_step);
        // The captcha field only exists once the number step has been accepted, so waitFor
        // advances the clock until the lookup finds it instead of typing into a null view.
        assertTrue(waitFor(() -> register.findViewById(R.id.edit_auth_code) != null));
        // A null captcha means the one the backend generated for this phone; wrongCaptchaIsRefused
        // passes a literal one to reach the refusal path.
        type(register, R.id.edit_auth_code, captcha != null ? captcha : backend.captcha(phone));
        // the captcha step's own button, not the number step's under it
        register.findViewById(R.id.container).findViewById(R.id.btn_next_step).performClick();
        // Lets the captcha step hand over to the password step before its two fields are filled.
        AppHarness.run(100);
        type(register, R.id.edit_text1, password);
        type(register, R.id.edit_text2, password);
        click(register, R.id.btn_sign_in);
    }

    @Test
    public void registeredPhoneLogsInAndWrongPasswordIsRefused() {
        Activity register = openRegister(false);
        fillRegister(register, "13900000009", null, "secret99");
        assertTrue(waitFor(register::isFinishing));
        // The backend now knows a uid for the number and the app holds exactly the token issued
        // for it, so registering also logged the user in.
        String uid = backend.uid("13900000009");
        assertNotNull(uid);
        assertEquals(backend.token(uid), app().getToken());
        // The stored password must be neither the typed text nor its plain Base64 form.
        assertFalse(passwordReadable("secret99"));

        // Logging out first makes the settings page's pet button open the login screen again.
        app().onLogout();
        Activity login = openLogin(home());
        type(login, R.id.edit_number, "13900000009");
        type(login, R.id.edit_password, "secret98");
        click(login, R.id.btn_login);
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("手机号或密码错误")));
        // A refused login leaves the screen open and the app logged out.
        assertFalse(login.isFinishing());
        assertFalse(app().isLogined());

        login(login, "13900000009", "secret99");
        assertEquals(backend.token(uid), app().getToken());
        assertEquals(uid, SettingUtil.getUid(app()));
        // A successful login also sets the push alias to the user's uid.
        assertTrue(aliasSet(uid));
        assertFalse(passwordReadable("secret99"));
    }

    /** Whether the password saved in the user settings gives back the typed one. */
    private static boolean passwordReadable(String password) {
        // True when the user preferences' password entry either contains the typed password or
        // Base64-decodes to exactly it.
        String saved = app().getSharedPreferences("user", Context.MODE_PRIVATE).getString("password", "");
        return saved.contains(password) || new String(Base64.decode(saved, Base64.DEFAULT)).equals(password);
    }

    /** Whether the MiPush stand-in reported the alias as set for the uid. */
    private static boolean aliasSet(String uid) {
        // Looks through every broadcast the app sent for a set-alias command message whose text
        // shows the uid in square brackets.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            Object message = intent.getSerializableExtra("key_message");
            if (message instanceof MiPushCommandMessage
                    && MiPushClient.COMMAND_SET_ALIAS.equals(((MiPushCommandMessage) message).getCommand())
                    && message.toString().contains("[" + uid + "]")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void findPasswordSetsNewPassword() {
        Activity register = openRegister(true);
        fillRegister(register, PHONE, null, "newpass1");
        assertTrue(waitFor(register::isFinishing));
        // Finishing the find-password flow logs the seeded phone in with its own token.
        assertEquals(backend.token(PHONE), app().getToken());

        app().onLogout();
        // A fresh login with the new password shows that the backend replaced the old one.
        login(openLogin(home()), PHONE, "newpass1");
        assertEquals(backend.token(PHONE), app().getToken());
    }

    @Test
    public void wrongCaptchaIsRefused() {
        Activity register = openRegister(false);
        fillRegister(register, "13900000008", "abc", "secret99");
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("验证码错误")));
        assertFalse(register.isFinishing());
        assertFalse(app().isLogined());
        // A refused captcha creates no account for the number.
        assertNull(backend.uid("13900000008"));
    }

    @Test
    public void weiboLoginThroughShareSdk() {
        Activity login = openLogin(home());
        click(login, R.id.btn_login_weibo);
        // The Weibo button logs in without typed credentials, and the backend records the pet name
        // SinaWeiboUser for the new uid.
        assertTrue(waitFor(login::isFinishing));
        String uid = SettingUtil.getUid(app());
        assertNotNull(uid);
        assertEquals(backend.token(uid), app().getToken());
        assertEquals("SinaWeiboUser", backend.petName(uid));
    }
}
