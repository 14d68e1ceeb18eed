/*
 * Feeds audio or video data held in ByteBuffers into the native frame link inherited from
 * FrameOutPortLink. A configure call sets the native format and resets the last timestamp to 0.
 * Samples are then pushed with writeSample, and the newest timestamp stays readable afterwards.
 */
package com.duanqu.qupai.media;

import android.graphics.Rect;

import com.duanqu.qupai.jni.MessageSender;

import java.nio.ByteBuffer;

public class ByteBufferToFramePortLink
        extends FrameOutPortLink {

    static private final String TAG = "ByteBufferToFramePortLink";

    private final String _Name;

    private long _LastSampleTimestamp;

    public ByteBufferToFramePortLink(MediaSession session) {
        this(session, "");
    }

    public ByteBufferToFramePortLink(MediaSession session, String name) {
        super(session);
        _Name = name;
    }

    /**
     * The FrameOutPortLink constructor calls this override, so it runs before _Name is assigned.
     */
    @Override
    protected native void _initialize(MessageSender sender);

    private native void _configureAudio(int sample_rate, int channel_count);

    public void configureAudio(int sample_rate, int channel_count) {
        _configureAudio(sample_rate, channel_count);
        _LastSampleTimestamp = 0;
    }

    private native void _configureVideo(int stride, int slice_height, int crop_x, int crop_y, int crop_width, int crop_height, int image_format);

    /**
     * The crop Rect becomes an origin plus a size: Rect(8, 16, 648, 496) passes crop_x 8, crop_y
     * 16, crop_width 640 and crop_height 480.
     */
    public void configureVideo(int stride, int slice_height, Rect rect, int image_format) {
        _configureVideo(stride, slice_height, rect.left, rect.top, rect.width(), rect.height(), image_format);
        _LastSampleTimestamp = 0;
    }

    private native int _write(ByteBuffer buf, int size, long timestamp);

    /**
     * Buffer 0 is written with buf.limit() as its size. The sample is released after the native
     * write, so the caller's reference is consumed.
     */
    public int writeSample(Sample sample) {
        java.nio.ByteBuffer buf = (java.nio.ByteBuffer) sample.getBuffer(0);
        _LastSampleTimestamp = sample.getTimestamp();
        final int rv = _write(buf, buf.limit(), sample.getTimestamp());
        sample.release();
        return rv;
    }

    private native void _writeSample(int count);

    public void writeSample(int count) {
        _writeSample(count);
    }


    public long getLastSampleTimestamp() {
        return _LastSampleTimestamp;
    }

    private native long _getDuration();

    public long getDuration() {
        return _getDuration();
    }
}
