// Stand-in for com.avos.avoscloud.AVOSCloud (LeanCloud / AVOS Cloud SDK).
package com.avos.avoscloud;

import android.content.Context;

/**
 * Sets up the cloud SDK, which the app uses only for AVAnalytics. There is no cloud service here,
 * so there is nothing to set up.
 */
public class AVOSCloud {

    public static void initialize(Context context, String applicationId, String clientKey) {
    }
}
