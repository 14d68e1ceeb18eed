/*
 * Defines the down_load table with its content URI, the columns read back in queries, and the name
 * and CREATE statement that implement Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 下载表
 */
public class DownloadTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/down_load");
    /**
     * A cursor built from this projection numbers its columns in this array's order, so state sits
     * at index 8.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "music_id",
            "music_name",
            "singer_id",
            "singer",
            "singer_sort_key",
            "cover",
            "type",
            "state",
    };

    @Override
    public String getTableName() {
        return "down_load";
    }

    @Override
    public String getCreateTableSql() {
        // music_id is the only required data column and is TEXT, so ids are stored and compared as
        // strings. The type name Integer is read by SQLite the same as INTEGER.
        return "CREATE TABLE IF NOT EXISTS down_load ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "music_id TEXT NOT NULL,"
                + "music_name TEXT,"
                + "singer_id TEXT,"
                + "singer TEXT,"
                + "singer_sort_key TEXT,"
                + "cover TEXT,"
                + "type Integer,"
                + "filesize INTEGER,"
                + "state INTEGER)";
    }
}
