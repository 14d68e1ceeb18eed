// Stand-in for com.avos.avoscloud.AVAnalytics (LeanCloud / AVOS Cloud analytics).
package com.avos.avoscloud;

import android.content.Context;

/**
 * Page-view analytics. There is no analytics service here, so nothing is recorded.
 */
public class AVAnalytics {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onFragmentStart(String pageName) {
    }

    public static void onFragmentEnd(String pageName) {
    }
}
