/*
 * Holds one liker of a crossover and can be written to and rebuilt from a Parcel. writeToParcel
 * and the private Parcel constructor handle the four fields in one shared order, and CREATOR uses
 * that constructor to rebuild instances.
 */
package com.dalsanix.cherrymusic.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user who liked a crossover. The crossover is known by its owner's uid (co_uid) and
 * create_time; uid and nick are the liker's.
 */
public class CrossoverUser implements Parcelable {
    private String co_uid;
    private int create_time;
    private String uid;
    private String nick;

    public CrossoverUser(String co_uid, int create_time, String uid, String nick) {
        this.co_uid = co_uid;
        this.create_time = create_time;
        this.uid = uid;
        this.nick = nick;
    }

    public String getCo_uid() {
        return co_uid;
    }

    public int getCreate_time() {
        return create_time;
    }

    public String getUid() {
        return uid;
    }

    public String getNick() {
        return nick;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel keeps no field names, so these writes must match the reads in the Parcel
        // constructor one for one. A new field has to be added to both at the same position.
        dest.writeString(co_uid);
        dest.writeInt(create_time);
        dest.writeString(uid);
        dest.writeString(nick);
    }

    private CrossoverUser(Parcel in) {
        co_uid = in.readString();
        create_time = in.readInt();
        uid = in.readString();
        nick = in.readString();
    }

    public static final Parcelable.Creator<CrossoverUser> CREATOR = new Parcelable.Creator<CrossoverUser>() {
        @Override
        public CrossoverUser createFromParcel(Parcel source) {
            // Android calls this with the parcel positioned at this object's first field.
            return new CrossoverUser(source);
        }

        @Override
        public CrossoverUser[] newArray(int size) {
            // This array factory is used when an array or list of likers is read back from a
            // Parcel.
            return new CrossoverUser[size];
        }
    };
}
