/*
 * Describes the fav_crossover_zan table with its content URI, projected columns, and name and
 * creation SQL supplied for Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 收藏的原创点赞列表
 */
public class MyFavCOZanTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/fav_crossover_zan");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "crossover_uid",
            "create_time",
            "uid",
            "nick"
    };

    @Override
    public String getTableName() {
        return "fav_crossover_zan";
    }

    @Override
    public String getCreateTableSql() {
        // crossover_uid, create_time and uid are required and only nick may be null; with no
        // UNIQUE constraint the same uid pair can appear more than once.
        return "CREATE TABLE IF NOT EXISTS fav_crossover_zan ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "crossover_uid TEXT NOT NULL,"
                + "create_time INTEGER NOT NULL,"
                + "uid TEXT NOT NULL,"
                + "nick TEXT)";
    }

}
