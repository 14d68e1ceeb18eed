/*
 * Configures a native recorder with an output path, video and audio settings and two
 * ByteBufferToFramePortLink inputs, and runs it as a MediaSession element. Setup calls reach
 * native code directly, and the session then drives prepare, start, stop and release. Native
 * events come back through a MessageSender onto the session's queue thread. There, end of stream
 * and progress become caller-supplied one-shot Messages.
 */
package com.duanqu.qupai.media;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.MessageSender;

public class MediaRecorder
        extends ANativeObject
        implements MediaElement {

    static public final int VIDEO_PRESET_DRAFT = 1;

    static public final int VIDEO_PRESET_PUBLISH = 2;

    /**
     * JNI and Java end-of-stream codes are handled alike, and a progress event carries its value
     * in arg1.
     */
    static private final Handler.Callback CALLBACK = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            final MediaRecorder self = (MediaRecorder) msg.obj;

            switch (msg.what) {
            case MediaEvent.JNI_END_OF_STREAM:
            case MediaEvent.END_OF_STREAM:
                self.onEndOfStream();
                break;

            case MediaEvent.JNI_PROGRESS:
                self.onProgress(msg.arg1);
                break;

            }
            return true;
        }
    };

    private final MessageSender _MessageSender;

    public MediaRecorder(MediaSession session) {
        _MessageSender = new MessageSender(session.getMessageQueue(), CALLBACK, this);
        _initialize(_MessageSender);
    }

    private native void _initialize(MessageSender sender);

    private native void _setOutput(String output_file);

    public boolean setOutput(String output_file) {
        // Null or empty paths return false and never reach native code.
        if (TextUtils.isEmpty(output_file)) {
            return false;
        } else {
            _setOutput(output_file);
            return true;
        }
    }

    private native void _configureVideo(int video_preset, int color_range);

    public void configureVideo(int video_preset, ColorRange colorRange) {
        // The color range crosses to native code as its integer value.
        _configureVideo(video_preset, colorRange.value);
    }


    private native void _configureAudio(int codec);

    public void configureAudio(int codec) {
        _configureAudio(codec);
    }

    private native void _setAudioInLink(ByteBufferToFramePortLink link);

    public void setAudioInLink(ByteBufferToFramePortLink link) {
        _setAudioInLink(link);
    }

    private native void _setVideoInLink(ByteBufferToFramePortLink link);

    public void setVideoInLink(ByteBufferToFramePortLink link) {
        _setVideoInLink(link);
    }

    private native int _prepare();

    @Override
    public int prepare(MediaSession session) {
        return _prepare();
    }

    private native int _start();

    @Override
    public boolean start(MediaSession session, boolean paused) {
        _start();
        return true;
    }

    @Override
    public void flush(MediaSession session) {
    }

    private native void _stop();

    @Override
    public void stop(MediaSession session) {
        // Clearing both messages after the native stop means later end-of-stream or progress
        // events send nothing until new messages are set.
        _stop();
        _CompletionMessage = null;
        _ProgressMessage = null;
    }

    private native void _release();

    @Override
    public void release() {
        _release();
        _MessageSender.release();
    }

    private native void _abort();

    public void abort() {
        _abort();
    }

    private Message _CompletionMessage;

    private Message _ProgressMessage;

    public void setCompletionMessage(Message message) {
        _CompletionMessage = message;
    }

    public synchronized void setProgressMessage(Message message) {
        _ProgressMessage = message;
    }

    /**
     * One-shot: the field is cleared before sending, so a second end-of-stream event, JNI or Java,
     * does not resend the same Message.
     */
    private void onEndOfStream() {
        if (_CompletionMessage != null) {
            final Message m = _CompletionMessage;
            _CompletionMessage = null;
            m.sendToTarget();
        }
    }

    /**
     * Also one-shot: arg2 receives the progress and the message is dropped after sending. Callers
     * wanting every update must call setProgressMessage again, and this lock pairs with that
     * synchronized setter.
     */
    private void onProgress(int progress) {
        synchronized (this) {
            if (_ProgressMessage != null) {
                _ProgressMessage.arg2 = progress;
                _ProgressMessage.sendToTarget();
                _ProgressMessage = null;
            }
        }
    }
}
