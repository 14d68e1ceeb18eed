// Stand-in for cn.sharesdk.onekeyshare.ShareContentCustomizeCallback (ShareSDK's OnekeyShare).
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * Called just before a share goes out, to change its content for the chosen platform.
 */
public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
