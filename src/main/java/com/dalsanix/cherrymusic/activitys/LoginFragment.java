/*
 * Runs the login screen, which offers two ways to get a session: a phone number and password sent
 * through RequestManager.login, or Weibo or WeChat authorization through ShareSDK, whose user id,
 * token and name are then sent to RequestManager.loginWeibo or loginWeiXin. ShareSDK callbacks are
 * turned into messages on mHandler, and handleMessage then starts the matching server login. Every
 * server request is tagged with TAG so that onDestroy can cancel it. All routes share
 * mProgressDialog, which is shown when work starts and dismissed on error or when a login
 * finishes. On success the token and account details are saved; three seconds later an
 * ACTION_LOGIN local broadcast is sent, InitService is started and the hosting activity finishes.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.Request;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.LoginResult;
import com.dalsanix.cherrymusic.services.InitService;
import com.dalsanix.cherrymusic.utils.DalsanixUtils;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.TextEncryptUtil;
import com.dalsanix.cherrymusic.views.ArrowEditText;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;

public class LoginFragment extends BaseFragment implements Handler.Callback, View.OnClickListener, PlatformActionListener {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Codes that the ShareSDK callbacks send to mHandler and that handleMessage dispatches; only
     * MSG_AUTH_COMPLETE carries data, an Object array of the platform and its user info map in
     * msg.obj.
     */
    private static final int MSG_AUTH_CANCEL = 2;
    private static final int MSG_AUTH_ERROR = 3;
    private static final int MSG_AUTH_COMPLETE = 4;

    private View mRootView;
    private ArrowEditText mEditNumber;
    private ArrowEditText mEditPassword;

    /**
     * All login routes share this field, and each new dialog replaces it, so only the most
     * recently shown dialog can be dismissed through it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Created in onCreate, so it is bound to the looper of the thread running the fragment
     * lifecycle; the ShareSDK callbacks post here so that the toasts and login requests in
     * handleMessage run on that thread.
     */
    private Handler mHandler;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    String classNameString() {
        return "LoginFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity); 
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK must be initialised before onClick calls ShareSDK.getPlatform for the
        // third-party buttons.
        ShareSDK.initSDK(getActivity());
        mHandler = new Handler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in mRootView and reused when the view is created again, so
        // the listeners are attached and initEdit runs only on first inflation.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_login, container, false);
            mEditNumber = (ArrowEditText) mRootView.findViewById(R.id.edit_number);
            mEditPassword = (ArrowEditText) mRootView.findViewById(R.id.edit_password);

            mRootView.findViewById(R.id.btn_close).setOnClickListener(this);
            mRootView.findViewById(R.id.btn_find_pwd).setOnClickListener(this);
            mRootView.findViewById(R.id.btn_login).setOnClickListener(this);
            mRootView.findViewById(R.id.btn_register).setOnClickListener(this);
            mRootView.findViewById(R.id.btn_login_weibo).setOnClickListener(this);
            mRootView.findViewById(R.id.btn_login_qq).setOnClickListener(this);
            initEdit();
        }

        // A view can have only one parent, and adding a cached view that is still attached to its
        // old container throws, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after initEdit, so focus ends on the number field even when initEdit gave
        // focus to the password field because a phone was saved.
        mEditNumber.focusInput();
    }

    /**
     * Prefills the phone setting, which onLoginResult writes with the number and
     * onThirdLoginResult writes with the uid, then focuses the password field if a value was found
     * or the number field if not.
     */
    private void initEdit() {
        mEditNumber.setImage(R.drawable.ic_edit_phone);
        mEditPassword.setImage(R.drawable.ic_edit_password);
        mEditNumber.setHint(R.string.hint_input_phone_number);
        mEditPassword.setHint(R.string.hint_input_password);
        mEditNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        String phone = SettingUtil.getPhone(getActivity().getApplicationContext());
        if (!TextUtils.isEmpty(phone)) {
            mEditNumber.setText(phone);
            mEditPassword.focusInput();
        } else {
            mEditNumber.focusInput();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request added with the TAG tag, so no login callback runs after the
        // fragment is destroyed.
        cancelRequest(TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                getActivity().finish();
                break;
            case R.id.btn_find_pwd:
                // The recovery button passes type 1 to RegisterActivity, while the register button
                // starts it without that extra.
                startActivity(new Intent(getActivity(), RegisterActivity.class).putExtra("type", 1));
                getActivity().finish();
                break;
            case R.id.btn_login:
                String number = mEditNumber.getText();
                String password = mEditPassword.getText();
                login(number, password);
                break;
            case R.id.btn_register:
                getActivity().finish();
                startActivity(new Intent(getActivity(), RegisterActivity.class));
                break;
            case R.id.btn_login_weibo:
                Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
                authorize(sina);
                break;
            // This button authorizes through the Wechat platform.
            case R.id.btn_login_qq:
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                authorize(wechat);
                break;
            default:
                break;
        }
    }

    /**
     * If the platform's local store already holds a valid authorization with a user id, the stored
     * token and user name go straight to the server login and no dialog is shown here. Otherwise
     * authorization is started, and its result comes back asynchronously through onComplete,
     * onError or onCancel.
     */
    private void authorize(Platform plat) {
        if (plat == null) {
            return;
        }
        if (plat.isValid()) {
            String userId = plat.getDb().getUserId();
            if (!TextUtils.isEmpty(userId)) {// 已经授权
                String token = plat.getDb().getToken();
                String name = plat.getDb().getUserName();
                String platformName = plat.getName();
                if (SinaWeibo.NAME.equals(platformName)) {
                    loginWeibo(userId, token, name);
                } else if (Wechat.NAME.equals(platformName)) {
                    loginWeiXin(userId, token, name);
                }
                return;
            }
        }
        // The listener is set before showUser so that the user-info result reaches this fragment;
        // showUser(null) asks for the authorizing user's own info, which is reported with
        // Platform.ACTION_USER_INFOR.
        plat.setPlatformActionListener(this);
        plat.SSOSetting(true);
        plat.showUser(null);
        // The dialog can be cancelled by the user, and each of the three ShareSDK callbacks
        // dismisses it.
        mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), true, true);
    }

    private void login(String number, String password) {
        // If either field is empty, a toast is shown and no request or dialog is created.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), R.string.number_or_password_null, Toast.LENGTH_SHORT).show();
            return;
        }

        Request<LoginResult> request = RequestManager.login(number, password,
                new OnHttpResultHandler<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult result) {
                        // Results that arrive after the fragment has detached are dropped, because
                        // the handlers need getActivity().
                        if (!isFragmentDetach()) {
                            onLoginResult(number, password, result);
                        }
                    }

                    @Override
                    public void onError(int statusCode, String throwable) {
                        if (!isFragmentDetach()) {
                            onRequestError(statusCode, throwable);
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                });
        // The last argument makes this dialog non-cancelable, so it stays until onLoginResult or
        // onRequestError dismisses it.
        mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), true, false);
        addRequest(request, TAG);
    }

    private void onLoginResult(String phone, String password, LoginResult result) {
        // If the result is null, the dialog is dismissed and nothing is saved.
        if (result == null || isFragmentDetach()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            return;
        }
        String token = result.getToken();
        if (!TextUtils.isEmpty(token)) {
            getApp().setToken(token);
            // Only the SHA-256 digest of the password is stored, next to the phone and uid.
            String s = TextEncryptUtil.sha256(password);
            SettingUtil.setPhone(getApp(), phone);
            SettingUtil.setPassword(getApp(), s);
            SettingUtil.setUid(getApp(), result.getUid());
            // Registers the uid as this device's push alias so that messages can be addressed to
            // the account.
            MiPushClient.setAlias(getActivity(), result.getUid(), null);
            // The dialog stays visible for the 3000 ms delay. The runnable checks isFragmentDetach
            // again, because the fragment can detach during the wait, and getActivity() would then
            // be null.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isFragmentDetach()) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                new Intent("com.dalsanix.cherrymusic.ACTION_LOGIN"));
                        Toast.makeText(getActivity(), R.string.login_success, Toast.LENGTH_SHORT)
                                .show();
                        getActivity().startService(new Intent(getActivity(), InitService.class));
                        getActivity().finish();
                    }
                }
            }, 3000);

        } else {
            // If the server returns a result without a token, nothing is saved and the user stays
            // on this screen.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(getActivity(), "token null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared error path for all three server logins: the dialog is closed first, then the status
     * code and message go to onHttpError.
     */
    private void onRequestError(int statusCode, String throwable) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        onHttpError(statusCode, throwable);
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Only the user-info action started by authorize forwards the platform and its data to the
        // handler; results for other actions only close the dialog.
        if (i == Platform.ACTION_USER_INFOR) {
            Message msg = new Message();
            msg.what = MSG_AUTH_COMPLETE;
            msg.obj = new Object[] {
                    platform, stringObjectHashMap
            };
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (i == Platform.ACTION_USER_INFOR) {
            mHandler.sendEmptyMessage(MSG_AUTH_ERROR);
        }
        // The stack trace is printed for every action, not only user-info.
        throwable.printStackTrace();
    }

    @Override
    public void onCancel(Platform platform, int i) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (i == Platform.ACTION_USER_INFOR) {
            mHandler.sendEmptyMessage(MSG_AUTH_CANCEL);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // With no activity there is nothing to show or start, so the message is ignored; returning
        // false in all cases lets Handler's own handleMessage run as well.
        if (getActivity() == null) {
            return false;
        }
        switch (msg.what) {
            case MSG_AUTH_CANCEL:
                Toast.makeText(getActivity(), R.string.auth_cancel, Toast.LENGTH_SHORT).show();
                break;
            case MSG_AUTH_ERROR:
                Toast.makeText(getActivity(), R.string.auth_error, Toast.LENGTH_SHORT).show();
                break;
            case MSG_AUTH_COMPLETE:
                Toast.makeText(getActivity(), R.string.auth_complete, Toast.LENGTH_SHORT).show();

                Object[] objs = (Object[]) msg.obj;
                Platform platform = (Platform) objs[0];
                @SuppressWarnings("unchecked")
                HashMap<String, Object> res = (HashMap<String, Object>) objs[1];
                String token = platform.getDb().getToken();
                String userId = platform.getDb().getUserId();
                // Weibo user info gives the display name under "name" and WeChat under "nickname".
                // String.valueOf turns a missing key into the text "null", so a map without the
                // key yields a name of "null", not null.
                String name = null;
                if (SinaWeibo.NAME.equals(platform.getName())) {
                    name = String.valueOf(res.get("name"));
                } else if (Wechat.NAME.equals(platform.getName())) {
                    name = String.valueOf(res.get("nickname"));
                } else {
                    name = String.valueOf(res.get("name"));
                }

                // Logs every key and value of the user info map under the tag "authdebug".
                for (String key : res.keySet()) {
                    Log.i("authdebug", "key= " + key + " and value= " + res.get(key));
                }

                // Both token and user id must be non-empty, or no server login starts. Unlike the
                // stored-authorization path in authorize, the token is passed through
                // DalsanixUtils.REC before it is sent.
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId)) {
                    token = DalsanixUtils.REC(token);
                    String platformName = platform.getName();
                    if (SinaWeibo.NAME.equals(platformName)) {
                        loginWeibo(userId, token, name);
                    } else if (Wechat.NAME.equals(platformName)) {
                        loginWeiXin(userId, token, name);
                    }
                }
                break;

            default:
                break;
        }
        return false;
    }

    private void loginWeibo(String userId, String token, final String name) {
        final Request request = RequestManager.loginWeibo(userId, token, name,
                new OnHttpResultHandler<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult result) {
                        if (!isFragmentDetach()) {
                            onThirdLoginResult(result, name);
                        }
                    }

                    @Override
                    public void onError(int statusCode, String throwable) {
                        if (!isFragmentDetach()) {
                            onRequestError(statusCode, throwable);
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                });
        // Here the dialog is cancelable, and cancelling it cancels this request. The request is
        // declared final so that the listener can reach it.
        mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait),
                true, true, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (request != null) {
                            request.cancel();
                        }
                    }
                });
        addRequest(request, TAG);
    }

    /**
     * Same flow as loginWeibo, but it calls the WeChat endpoint of RequestManager.
     */
    private void loginWeiXin(String userId, String token, final String name) {
        final Request request = RequestManager.loginWeiXin(userId, token, name,
                new OnHttpResultHandler<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult result) {
                        if (!isFragmentDetach()) {
                            onThirdLoginResult(result, name);
                        }
                    }

                    @Override
                    public void onError(int statusCode, String throwable) {
                        if (!isFragmentDetach()) {
                            onRequestError(statusCode, throwable);
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                });
        mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait),
                true, true, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (request != null) {
                            request.cancel();
                        }
                    }
                });
        addRequest(request, TAG);
    }

    /**
     * Third-party accounts have no phone or password, so the uid is stored in the phone setting,
     * the password setting is cleared and the platform nickname is saved. After that the same
     * delayed finish used for the password login runs.
     */
    private void onThirdLoginResult(final LoginResult result, String nickName) {
        if (result == null || isFragmentDetach()) {
            return;
        }
        String token = result.getToken();
        if (!TextUtils.isEmpty(token)) {
            getApp().setToken(token);
            // 设置手机号
            SettingUtil.setPhone(getApp(), result.getUid());
            // 设置当前密码是空的
            SettingUtil.setPassword(getApp(), "");
            // 设置昵称
            SettingUtil.setPetName(getApp(), nickName);
            // 设置设置uid
            SettingUtil.setUid(getApp(), result.getUid());
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The delayed runnable checks the activity directly and skips everything if
                    // the activity is gone or already finishing.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                            new Intent("com.dalsanix.cherrymusic.ACTION_LOGIN"));
                    Toast.makeText(getActivity(), R.string.login_success, Toast.LENGTH_SHORT)
                            .show();
                    getActivity().startService(new Intent(getActivity(), InitService.class));
                    getActivity().finish();
                }
            }, 3000);
        } else {
            Toast.makeText(getActivity(), "token null", Toast.LENGTH_SHORT).show();
        }
    }

}
