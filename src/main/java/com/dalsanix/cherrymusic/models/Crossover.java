/*
 * Models one crossover entry: ids, author nick, cover, title, flags, counters, an optional video
 * and a list of CrossoverUser. It implements Parcelable so it can travel between Android
 * components. writeToParcel and the private Parcel constructor must read and write fields in the
 * same order. Its compareTo sorts entries newest first by create_time. zanCount is the only field
 * that can change after construction, through setZanCount.
 */
package com.dalsanix.cherrymusic.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Class for show crossover
 */
public class Crossover implements Parcelable, Comparable<Crossover> {
    private String uid;
    private int create_time;
    private String nick;
    private int pos_id;
    private int dec_id;
    private String cover;
    private String title;
    private ArrayList<CrossoverUser> users;
    private int delete;
    private boolean published;
    private int cache_id;
    private int read;
    private int cross_version;
    private String video;
    /**
     * The initializer to 0 is always replaced by the constructor argument, and again on
     * unparcelling; it only matters to code that reads the field before assignment.
     */
    private int zanCount = 0;

    public Crossover(String uid, int create_time, String nick, int pos_id, int dec_id, String cover, String title, int delete, boolean published, int cache_id, int read, int cross_version, String video, int zanCount, ArrayList<CrossoverUser> users) {
        this.uid = uid;
        this.create_time = create_time;
        this.nick = nick;
        this.pos_id = pos_id;
        this.dec_id = dec_id;
        this.cover = cover;
        this.title = title;
        this.delete = delete;
        this.published = published;
        this.cache_id = cache_id;
        this.read = read;
        this.cross_version = cross_version;
        this.video = video;
        this.zanCount = zanCount;
        this.users = users;
    }

    public String getUid() {
        return uid;
    }

    public int getCreate_time() {
        return create_time;
    }

    public String getNick() {
        return nick;
    }

    public int getPos_id() {
        return pos_id;
    }

    public int getDec_id() {
        return dec_id;
    }

    public String getCover() {
        return cover;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<CrossoverUser> getUsers() {
        return users;
    }

    public int getDelete() {
        return delete;
    }

    public boolean isPublished() {
        return published;
    }

    public int getCache_id() {
        return cache_id;
    }

    public int getRead() {
        return read;
    }

    public int getZanCount() {
        return zanCount;
    }

    /**
     * The only setter. It lets a count be updated in place without rebuilding the object.
     */
    public void setZanCount(int zanCount) {
        this.zanCount = zanCount;
    }

    public int getCross_version() {
        return cross_version;
    }

    public String getVideo() {
        return video;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors, only strings, ints and the users
     * array.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is a fixed contract: uid, create_time, nick, pos_id, dec_id, cover, title,
     * delete, published, cache_id, read, cross_version, video, zanCount, users. Adding, removing
     * or moving a field here without the same change in Crossover(Parcel) shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeInt(create_time);
        dest.writeString(nick);
        dest.writeInt(pos_id);
        dest.writeInt(dec_id);
        dest.writeString(cover);
        dest.writeString(title);
        dest.writeInt(delete);
        // Parcel has no boolean writer in this code path, so true is stored as 1 and false as 0.
        dest.writeInt(published?1:0);
        dest.writeInt(cache_id);
        dest.writeInt(read);
        dest.writeInt(cross_version);
        dest.writeString(video);
        dest.writeInt(zanCount);
        // Users go out as a plain Object array, so each CrossoverUser must itself be writable by
        // Parcel.writeArray.
        dest.writeArray(users.toArray());
    }

    /**
     * Rebuilds an instance by reading values in exactly the order writeToParcel wrote them.
     * Strings and ints are not tagged in the parcel, so a mismatch would silently put values in
     * the wrong fields.
     */
    private Crossover(Parcel in){
        uid = in.readString();
        create_time = in.readInt();
        nick = in.readString();
        pos_id = in.readInt();
        dec_id = in.readInt();
        cover = in.readString();
        title = in.readString();
        delete = in.readInt();
        // Only the value 1 maps to true; any other int read here, including 0, gives false.
        published = in.readInt()==1;
        cache_id = in.readInt();
        read = in.readInt();
        cross_version = in.readInt();
        video = in.readString();
        zanCount = in.readInt();
        users = new ArrayList<>();
        // Passing the CrossoverUser class loader lets readArray recreate those objects. Each
        // element is then cast back and copied into a new list, so an empty array yields an empty,
        // non-null list.
        Object[] crossoverUsers = in.readArray(CrossoverUser.class.getClassLoader());
        for(Object user:crossoverUsers){
            users.add((CrossoverUser)user);
        }
    }

    /**
     * Android looks up this public static CREATOR field by name to unparcel Crossover objects;
     * renaming it or making it non-static breaks unparcelling.
     */
    public static final Parcelable.Creator<Crossover> CREATOR = new Parcelable.Creator<Crossover>() {
        @Override
        public Crossover createFromParcel(Parcel in) {
            return new Crossover(in);
        }

        @Override
        public Crossover[] newArray(int size) {
            return new Crossover[size];
        }
    };

    /**
     * Sorts descending by create_time: with this at 100 and another at 200 the result is 100, so
     * the later entry comes first; equal times give 0.
     */
    @Override
    public int compareTo(@NonNull Crossover another) {
        return another.getCreate_time() - getCreate_time();
    }
}
