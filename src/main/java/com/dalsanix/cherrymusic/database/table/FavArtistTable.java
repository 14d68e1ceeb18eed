/*
 * Holds the fav_artist schema: a content URI, the columns to read, and the table name and CREATE
 * statement that Table asks for.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 收藏歌手列表
 */
public class FavArtistTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/fav_artist");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "artist_id",
            "artist",
            "is_new",
    };

    @Override
    public String getTableName() {
        return "fav_artist";
    }

    @Override
    public String getCreateTableSql() {
        // artist_id and is_new must be set on every insert, while artist may be null. PROJECTION
        // keeps the same column order as this statement.
        return "CREATE TABLE IF NOT EXISTS fav_artist ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "artist_id INTEGER NOT NULL,"
                + "artist TEXT,"
                + "is_new INTEGER NOT NULL)";
    }
}
