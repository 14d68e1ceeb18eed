/*
 * Holds one friend entry: uid, number, nick and an integer exp. All are fixed at construction.
 */
package com.dalsanix.cherrymusic.models;

public class Friend {
    private String uid;
    private String number;
    private String nick;
    private int exp;

    /**
     * Note that number comes before nick; both are Strings, so a swapped call site would still
     * compile.
     */
    public Friend(String uid, String number,String nick, int exp) {
        this.uid = uid;
        this.number = number;
        this.nick = nick;
        this.exp = exp;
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

    public String getUid() {
        return uid;
    }
}
