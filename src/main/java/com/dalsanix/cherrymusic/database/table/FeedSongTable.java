/*
 * Defines the feed_song table with its content URI, the projected column list, and its name and
 * creation SQL as Table's abstract methods.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 动态歌曲表
 */
public class FeedSongTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/feed_song");
    /**
     * Here type comes before right, while the CREATE statement puts right first; a cursor from
     * this projection follows this array, so right is at index 9.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "feed_id",
            "music_id",
            "music_name",
            "singer_id",
            "singer",
            "singer_sort_key",
            "cover",
            "type",
            "right",
    };

    @Override
    public String getTableName() {
        return "feed_song";
    }

    @Override
    public String getCreateTableSql() {
        // feed_id and music_id are both required, but feed_id is INTEGER and music_id is TEXT, so
        // they are matched with different value types.
        return "CREATE TABLE IF NOT EXISTS feed_song ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "feed_id INTEGER NOT NULL,"
                + "music_id TEXT NOT NULL,"
                + "music_name TEXT,"
                + "singer_id TEXT,"
                + "singer TEXT,"
                + "singer_sort_key TEXT,"
                + "cover TEXT,"
                + "right INTEGER,"
                + "type INTEGER)";
    }
}
