/*
 * Runs a sign-up or password reset as three steps: the phone number entered here, then a captcha
 * step (Register2Fragment), then a password step (Register3Fragment), each later step reporting
 * back through its listener methods. The "type" extra, read once in onCreate, picks the title, the
 * captcha action and whether the final request registers or resets. Every request shows the shared
 * progress dialog first, is added under TAG and hides the dialog in its onFinish. A LoginResult
 * with a token is then stored as the session, and the activity closes.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.LoginResult;
import com.dalsanix.cherrymusic.services.InitService;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.TextEncryptUtil;
import com.dalsanix.cherrymusic.views.ArrowEditText;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Registers a phone number, or sets a new password for it (extra "type" 1): the number here, then
 * the captcha (Register2Fragment) and the password (Register3Fragment). Success logs the user in
 * as LoginFragment does.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener,
        Register2Fragment.OnRegister2Listener, Register3Fragment.OnRegister3Listener,
        FragmentManager.OnBackStackChangedListener {

    private static final String TAG = RegisterActivity.class.getSimpleName();

    /**
     * Any "type" value other than 0 is handled as a password reset.
     */
    private static final int TYPE_REGISTER = 0;

    private int type;
    private View layoutNumber;
    private ArrowEditText editNumber;
    private ProgressDialog dlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // No token to expire while registering.
        setRegisterTokenAction(false);
        // A missing extra gives 0, so a plain start of this activity registers.
        type = getIntent().getIntExtra("type", TYPE_REGISTER);

        layoutNumber = findViewById(R.id.layout_number);
        ((TextView) findViewById(R.id.text_title)).setText(
                type == TYPE_REGISTER ? R.string.register : R.string.find_password);
        editNumber = (ArrowEditText) findViewById(R.id.edit_number);
        editNumber.setImage(R.drawable.ic_edit_phone);
        editNumber.setHint(R.string.hint_input_phone_number);
        editNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        editNumber.focusInput();

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_next_step).setOnClickListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the captcha and the sign-up requests are added under TAG, and that is the tag
        // cancelled here.
        cancelRequest(TAG);
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    String classNameString() {
        return "RegisterActivity";
    }

    /**
     * 0 registers a new account, 1 finds the password of an existing one.
     */
    public int getType() {
        return type;
    }

    /**
     * The number step stays hidden while a later step is shown over it.
     */
    @Override
    public void onBackStackChanged() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // INVISIBLE rather than GONE keeps the number layout's space. For example, showing the
        // captcha step gives a count of 1, which hides it, and going back to a count of 0 shows it
        // again.
        layoutNumber.setVisibility(count > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_next_step:
                // Only emptiness is checked here; the number's format is left for the server to
                // judge.
                String number = editNumber.getText();
                if (TextUtils.isEmpty(number)) {
                    Toast.makeText(this, R.string.hint_input_phone_number, Toast.LENGTH_SHORT).show();
                } else {
                    // true moves on to the captcha step once the code is sent. A resend from that
                    // step passes false, so no second captcha step is shown.
                    getCaptcha(number, true);
                }
                break;
        }
    }

    @Override
    public void onRegister2NextStep(String number, String authCode) {
        showFragment(Register3Fragment.newInstance(number, authCode));
    }

    @Override
    public void onRegister2ResendAuthCode(String number) {
        getCaptcha(number, false);
    }

    @Override
    public void onRegister3SignUp(final String number, String authCode, final String password) {
        OnHttpResultHandler<LoginResult> handler = new OnHttpResultHandler<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // The response can arrive after the user has closed the screen, so the UI is
                // touched only while the activity is not finishing.
                if (!isFinishing()) {
                    onLoginResult(number, password, result);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (!isFinishing()) {
                    onHttpError(errorCode, msg);
                }
            }

            @Override
            public void onFinish() {
                // The dialog is hidden here, in one place, rather than in both onSuccess and
                // onError.
                hideProgress();
            }
        };
        Request<LoginResult> request;
        // Both endpoints answer with a LoginResult, so a password reset also ends with the user
        // logged in.
        if (type == TYPE_REGISTER) {
            request = RequestManager.register(number, authCode, password, handler);
        } else {
            request = RequestManager.forgot(number, authCode, password, handler);
        }
        // The dialog cannot be cancelled by the user, so it stays until onFinish hides it.
        showProgress();
        addRequest(request, TAG);
    }

    /**
     * Asks the server to send a captcha to number; showNext moves on to the captcha step once it
     * is sent.
     */
    private void getCaptcha(final String number, final boolean showNext) {
        // The captcha is requested for the same purpose as the final request: "register" or
        // "forgot".
        String act = type == TYPE_REGISTER ? "register" : "forgot";
        showProgress();
        addRequest(RequestManager.getCaptcha(act, number, new OnHttpResultHandler<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (!isFinishing() && showNext) {
                    showFragment(Register2Fragment.newInstance(number));
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (!isFinishing()) {
                    onHttpError(errorCode, msg);
                }
            }

            @Override
            public void onFinish() {
                hideProgress();
            }
        }), TAG);
    }

    /**
     * Stores the session as LoginFragment does, tells the screens that show the login state,
     * starts the user data sync and closes.
     */
    private void onLoginResult(String phone, String password, LoginResult result) {
        // A null result or an empty token counts as a failure, and nothing is stored.
        if (result == null || TextUtils.isEmpty(result.getToken())) {
            Toast.makeText(this, R.string.request_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        getApp().setToken(result.getToken());
        SettingUtil.setPhone(getApp(), phone);
        // Only the SHA-256 hash of the password is kept in settings.
        SettingUtil.setPassword(getApp(), TextEncryptUtil.sha256(password));
        SettingUtil.setUid(getApp(), result.getUid());
        // The uid becomes the push alias, so push messages can reach this user.
        MiPushClient.setAlias(this, result.getUid(), null);
        // Screens that show the login state listen for this local broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.dalsanix.cherrymusic.ACTION_LOGIN"));
        Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
        startService(new Intent(this, InitService.class));
        finish();
    }

    private void showProgress() {
        // dlg holds only the latest dialog, and hideProgress dismisses only that one.
        dlg = ProgressDialog.show(this, null, getString(R.string.please_wait), true, false);
    }

    private void hideProgress() {
        // dlg is null until the first request, and it may already have been dismissed.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }
}
