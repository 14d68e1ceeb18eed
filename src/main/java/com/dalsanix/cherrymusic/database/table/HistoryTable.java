/*
 * Defines the history table with a content URI, the columns to project, and the table name and
 * CREATE statement that Table requires.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 历史表
 */
public class HistoryTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/history");
    /**
     * count precedes right here, the reverse of the CREATE statement, so through this projection
     * count is at index 8 and right at index 9.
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
            "count",
            "right",
    };


    @Override
    public String getTableName() {
        return "history";
    }

    @Override
    public String getCreateTableSql() {
        // Only music_id is required; count has no default, so a row inserted without it reads back
        // null rather than zero.
        return "CREATE TABLE IF NOT EXISTS history ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "music_id TEXT NOT NULL,"
                + "music_name TEXT,"
                + "singer_id TEXT,"
                + "singer TEXT,"
                + "singer_sort_key TEXT,"
                + "cover TEXT,"
                + "type INTEGER, "
                + "right INTEGER,"
                + "count INTEGER)";
    }
}
