/*
 * Holds one timed message: a time offset, a nickname and the text. Comparable lets a list of these
 * be sorted into time order.
 */
package com.dalsanix.cherrymusic.models;

import android.support.annotation.NonNull;

public class Barrage implements Comparable<Barrage> {
    private long timeOffset;
    private String nick;
    private String message;

    public Barrage(long timeOffset, String nick, String message) {
        this.timeOffset = timeOffset;
        this.nick = nick;
        this.message = message;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public String getNick() {
        return nick;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int compareTo(@NonNull Barrage another) {
        // Orders by timeOffset ascending, so 500 against 1200 gives -1. Equal offsets give 0
        // whatever the nick or message. Explicit comparisons instead of subtraction keep the sign
        // right for long offsets whose difference would not fit an int.
        return timeOffset>another.timeOffset?1:timeOffset<another.timeOffset?-1:0;
    }
}
