// Stand-in for com.xiaomi.mipush.sdk.MiPushMessage (Xiaomi MiPush SDK).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * A push message: its content, whether it is a pass-through message (1) or a notification, and
 * whether the notification was clicked.
 */
public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mContent;
    private int mPassThrough;
    private boolean mNotified;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public int getPassThrough() {
        return mPassThrough;
    }

    public void setPassThrough(int passThrough) {
        mPassThrough = passThrough;
    }

    public boolean isNotified() {
        return mNotified;
    }

    public void setNotified(boolean notified) {
        mNotified = notified;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + mContent + ", passThrough=" + mPassThrough
                + ", notified=" + mNotified + "}";
    }
}
