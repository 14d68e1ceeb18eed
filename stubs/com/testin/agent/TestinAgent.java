// Stand-in for com.testin.agent.TestinAgent (Testin crash reporting SDK).
package com.testin.agent;

import android.content.Context;

/**
 * Crash reporting. There is no reporting service here, so crashes go only to the log, as they
 * would without the SDK.
 */
public class TestinAgent {

    /**
     * Does nothing, unlike the SDK, which starts crash reporting.
     */
    public static void init(Context context) {
    }
}
