/*
 * Describes the search_history table by its content URI, its two columns, and the name and
 * creation SQL given to Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 搜索记录表
 */
public class SearchHistoryTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/search_history");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "text",
    };

    @Override
    public String getTableName() {
        return "search_history";
    }

    @Override
    public String getCreateTableSql() {
        // text is required but not UNIQUE, so the same search text can be stored in several rows.
        return "CREATE TABLE IF NOT EXISTS search_history ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "text TEXT NOT NULL)";
    }
}
