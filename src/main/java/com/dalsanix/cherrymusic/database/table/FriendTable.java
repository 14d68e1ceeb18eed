/*
 * Sets out the friend table: its content URI, the columns read in queries, and the name and
 * creation SQL implementing Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 好友表
 */
public class FriendTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/friend");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "uid",
            "number",
            "nick",
            "exp",
    };

    @Override
    public String getTableName() {
        return "friend";
    }

    @Override
    public String getCreateTableSql() {
        // Every column is NOT NULL, so an insert must supply uid, number, nick, exp and sort_key
        // or SQLite rejects it.
        return "CREATE TABLE IF NOT EXISTS friend ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uid TEXT NOT NULL,"
                + "number TEXT NOT NULL,"
                + "nick TEXT NOT NULL,"
                + "exp INTEGER NOT NULL,"
                + "sort_key TEXT NOT NULL)";
    }
}
