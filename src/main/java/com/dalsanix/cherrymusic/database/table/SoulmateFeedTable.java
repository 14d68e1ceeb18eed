/*
 * Sets out the soulmate_feed table: its content URI, the columns to project, and the name and
 * creation SQL that implement Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 情侣消息表
 */
public class SoulmateFeedTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/soulmate_feed");
    /**
     * The blank line and trailing comma before the closing brace add no element, so the array
     * holds nine names in creation order.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "from_number",
            "to_number",
            "nick",
            "exp",
            "is_random",
            "create_time",
            "music_list",
            "message",

    };

    @Override
    public String getTableName() {
        return "soulmate_feed";
    }

    @Override
    public String getCreateTableSql() {
        // from_number and to_number are required; is_random is declared TEXT, so any value written
        // to it is stored as text, and create_time may be null.
        return "CREATE TABLE IF NOT EXISTS soulmate_feed ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "from_number TEXT NOT NULL,"
                + "to_number TEXT NOT NULL,"
                + "nick TEXT,"
                + "exp INTEGER,"
                + "is_random TEXT,"
                + "create_time INTEGER,"
                + "music_list TEXT,"
                + "message TEXT)";
    }
}
