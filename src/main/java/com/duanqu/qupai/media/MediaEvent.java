/*
 * Integer codes shared by Java handlers and native senders. Session codes start at 0x10000
 * (SESSION_START is 65537) and JNI codes start at 0x20000 (JNI_PROGRESS is 131076). This keeps
 * both groups apart from small codes such as REQUEST_FRAME (16).
 */
package com.duanqu.qupai.media;

public abstract class MediaEvent {

    static public final int SESSION_EVENT_FIRST = 0x10000;

    static public final int SESSION_START = SESSION_EVENT_FIRST + 1;
    static public final int SESSION_STOP = SESSION_EVENT_FIRST + 2;
    static public final int SESSION_RELEASE = SESSION_EVENT_FIRST + 3;
    static public final int SESSION_START_PAUSED = SESSION_EVENT_FIRST + 4;

    static public final int CODEC_TICK = 6;

    static public final int REQUEST_FRAME = 16;
    static public final int DATA_AVAILABLE = 17;
    static public final int END_OF_STREAM = 18;


    static public final int VIDEO_RENDER_END = 5;

    static public final int JNI_EVENT_FIRST   = 0x20000;
    static public final int JNI_VIDEO_DATA    = JNI_EVENT_FIRST + 1;
    static public final int JNI_AUDIO_DATA    = JNI_EVENT_FIRST + 2;
    static public final int JNI_END_OF_STREAM = JNI_EVENT_FIRST + 3;
    static public final int JNI_PROGRESS      = JNI_EVENT_FIRST + 4;


}
