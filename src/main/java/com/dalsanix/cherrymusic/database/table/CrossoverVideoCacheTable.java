/*
 * Sets out the crossover_video_cache table: the content URI and projected columns used for access,
 * plus the name and creation SQL returned for Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 缓存的跨界视频文件
 */
public class CrossoverVideoCacheTable extends Table {

    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/crossover_video_cache");
    /**
     * The array lists every created column in creation order, so cursor index 0 is _id and index 6
     * is time.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "video_path",
            "thumb_path",
            "video_url",
            "thumb_url",
            "title",
            "time"
    };

    @Override
    public String getTableName() {
        return "crossover_video_cache";
    }

    @Override
    public String getCreateTableSql() {
        // Every data column except time accepts null, so a row can hold local paths, remote URLs,
        // or both; a missing time fails the insert.
        return "CREATE TABLE IF NOT EXISTS crossover_video_cache ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "video_path TEXT,"
                + "thumb_path TEXT,"
                + "video_url TEXT,"
                + "thumb_url TEXT,"
                + "title TEXT,"
                + "time INTEGER NOT NULL)";
    }

}
