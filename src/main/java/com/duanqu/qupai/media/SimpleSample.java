/*
 * Reference-counted Sample that wraps exactly one buffer. When the last reference goes, onLastRef
 * releases the Releasable resource passed to the constructor, if there is one.
 */
package com.duanqu.qupai.media;

import com.duanqu.qupai.ref.AtomicRefCounted;
import com.duanqu.qupai.ref.Releasable;
import com.duanqu.qupai.utils.Assert;

public class SimpleSample
        extends AtomicRefCounted
        implements Sample {

    private final Releasable _Resource;

    private final Object _Buffer;

    private long _Timestamp;

    private int _ClipID;

    public SimpleSample(Releasable res, Object buffer) {
        _Resource = res;
        _Buffer = buffer;
    }

    public void setClipID(int clip_id) {
        _ClipID = clip_id;
    }

    @Override
    public int getClipID() {
        return _ClipID;
    }

    @Override
    public java.lang.Object getBuffer(int index) {
        // Only index 0 exists, and any other index fails this assertion.
        Assert.assertEquals(0, index);
        return _Buffer;
    }

    public void setTimestamp(long timestamp) {
        _Timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return _Timestamp;
    }

    @Override
    public int getBufferCount() {
        return 1;
    }

    @Override
    protected void onLastRef() {
        // A null resource is allowed, and then nothing is released here.
        if (_Resource != null) {
            _Resource.release();
        }
    }
}
