/*
 * Describes the local_song table: content URI, projected columns, and the name and CREATE
 * statement that fill in Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 本地歌曲表
 */
public class LocalSongTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/local_song");
    /**
     * The order matches the CREATE statement, so a cursor from this projection has path at index 5
     * and duration at index 6.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "title",
            "title_pinyin",
            "artist",
            "artist_pinyin",
            "path",
            "duration",
    };


    @Override
    public String getTableName() {
        return "local_song";
    }

    @Override
    public String getCreateTableSql() {
        // title, title_pinyin, artist_pinyin and path are required, yet artist itself and duration
        // may be null.
        return "CREATE TABLE IF NOT EXISTS local_song ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT NOT NULL,"
                + "title_pinyin TEXT NOT NULL,"
                + "artist TEXT,"
                + "artist_pinyin TEXT NOT NULL,"
                + "path TEXT NOT NULL,"
                + "duration INTEGER)";
    }
}
