/*
 * Base for links that hand samples to native code and ask a provider for more. The native side
 * receives a MessageSender at construction. When it sends REQUEST_FRAME, the static callback runs
 * on the session's queue thread and calls the provider set with setSampleProvider, passing this
 * link. The provider can then answer through writeSample or writeEOS.
 */
package com.duanqu.qupai.media;

import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.MessageSender;

public abstract class FrameOutPortLink
        extends ANativeObject
        implements MediaElement, MediaSampleOutLink {

    /**
     * Any other code is ignored but still reported as handled.
     */
    static private final Handler.Callback CALLBACK = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            final FrameOutPortLink self = (FrameOutPortLink) msg.obj;

            switch (msg.what) {
            case MediaEvent.REQUEST_FRAME:
                self.onSampleRequest();
                break;
            }
            return true;
        }
    };

    private SampleProvider _Provider;

    private final MessageSender _MessageSender;


    protected native void _initialize(MessageSender sender);

    /**
     * The sender must exist before _initialize, which receives it. A subclass's _initialize
     * override is reached from here through dynamic dispatch.
     */
    public FrameOutPortLink(MediaSession session) {
        _MessageSender = new MessageSender(session.getMessageQueue(), CALLBACK, this);
        _initialize(_MessageSender);
    }

    private native int _prepare();

    @Override
    public int prepare(MediaSession session) {
        return _prepare();

    }

    @Override
    public boolean start(MediaSession session, boolean paused) {
        return true;
    }

    @Override
    public void flush(MediaSession session) {

    }

    @Override
    public void stop(MediaSession session) {

    }

    private native void _release();

    @Override
    public void release() {
        // The native state is released first, then the sender it was given.
        _release();
        _MessageSender.release();
    }

    @Override
    public void setSampleProvider(SampleProvider provider) {
        _Provider = provider;
    }

    protected void onSampleRequest() {
        // With no provider set, the request is dropped.
        if (_Provider != null) {
            _Provider.requestSample(this);
        }
    }

    private native void _writeEOS();

    @Override
    public void writeEOS() {
        _writeEOS();
    }

}
