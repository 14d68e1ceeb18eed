package com.dalsanix.cherrymusic.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A selection (精选) of songs. A negative listen_count means the count is unknown, and a best_id
 * of -1 marks an empty item.
 */
public class Selection implements Parcelable {
    private int best_id;
    private String title;
    private String content;
    private String img;
    private int listen_count;

    public Selection(int best_id, String title, String content, String img, int listen_count) {
        this.best_id = best_id;
        this.title = title;
        this.content = content;
        this.img = img;
        this.listen_count = listen_count;
    }

    public int getBest_id() {
        return best_id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImg() {
        return img;
    }

    public int getListen_count() {
        return listen_count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order the same as the reads in Selection(Parcel). A parcel carries no field
        // names, so swapping two writes shifts every later field.
        dest.writeInt(best_id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(img);
        dest.writeInt(listen_count);
    }

    /**
     * Reads in exactly the order writeToParcel wrote: int, three strings, int.
     */
    private Selection(Parcel in) {
        best_id = in.readInt();
        title = in.readString();
        content = in.readString();
        img = in.readString();
        listen_count = in.readInt();
    }

    /**
     * Android finds this field by the name CREATOR, so it must stay public static final.
     */
    public static final Parcelable.Creator<Selection> CREATOR = new Parcelable.Creator<Selection>() {
        @Override
        public Selection createFromParcel(Parcel source) {
            return new Selection(source);
        }

        @Override
        public Selection[] newArray(int size) {
            return new Selection[size];
        }
    };
}
