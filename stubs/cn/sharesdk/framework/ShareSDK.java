// Stand-in for cn.sharesdk.framework.ShareSDK (ShareSDK).
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;

/**
 * Entry point of the SDK: hands out one Platform object per platform name, so an account signed
 * in once stays signed in for the life of the process.
 */
public class ShareSDK {
    private static final HashMap<String, Platform> sPlatforms = new HashMap<>();

    /**
     * The SDK reads its app key and platform settings here; the stand-in has none to read.
     */
    public static void initSDK(Context context) {
    }

    /**
     * Returns the platform of that name, or null for a platform the app doesn't use.
     */
    public static synchronized Platform getPlatform(String name) {
        Platform platform = sPlatforms.get(name);
        if (platform == null) {
            if (SinaWeibo.NAME.equals(name)) {
                platform = new SinaWeibo();
            } else if (Wechat.NAME.equals(name)) {
                platform = new Wechat();
            } else {
                return null;
            }
            sPlatforms.put(name, platform);
        }
        return platform;
    }
}
