// Stand-in for com.duanqu.qupai.sdk.callback.SaveFileCallback (Qupai video SDK).
package com.duanqu.qupai.sdk.callback;

/**
 * Hears whether QupaiService.copyVideoFile saved the recording.
 */
public interface SaveFileCallback {
    void onSuccess();

    void onFailure(int errorCode, String errorMsg);
}
