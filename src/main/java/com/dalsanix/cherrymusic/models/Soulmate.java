/*
 * Serializable, read-only holder of a number, a nickname, an exp value and a two-dimensional
 * Integer array, all fixed by the constructor.
 */
package com.dalsanix.cherrymusic.models;

import java.io.Serializable;

public class Soulmate implements Serializable {
    private String number;
    private String nick;
    private int exp;
    /**
     * Stored and returned as the same array, so a caller can still change its cells.
     */
    private Integer[][] dec;

    public Soulmate(String number, String nick, int exp, Integer[][] dec) {
        this.number = number;
        this.nick = nick;
        this.exp = exp;
        this.dec = dec;
    }

    public String getNumber() {
        return number;
    }

    public String getNick() {
        return nick;
    }

    public int getExp() {
        return exp;
    }

    public Integer[][] getDec() {
        return dec;
    }
}
