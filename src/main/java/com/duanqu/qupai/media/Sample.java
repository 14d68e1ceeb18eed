/*
 * Releasable media sample with indexed buffers, a timestamp and a clip id.
 */
package com.duanqu.qupai.media;

import com.duanqu.qupai.ref.Releasable;

public interface Sample
        extends Releasable {

    Object getBuffer(int i);

    int getBufferCount();

    long getTimestamp();

    int getClipID();

}
