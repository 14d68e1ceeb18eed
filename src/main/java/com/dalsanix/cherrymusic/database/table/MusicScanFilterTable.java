/*
 * Defines the music_scan_filter table by its content URI, the columns to read, and the name and
 * creation SQL that implement Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 扫描文件夹列表
 */
public class MusicScanFilterTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/music_scan_filter");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "dir_name",
            "dir_path",
            "music_count",
            "if_filter",
    };

    @Override
    public String getTableName() {
        return "music_scan_filter";
    }

    @Override
    public String getCreateTableSql() {
        // All four data columns are NOT NULL, so music_count and if_filter must each be given a
        // value on every insert along with dir_name and dir_path.
        return "CREATE TABLE IF NOT EXISTS music_scan_filter ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "dir_name TEXT NOT NULL,"
                + "dir_path TEXT NOT NULL,"
                + "music_count INTEGER NOT NULL,"
                + "if_filter INTEGER NOT NULL)";
    }
}
