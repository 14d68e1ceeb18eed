// Stand-in for cn.sharesdk.framework.PlatformActionListener (ShareSDK).
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Hears how a platform action (Platform.ACTION_*) ended.
 */
public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
