/*
 * Describes the crossover_content table by its content URI, the columns to project, its name and
 * the SQL that creates it, the last two as Table's abstract methods require.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 跨界内容缓存表
 */
public class CrossoverContentTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/crossover_content");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "cache_id",
            "url",
            "file_path",
            "text"
    };

    @Override
    public String getTableName() {
        return "crossover_content";
    }

    @Override
    public String getCreateTableSql() {
        // cache_id is the only required data column; url, file_path and text may each be null.
        // Because of IF NOT EXISTS, editing this string does not change a table that already
        // exists on the device.
        return "CREATE TABLE IF NOT EXISTS crossover_content ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "cache_id INTEGER NOT NULL,"
                + "url TEXT,"
                + "file_path TEXT,"
                + "text TEXT)";
    }

}
