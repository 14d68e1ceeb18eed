/*
 * Describes the first_page table by content URI, projected columns, and the name and CREATE
 * statement returned for Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 文件缓存表
 */
public class FirstPageTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/first_page");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "url",
            "start",
            "end",
            "size"
    };


    @Override
    public String getTableName() {
        return "first_page";
    }

    @Override
    public String getCreateTableSql() {
        // url is declared INTEGER, so SQLite gives it integer affinity; url and size are required
        // while start and end may be null.
        return "CREATE TABLE IF NOT EXISTS first_page ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "url INTEGER NOT NULL,"
                + "start INTEGER,"
                + "end INTEGER,"
                + "size INTEGER NOT NULL)";
    }
}
