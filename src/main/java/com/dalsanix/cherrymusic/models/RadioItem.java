/*
 * Immutable record of a radio station that can be flattened into a Parcel and rebuilt from it.
 * writeToParcel and the private Parcel constructor handle all six fields in one fixed order, and
 * CREATOR rebuilds instances through that constructor.
 */
package com.dalsanix.cherrymusic.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A radio station; title is the radio name and nick its host, which may be null. radio_type 1
 * marks a station with barrages.
 */
public class RadioItem implements Parcelable {
    private int radio_id;
    private String title;
    private String nick;
    private int radio_type;
    private String img;
    /**
     * listen_count travels through the Parcel along with the other fields.
     */
    private int listen_count;

    public RadioItem(int radio_id, String title, String nick, int radio_type, String img, int listen_count) {
        this.radio_id = radio_id;
        this.title = title;
        this.nick = nick;
        this.radio_type = radio_type;
        this.img = img;
        this.listen_count = listen_count;
    }

    public int getRadio_id() {
        return radio_id;
    }

    public String getTitle() {
        return title;
    }

    public String getNick() {
        return nick;
    }

    public int getRadio_type() {
        return radio_type;
    }

    public String getImg() {
        return img;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel keeps no field names, so these writes must follow the order of the reads in the
        // Parcel constructor, and the two must change together. A null nick is written as a null
        // string and read back as null.
        dest.writeInt(radio_id);
        dest.writeString(title);
        dest.writeString(nick);
        dest.writeInt(radio_type);
        dest.writeString(img);
        dest.writeInt(listen_count);
    }

    private RadioItem(Parcel in) {
        radio_id = in.readInt();
        title = in.readString();
        nick = in.readString();
        radio_type = in.readInt();
        img = in.readString();
        listen_count = in.readInt();
    }

    public static final Parcelable.Creator<RadioItem> CREATOR = new Parcelable.Creator<RadioItem>() {
        @Override
        public RadioItem createFromParcel(Parcel source) {
            // Android calls this with the parcel positioned at this station's first field.
            return new RadioItem(source);
        }

        @Override
        public RadioItem[] newArray(int size) {
            // This array factory is used when an array or list of stations is read back from a
            // Parcel.
            return new RadioItem[size];
        }
    };
}
