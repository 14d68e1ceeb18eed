/*
 * Wraps a native message queue bound to an Android Looper and creates and destroys its native side
 * on that looper's thread. If the caller already runs on the target looper, the native calls
 * happen directly. Otherwise a message goes to the static callback, and the caller blocks on this
 * object's monitor until initCheck() changes. The callback calls notifyAll after each native step
 * to wake it.
 */
package com.duanqu.qupai.jni;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.duanqu.qupai.utils.ThreadUtil;

public class MessageQueue
        extends ANativeObject {

    static private final int WHAT_INITIALIZE = 1;
    static private final int WHAT_RELEASE = 2;

    /**
     * One callback serves every instance, with msg.obj carrying the queue. Unknown codes return
     * false, so the Handler may handle them itself.
     */
    static private final Handler.Callback CALLBACK = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            final MessageQueue message_queue = (MessageQueue) msg.obj;
            switch (msg.what) {
            case WHAT_INITIALIZE:
                message_queue._initialize();
                synchronized (message_queue) {
                    message_queue.notifyAll();
                }
                break;
            case WHAT_RELEASE:
                message_queue._release();
                synchronized (message_queue) {
                    message_queue.notifyAll();
                }
                break;
            default:
                return false;
            }
            return true;
        }
    };

    private final Handler _Handler;

    private native void _initialize();

    public MessageQueue() {
        this(Looper.myLooper());
    }

    public android.os.Looper getLooper() {
        return _Handler.getLooper();
    }

    public MessageQueue(Looper looper) {
        _Handler = new Handler(looper, CALLBACK);
        if (looper == Looper.myLooper()) {
            _initialize();
        } else {
            _Handler.obtainMessage(WHAT_INITIALIZE, this).sendToTarget();
            synchronized (this) {
                // The loop re-checks initCheck(), so a notifyAll that fires before this thread
                // takes the monitor is not missed.
                while (!initCheck()) {
                    ThreadUtil.wait(this);
                }
            }
        }
    }

    private native void _release();

    public void release() {
        if (_Handler.getLooper() == Looper.myLooper()) {
            _release();
        } else {
            synchronized (this) {
                // Posting while holding the monitor still works, because the handler's notifyAll
                // can only run once the wait below releases it.
                _Handler.obtainMessage(WHAT_RELEASE, this).sendToTarget();
                while (initCheck()) {
                    ThreadUtil.wait(this);
                }
            }
        }
    }


}
