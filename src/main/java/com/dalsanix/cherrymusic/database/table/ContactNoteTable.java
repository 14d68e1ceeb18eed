/*
 * Holds the schema of the contact_note table as a content URI, the columns read back, and the name
 * and creation SQL that fill in Table's two abstract methods.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 联系人备注表
 */
public class ContactNoteTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/contact_note");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "number",
            "note"
    };

    @Override
    public String getTableName() {
        return "contact_note";
    }

    @Override
    public String getCreateTableSql() {
        // Both number and note are NOT NULL, so an insert missing either fails; IF NOT EXISTS
        // makes this statement do nothing once the table exists.
        return "CREATE TABLE IF NOT EXISTS contact_note ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "number TEXT NOT NULL,"
                + "note TEXT NOT NULL)";
    }

}
