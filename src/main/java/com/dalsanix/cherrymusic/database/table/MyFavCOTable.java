/*
 * Holds the fav_crossover schema: a content URI, the columns returned by queries, and the table
 * name and CREATE statement for Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 收藏的原创表
 */
public class MyFavCOTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/fav_crossover");
    /**
     * deleted sits ninth here but last in the CREATE statement; cursor indices follow this array,
     * so zan_count is index 9 and video index 11.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "uid",
            "create_time",
            "nick",
            "pos_id",
            "dec_id",
            "cover",
            "title",
            "deleted",
            "zan_count",
            "version",
            "video"
    };

    @Override
    public String getTableName() {
        return "fav_crossover";
    }

    @Override
    public String getCreateTableSql() {
        // create_time, pos_id, dec_id and deleted are required; uid, nick, cover, title,
        // zan_count, version and video may all be null.
        return "CREATE TABLE IF NOT EXISTS fav_crossover ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uid TEXT,"
                + "create_time INTEGER NOT NULL,"
                + "nick TEXT,"
                + "pos_id INTEGER NOT NULL,"
                + "dec_id INTEGER NOT NULL,"
                + "cover TEXT,"
                + "title TEXT,"
                + "zan_count INTEGER,"
                + "version INTEGER,"
                + "video TEXT,"
                + "deleted INTEGER NOT NULL)";
    }

}
