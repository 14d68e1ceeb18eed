// Stand-in for cn.sharesdk.onekeyshare.OnekeyShare (ShareSDK's one-click share UI).
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

/**
 * Collects the content of a share and sends it. The SDK shows a grid of platforms and shares to
 * the one the user picks; the stand-in has no grid and shares to Sina Weibo, the platform the
 * app's callbacks customise. The title, link and image are kept but no platform here shows them.
 */
public class OnekeyShare {
    private String mTitle;
    private String mText;
    private String mUrl;
    private String mImageUrl;
    private String mImagePath;
    private boolean mSilent;
    private ShareContentCustomizeCallback mCustomizeCallback;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    /**
     * True shares at once, without the page where the user can edit the text.
     */
    public void setSilent(boolean silent) {
        // Stored but never read: this stub never shows the edit page, whatever the setting.
        mSilent = silent;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        mCustomizeCallback = callback;
    }

    /**
     * Shares the content. The platform's listener is cleared first, so only a listener the
     * customize callback sets for this share hears that it is done.
     */
    public void show(Context context) {
        Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
        platform.setPlatformActionListener(null);
        Platform.ShareParams params = new Platform.ShareParams();
        params.setText(mText);
        if (mCustomizeCallback != null) {
            mCustomizeCallback.onShare(platform, params);
        }
        platform.share(params);
    }
}
