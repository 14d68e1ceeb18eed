/*
 * Holds a stream's duration, video size, rotation and color range, and audio layout, in fields
 * marked for native access.
 */
package com.duanqu.qupai.media;

import com.duanqu.qupai.jni.AccessedByNative;
import com.duanqu.qupai.utils.Assert;

@AccessedByNative
public class MediaFormat {

    public long duration;

    private int videoColorRange;
    public int videoHeight;
    public int videoWidth;
    public int videoRotation;

    public int audioChannels;
    public int audioSampleRate;
    public int audioDepth;

    /**
     * Maps the stored code to the enum: 0 is UNSPECIFIED, 1 is MPEG, 2 is JPEG, so a code of 2
     * yields JPEG. Other codes go to Assert.fail, whose result is cast and returned.
     */
    public ColorRange getColorRange() {
        final ColorRange color_range;
        switch (videoColorRange) {
        case 0:
            color_range = ColorRange.UNSPECIFIED;
            break;
        case 1:
            color_range = ColorRange.MPEG;
            break;
        case 2:
            color_range = ColorRange.JPEG;
            break;
        default:
            return (ColorRange) Assert.fail("invalid color range: " + videoColorRange);
        }
        return color_range;
    }
}
