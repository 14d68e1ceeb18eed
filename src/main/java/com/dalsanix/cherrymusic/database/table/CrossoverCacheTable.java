/*
 * Gives the crossover_cache table a content URI and a column list for queries, and supplies its
 * name and creation SQL through the two methods Table declares.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 跨界缓存表
 */
public class CrossoverCacheTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/crossover_cache");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "music_id",
            "music_name",
            "music_singer",
            "music_cover",
            "time"
    };

    @Override
    public String getTableName() {
        return "crossover_cache";
    }

    @Override
    public String getCreateTableSql() {
        // Only time is NOT NULL, so a row may carry just a timestamp with every music_* column
        // null. AUTOINCREMENT stops SQLite from handing out an _id again after its row is deleted.
        return "CREATE TABLE IF NOT EXISTS crossover_cache ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "music_id INTEGER,"
                + "music_name TEXT,"
                + "music_singer TEXT,"
                + "music_cover TEXT,"
                + "time INTEGER NOT NULL)";
    }

}
