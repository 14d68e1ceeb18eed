/*
 * Defines the my_fav table through a content URI, the list of columns to read, and its name and
 * CREATE statement for Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 收藏的歌单
 */
public class MyFavTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/my_fav");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "best_id",
            "title",
            "content",
            "img",
            "listen_count"
    };

    @Override
    public String getTableName() {
        return "my_fav";
    }

    @Override
    public String getCreateTableSql() {
        // best_id and listen_count are required, so a new row must set listen_count explicitly,
        // for example to 0; title, content and img may be null.
        return "CREATE TABLE IF NOT EXISTS my_fav ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "best_id INTEGER NOT NULL,"
                + "title TEXT,"
                + "content TEXT,"
                + "img TEXT,"
                + "listen_count INTEGER NOT NULL)";
    }

}
