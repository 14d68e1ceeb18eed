// Stand-in for cn.sharesdk.framework.Platform (ShareSDK).
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * A sign-in and sharing platform. No platform service can be reached here, so the platform signs
 * in a stand-in account named after the platform, and a share always succeeds. Outcomes reach the
 * listener on the main thread after the call has returned, as the SDK's do.
 */
public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final PlatformDb mDb = new PlatformDb();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlatformActionListener mListener;

    public abstract String getName();

    public PlatformDb getDb() {
        return mDb;
    }

    /**
     * True once an account has signed in.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(mDb.getToken());
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /**
     * Whether to sign in through the platform's own app (SSO) or a web page; both end the same
     * way here.
     */
    public void SSOSetting(boolean disable) {
    }

    /**
     * Signs in if needed and reports the user's profile (ACTION_USER_INFOR) with "name" and
     * "nickname". The account's token and user id are derived from the platform name.
     */
    public void showUser(String account) {
        String userName = getName() + "User";
        mDb.putAccount(getName() + "-token", getName() + "-uid", userName);
        HashMap<String, Object> result = new HashMap<>();
        result.put("name", userName);
        result.put("nickname", userName);
        report(ACTION_USER_INFOR, result);
    }

    /**
     * Shares the content and reports it as done (ACTION_SHARE).
     */
    public void share(ShareParams params) {
        // The params are ignored, and onError and onCancel are never called; the SDK reports
        // failures and cancels through them.
        report(ACTION_SHARE, new HashMap<String, Object>());
    }

    private void report(final int action, final HashMap<String, Object> result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onComplete(Platform.this, action, result);
                }
            }
        });
    }

    /**
     * The content of one share.
     */
    public static class ShareParams {
        private String mText;

        public String getText() {
            return mText;
        }

        public void setText(String text) {
            mText = text;
        }
    }
}
