package com.dalsanix.cherrymusic.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A singer by id and name; for phone songs, which have no id, the name serves as both.
 */
public class Singer implements Parcelable {
    private String singer_id;
    private String singer_name;

    public Singer(String singer_id, String singer_name) {
        this.singer_id = singer_id;
        this.singer_name = singer_name;
    }

    public String getSinger_id() {
        return singer_id;
    }

    public String getSinger_name() {
        return singer_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A parcel holds values only, so the read order in Singer(Parcel) must match: id first,
        // then name.
        dest.writeString(singer_id);
        dest.writeString(singer_name);
    }

    private Singer(Parcel in) {
        singer_id = in.readString();
        singer_name = in.readString();
    }

    /**
     * Android looks this up by the name CREATOR when the singer is read back from a parcel.
     */
    public static final Parcelable.Creator<Singer> CREATOR = new Parcelable.Creator<Singer>() {
        @Override
        public Singer createFromParcel(Parcel source) {
            return new Singer(source);
        }

        @Override
        public Singer[] newArray(int size) {
            return new Singer[size];
        }
    };
}
