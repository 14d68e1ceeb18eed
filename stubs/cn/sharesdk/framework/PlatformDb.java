// Stand-in for cn.sharesdk.framework.PlatformDb (ShareSDK).
package cn.sharesdk.framework;

/**
 * What a platform keeps about its signed-in account.
 */
public class PlatformDb {
    private String mToken;
    private String mUserId;
    private String mUserName;

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    void putAccount(String token, String userId, String userName) {
        mToken = token;
        mUserId = userId;
        mUserName = userName;
    }
}
