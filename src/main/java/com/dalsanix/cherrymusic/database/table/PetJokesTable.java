/*
 * Holds the pet_jok schema: content URI, projected columns, and the table name and CREATE
 * statement that implement Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 宠物记忆笑话表
 */
public class PetJokesTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/pet_jok");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "url",
            "jok"
    };

    @Override
    public String getTableName() {
        return "pet_jok";
    }

    @Override
    public String getCreateTableSql() {
        // Both url and jok are required, and no UNIQUE constraint stops the same url from being
        // stored twice.
        return "CREATE TABLE IF NOT EXISTS pet_jok ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "url TEXT NOT NULL,"
                + "jok TEXT NOT NULL)";
    }
}
