// Stand-in for com.alibaba.sdk.android.callback.InitResultCallback (Alibaba Baichuan SDK).
package com.alibaba.sdk.android.callback;

/**
 * Hears whether AlibabaSDK.asyncInit succeeded.
 */
public interface InitResultCallback extends FailureCallback {
    void onSuccess();
}
