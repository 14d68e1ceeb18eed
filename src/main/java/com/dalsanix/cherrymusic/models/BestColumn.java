package com.dalsanix.cherrymusic.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One column issue of the best-of page: its id and cover image. Parcelable so a list of them can
 * be handed to the column screen.
 */
public class BestColumn implements Parcelable {
    private int id;
    private String img;

    public BestColumn(int id, String img) {
        this.id = id;
        this.img = img;
    }

    public int getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads; a change has to go to both.
        dest.writeInt(id);
        dest.writeString(img);
    }

    /**
     * Used only by CREATOR.
     */
    private BestColumn(Parcel in) {
        id = in.readInt();
        img = in.readString();
    }

    public static final Parcelable.Creator<BestColumn> CREATOR = new Parcelable.Creator<BestColumn>() {
        @Override
        public BestColumn createFromParcel(Parcel source) {
            return new BestColumn(source);
        }

        @Override
        public BestColumn[] newArray(int size) {
            return new BestColumn[size];
        }
    };
}
