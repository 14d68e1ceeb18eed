/*
 * Turns camera device and session work into Handler messages, so that it runs on the thread of the
 * Handler it is posted to. The static helpers put the target object into msg.obj under a what
 * code. handleMessage reads the code back, casts obj to the matching type and calls the doXxx
 * method on that object. A capture request carries its own session in r.target.
 */
package com.duanqu.qupai.android.camera.impl;

import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.android.camera.CaptureRequest;

final class DefaultCallback implements Handler.Callback {

    private final static int
    WHAT_CAPTURE_REQUEST    = 1,
    WHAT_SESSION_AUTO_FOCUS         = 2,
    WHAT_SESSION_CONFIGURE = 3,
    WHAT_DEVICE_OPEN        = 4;

    @Override
    public boolean handleMessage(Message msg) {

        // Returning true marks the message as handled; unknown codes fall through to return false,
        // so Android then hands the message to the Handler's own handleMessage.
        switch(msg.what) {

            case WHAT_DEVICE_OPEN:
                ((DefaultDevice)(msg.obj)).doOpen();
                return true;

            case WHAT_SESSION_CONFIGURE:
                ((DefaultCaptureSession)(msg.obj)).doConfigure();
                return true;

            case WHAT_SESSION_AUTO_FOCUS:
                ((DefaultCaptureSession)(msg.obj)).doAutoFocus();
                return true;

            case WHAT_CAPTURE_REQUEST:
                // Here msg.obj is the request itself, not the session, so the session is taken
                // from the request's target field.
                final CaptureRequest r = (CaptureRequest) msg.obj;
                ((DefaultCaptureSession)(r.target)).
                        doSetCaptureRequest(r);
                return true;
        }

        return false;
    }

    static void sendMessage(DefaultDevice handle, int what) {
        // The device supplies its own Handler, so the open runs on whatever thread that Handler is
        // bound to.
        Handler handler = handle.getHandler();
        handler.obtainMessage(what, handle).sendToTarget();
    }

    static void open(DefaultDevice handle) {
        DefaultCallback.sendMessage(handle, WHAT_DEVICE_OPEN);
    }

    public static void close(Handler handle, DefaultCaptureSession target) {

    }

    public static void configure(Handler handle, DefaultCaptureSession target) {
        handle.obtainMessage(WHAT_SESSION_CONFIGURE, target).sendToTarget();
    }

    /**
     * This overload is chosen by argument type: a CaptureRequest is posted under
     * WHAT_CAPTURE_REQUEST, while a session is posted under WHAT_SESSION_CONFIGURE.
     */
    public static void configure(Handler handle, CaptureRequest target) {
        handle.obtainMessage(WHAT_CAPTURE_REQUEST, target).sendToTarget();
    }

    public static void autoFocus(Handler handle, DefaultCaptureSession target) {
        handle.obtainMessage(WHAT_SESSION_AUTO_FOCUS, target).sendToTarget();
    }
}
