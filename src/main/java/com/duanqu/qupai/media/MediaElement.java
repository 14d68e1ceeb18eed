package com.duanqu.qupai.media;

/**
 * One stage of a MediaSession; the session calls these on its own thread.
 */
public interface MediaElement {

    /**
     * @return 0 on success, < 0 on failure
     */
    int prepare(MediaSession session);

    /**
     * @return true on start successfully, false on start failed
     */
    boolean start(MediaSession session, boolean paused);

    void flush(MediaSession session);

    void stop(MediaSession session);

    void release();
}
