/*
 * Serializable record of one feed item between two phone numbers. It carries a sender nick, an exp
 * value, a random flag, a two-dimensional Integer array, a time value, a message and a list of
 * songs. Only the message can change after construction, through setMessage. isInvited tells
 * whether a given number is the receiving one, and toString prints every field.
 */
package com.dalsanix.cherrymusic.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class SoulmateFeed implements Serializable {
    private int id;
    private String from_phonenum;
    private String to_phonenum;
    private String nick;
    private int exp;
    private boolean isRandom;
    private Integer[][] dec;
    private int time;
    private String message;
    private ArrayList<Song> songList;

    public SoulmateFeed(int id, String from_phonenum, String to_phonenum, String nick, int exp,
                        boolean isRandom, Integer[][] dec, int time, String message, ArrayList<Song> songList) {
        this.id = id;
        this.from_phonenum = from_phonenum;
        this.to_phonenum = to_phonenum;
        this.nick = nick;
        this.exp = exp;
        this.isRandom = isRandom;
        this.dec = dec;
        this.time = time;
        this.message = message;
        this.songList = songList;
    }

    /**
     * Uses to_phonenum.equals, so a null to_phonenum throws NullPointerException while a null
     * myNumber just gives false; for example, to_phonenum "123" with myNumber "123" returns true.
     */
    public boolean isInvited(String myNumber) {
        return to_phonenum.equals(myNumber);
    }

    public int getId() {
        return id;
    }

    public String getFrom_phonenum() {
        return from_phonenum;
    }

    public String getTo_phonenum() {
        return to_phonenum;
    }

    public String getNick() {
        return nick;
    }

    public int getExp() {
        return exp;
    }

    public boolean isRandom() {
        return isRandom;
    }

    public Integer[][] getDec() {
        return dec;
    }

    public int getTime() {
        return time;
    }

    public ArrayList<Song> getSongList() {
        return songList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "SoulmateFeed{" +
                "id=" + id +
                ", from_phonenum='" + from_phonenum + '\'' +
                ", to_phonenum='" + to_phonenum + '\'' +
                ", nick='" + nick + '\'' +
                ", exp=" + exp +
                ", isRandom=" + isRandom +
                ", dec=" + Arrays.toString(dec) +
                ", time=" + time +
                ", message=" + message +
                ", songList=" + songList +
                '}';
    }
}
