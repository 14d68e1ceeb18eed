/*
 * Sets out the my_like table: content URI, projected columns, and the table name and creation SQL
 * that implement Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 我喜欢的音乐表
 */
public class MyLikeTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/my_like");
    /**
     * type comes before right here, while the CREATE statement lists right first; through this
     * projection type is index 7 and right index 8.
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
            "right",
    };


    @Override
    public String getTableName() {
        return "my_like";
    }

    @Override
    public String getCreateTableSql() {
        // music_id is the only required data column and is TEXT; the type name Integer on type is
        // treated by SQLite the same as INTEGER.
        return "CREATE TABLE IF NOT EXISTS my_like ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "music_id TEXT NOT NULL,"
                + "music_name TEXT,"
                + "singer_id TEXT,"
                + "singer TEXT,"
                + "singer_sort_key TEXT,"
                + "cover TEXT,"
                + "right INTEGER,"
                + "type Integer)";
    }
}
