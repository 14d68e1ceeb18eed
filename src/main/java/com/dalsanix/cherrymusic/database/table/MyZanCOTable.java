/*
 * Gives the my_zan_co table its content URI, its three projected columns, and the name and
 * creation SQL returned for Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 我赞的原创表
 */
public class MyZanCOTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/my_zan_co");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "uid",
            "create_time",
    };

    @Override
    public String getTableName() {
        return "my_zan_co";
    }

    @Override
    public String getCreateTableSql() {
        // uid may be null while create_time is required, and nothing in the schema keeps one uid
        // from appearing in several rows.
        return "CREATE TABLE IF NOT EXISTS my_zan_co ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uid TEXT,"
                + "create_time INTEGER NOT NULL)";
    }

}
