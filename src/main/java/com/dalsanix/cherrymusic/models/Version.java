package com.dalsanix.cherrymusic.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The latest app version from the update check: its name, the server's update flag, the download
 * url and a description.
 */
public class Version implements Parcelable {
    private String versionCode;
    private int update;
    private String url;
    private String desc;

    public Version(String versionCode, int update, String url, String desc) {
        this.versionCode = versionCode;
        this.update = update;
        this.url = url;
        this.desc = desc;
    }

    /**
     * Held as the server's text. It is not parsed to a number here, so compare it as a string.
     */
    public String getVersionCode() {
        return versionCode;
    }

    public int getUpdate() {
        return update;
    }

    public String getUrl() {
        return url;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep the same order as Version(Parcel): string, int, string, string. A parcel has no
        // field names, so a mismatch reads the int from string data.
        dest.writeString(versionCode);
        dest.writeInt(update);
        dest.writeString(url);
        dest.writeString(desc);
    }

    private Version(Parcel in) {
        versionCode = in.readString();
        update = in.readInt();
        url = in.readString();
        desc = in.readString();
    }

    public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel source) {
            return new Version(source);
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };
}
