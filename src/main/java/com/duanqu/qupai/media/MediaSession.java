/*
 * Runs a list of MediaElements on its own HandlerThread and sequences their lifecycle. Elements
 * are prepared on the caller's thread. Start and stop are posted to the handler thread, and the
 * caller blocks until that thread publishes the new State through notifyState. release posts a
 * final message that releases every element and ends the thread. It requires IDLE, so a started
 * session must be stopped first.
 */
package com.duanqu.qupai.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.MessageQueue;
import com.duanqu.qupai.utils.ThreadUtil;

import java.util.ArrayList;

public class MediaSession
        extends ANativeObject {

    private static final String TAG = "MediaSession";

    private final HandlerThread _Thread = new HandlerThread(TAG);

    private final MessageQueue _MessageQueue;

    private long _StartTimestamp;

    private enum State {
        IDLE,
        STARTED,
        DEAD,
    }

    private State _State = State.IDLE;

    private final Handler _Handler;

    private final ArrayList<MediaElement> _ElementList = new ArrayList<MediaElement>();

    static private final Handler.Callback CALLBACK = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            final MediaSession self = (MediaSession) msg.obj;

            switch (msg.what) {
            case MediaEvent.SESSION_START:
                self.onStart(false);
                break;
            case MediaEvent.SESSION_START_PAUSED:
                self.onStart(true);
                break;
            case MediaEvent.SESSION_STOP:
                self.onStop();
                break;
            case MediaEvent.SESSION_RELEASE:
                self.onRelease();
                break;
            }
            return true;
        }
    };

    public MediaSession() {
        _Thread.start();
        // getLooper waits until the started thread has its looper. The MessageQueue constructor
        // then blocks until its native side is initialized on that thread.
        final Looper looper = _Thread.getLooper();
        _MessageQueue = new MessageQueue(looper);
        _Handler = new Handler(looper, CALLBACK);
    }

    public MessageQueue getMessageQueue() {
        return _MessageQueue;
    }

    public void addElement(MediaElement element) {
        _ElementList.add(element);
    }

    /**
     * Prepares in insertion order and returns the first negative result, leaving later elements
     * unprepared. An empty list returns 0.
     */
    public int prepare() {
        int rv;
        for (MediaElement el : _ElementList) {
            rv = el.prepare(this);
            if (rv < 0) {
                Log.e(TAG, "prepare failed: " + el + " " + rv);
                return rv;
            }
        }
        return 0;
    }

    /**
     * The wait releases this monitor, which notifyState on the handler thread needs before it can
     * publish STARTED. A call in any state but IDLE only logs and returns.
     */
    public synchronized void start(boolean paused) {
        if (State.IDLE != _State) {
            Log.w(TAG, "start called in state " + _State);
        } else {
            _Handler.obtainMessage(
                    paused ? MediaEvent.SESSION_START_PAUSED : MediaEvent.SESSION_START,
                    this).sendToTarget();
            while (_State != State.STARTED) {
                ThreadUtil.wait(this);
            }
        }
    }

    public synchronized void stop() {
        if (State.STARTED != _State) {
            Log.w(TAG, "stop called in state " + _State);
        } else {
            _Handler.obtainMessage(MediaEvent.SESSION_STOP, this).sendToTarget();
            while (_State != State.IDLE) {
                ThreadUtil.wait(this);
            }
        }
    }

    /**
     * Milliseconds since onStart ran: a start at uptime 10000 read at 12500 gives 2500.
     */
    public long getCurrentTimestamp() {
        return SystemClock.uptimeMillis() - _StartTimestamp;
    }

    /**
     * Inverse of getCurrentTimestamp: pts 2500 with a start at 10000 gives uptime 12500.
     */
    public long getAbsoluteTime(long pts) {
        return _StartTimestamp + pts;
    }

    /**
     * Only the state check holds the lock, and the join then waits for onRelease to quit the
     * thread. Calling this on the session thread itself would therefore join its own thread.
     */
    public void release() {
        synchronized (this) {
            if (State.IDLE != _State) {
                throw new IllegalStateException("release called in state " + _State);
            }
        }
        _Handler.obtainMessage(MediaEvent.SESSION_RELEASE, this).sendToTarget();
        ThreadUtil.join(_Thread);
    }

    private synchronized void notifyState(State state) {
        _State = state;
        notifyAll();
    }

    private void onStart(boolean paused) {
        _StartTimestamp = SystemClock.uptimeMillis();
        for (MediaElement el : _ElementList) {
            el.start(this, paused);
        }
        notifyState(State.STARTED);
    }

    private void onStop() {
        // Elements are flushed, then stopped, both in reverse order of addition, so the last
        // element added is handled first.
        for (int i = _ElementList.size() - 1; i >= 0; i--) {
            final MediaElement el = _ElementList.get(i);
            el.flush(this);
        }
        for (int i = _ElementList.size() - 1; i >= 0; i--) {
            final MediaElement el = _ElementList.get(i);
            el.stop(this);
        }
        notifyState(State.IDLE);
    }

    private void onRelease() {
        for (MediaElement el : _ElementList) {
            el.release();
        }
        notifyState(State.DEAD);
        // quit lets this handler finish. _MessageQueue.release then runs on its own looper thread,
        // so it calls the native release directly instead of posting and waiting.
        _Thread.quit();

        _MessageQueue.release();
    }

    public Looper getLooper() {
        return _Thread.getLooper();
    }
}
