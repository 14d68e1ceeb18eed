// Stand-in for com.alibaba.sdk.android.callback.FailureCallback (Alibaba Baichuan SDK).
package com.alibaba.sdk.android.callback;

/**
 * Hears that an SDK call failed, with a code and a message.
 */
public interface FailureCallback {
    void onFailure(int code, String message);
}
