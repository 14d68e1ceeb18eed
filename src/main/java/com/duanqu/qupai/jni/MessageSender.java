/*
 * Thin Java handle over a native sender that posts what/arg1/arg2 messages for the given callback
 * on a MessageQueue. Owners pass themselves as tag, and their callbacks cast msg.obj back to the
 * owner.
 */
package com.duanqu.qupai.jni;

import android.os.Handler;

public class MessageSender
        extends ANativeObject {

    public MessageSender(MessageQueue mq, Handler.Callback callback, Object tag) {
        _initialize(mq, callback, tag);
    }

    public void sendMessage(int what, int arg1, int arg2) {
        _sendMessage(what, arg1, arg2);
    }

    public void sendMessage(int what, int arg1) {
        _sendMessage(what, arg1, 0);
    }

    public void sendMessage(int what) {
        _sendMessage(what, 0, 0);
    }

    public void release() {
        _release();
    }

    private native void _initialize(MessageQueue mq, Handler.Callback callback, Object tag);

    private native void _sendMessage(int what, int arg1, int arg2);

    private native void _release();
}
