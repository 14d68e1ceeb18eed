// Stand-in for cn.sharesdk.sina.weibo.SinaWeibo (ShareSDK's Sina Weibo platform).
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    @Override
    public String getName() {
        return NAME;
    }
}
