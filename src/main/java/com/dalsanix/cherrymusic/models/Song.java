/*
 * Represents one playable track that comes either from the server (type 0) or from the device's
 * media store (type 1); the factory methods set the type and the defaults for each kind.
 * getUriString turns a song into something a player can open. A server song prefers a file at
 * StorageUtil.getMusicPath and falls back to its url. A local song uses its url or a MediaStore
 * content URI built from its numeric id. The class is Parcelable, so writeToParcel and the Parcel
 * constructor must handle the ten fields in the same order.
 */
package com.dalsanix.cherrymusic.models;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import java.io.File;

public class Song implements Parcelable {
    private String music_id;
    private String music_name;
    private String singer_id;
    private String singer;
    private String cover;
    private int music_type;
    private String url;
    private int type;//0为普通服务器歌曲,1为本地歌曲

    private boolean is_new;

    private int copyright;//是否为版权歌曲 1为版权歌曲 0为公版歌曲

    public static Song newServerSong(String music_id, String music_name, String singer_id, String singer, String cover,
                                     int copyright, int music_type) {
        // Same as the eight-argument factory with is_new set to false.
        return newServerSong(music_id, music_name, singer_id, singer, cover, copyright, music_type, false);
    }

    public static Song newServerSong(String music_id, String music_name, String singer_id, String singer, String cover,
                                     int copyright, int music_type, boolean is_new) {
        // Passes type 0 and leaves url null; setUrl supplies it later if needed.
        return new Song(music_id, music_name, singer_id, singer, cover, copyright, music_type, 0, is_new);
    }

    public static Song newLocalSong(String id, String music_name, String singer, String file_path) {
        Song song = new Song(id, music_name, null, singer, null, 1, -1, 1, false);
        song.setUrl(file_path);
        return song;
    }

    /**
     * Leaves every field at its default (null strings, 0 ints, false), so type is 0 and the song
     * counts as server music.
     */
    public Song() {

    }

    public Song(String music_id, String music_name, String singer_id, String singer, String cover,
                int copyright, int music_type, int type, boolean is_new) {//0为普通服务器歌曲,1为本地歌曲
        this.music_id = music_id;
        this.music_name = music_name;
        this.singer_id = singer_id;
        this.singer = singer;
        this.cover = cover;
        this.copyright = copyright;
        this.music_type = music_type;
        this.type = type;
        this.is_new = is_new;
    }

    public boolean isServerMusic() {
        // Any type other than 0 or 1 makes both this and isPhoneMusic false.
        return type == 0;
    }

    public boolean isPhoneMusic() {
        return type == 1;
    }

    //判断本地歌曲文件是否存在
    public boolean isFileExist() {
        File file = new File(StorageUtil.getMusicPath(this));
        return file.exists();
    }

    public String getMusic_id() {
        return music_id;
    }

    public void setMusic_id(String music_id) {
        this.music_id = music_id;
    }

    public String getMusic_name() {
        return music_name;
    }

    public void setMusic_name(String music_name) {
        this.music_name = music_name;
    }

    public String getSinger_id() {
        return singer_id;
    }

    public void setSinger_id(String singer_id) {
        this.singer_id = singer_id;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getMusic_type() {
        return music_type;
    }

    public void setMusic_type(int music_type) {
        this.music_type = music_type;
    }

    public boolean isCopyright() {
        return copyright != 0;
    }

    public int getCopyright() {
        return copyright;
    }

    public String getUriString() {
        // Returns null when type is neither 0 nor 1, or for a server song with no stored file and
        // an empty url.
        switch (type) {
            case 0: {
                // A copy already stored on the device is used in preference to the url.
                File file = new File(StorageUtil.getMusicPath(this));
                if (file.exists()) {
                    return file.getAbsolutePath();
                }
                if (!TextUtils.isEmpty(url)) {
                    // The field itself is overwritten with the HttpURLUtil.getFullURL result, so
                    // later calls and writeToParcel see that value.
                    url = HttpURLUtil.getFullURL(url);
                    return Uri.parse(url).toString();
                }
                break;
            }
            case 1: {
                if (!TextUtils.isEmpty(url)) {
                    return url;
                }
                // Without a url, music_id must be a decimal number or Long.parseLong throws
                // NumberFormatException; for example "42" gives the external audio content URI
                // with /42 appended.
                return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(music_id)).toString();
            }
        }
        return null;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isIs_new() {
        return is_new;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly; a new field has to go at the same
        // position in both.
        dest.writeString(music_id);
        dest.writeString(music_name);
        dest.writeString(singer_id);
        dest.writeString(singer);
        dest.writeString(cover);
        dest.writeInt(music_type);
        dest.writeInt(type);
        dest.writeString(url);
        // is_new travels as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(is_new ? 1 : 0);
        dest.writeInt(copyright);
    }

    private Song(Parcel in) {
        music_id = in.readString();
        music_name = in.readString();
        singer_id = in.readString();
        singer = in.readString();
        cover = in.readString();
        music_type = in.readInt();
        type = in.readInt();
        url = in.readString();
        is_new = in.readInt() == 1;
        copyright = in.readInt();
    }

    /**
     * Android uses this to rebuild Song objects from a Parcel, for example when one is passed in
     * an Intent extra or Bundle.
     */
    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
