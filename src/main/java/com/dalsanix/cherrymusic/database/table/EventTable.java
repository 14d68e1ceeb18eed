/*
 * Describes the event table through its content URI, its projected columns, and the name and
 * creation SQL supplied for Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 事件表
 */
public class EventTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/event");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "event_id",
            "phone",
            "p1",
            "p2",
            "times",
    };


    @Override
    public String getTableName() {
        return "event";
    }

    @Override
    public String getCreateTableSql() {
        // event_id and times are required; phone, p1 and p2 may be null. The trailing comma in
        // PROJECTION is legal Java and adds no element.
        return "CREATE TABLE IF NOT EXISTS event ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event_id INTEGER NOT NULL,"
                + "phone TEXT,"
                + "p1 TEXT,"
                + "p2 TEXT,"
                + "times INTEGER NOT NULL)";
    }
}
