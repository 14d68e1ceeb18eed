/*
 * Defines the pet_dec table with its content URI, the columns read back, and its name and creation
 * SQL for Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 宠物装扮表
 */
public class PetDecTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/pet_dec");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "pos_id",
            "dec_id",
    };

    @Override
    public String getTableName() {
        return "pet_dec";
    }

    @Override
    public String getCreateTableSql() {
        // number, pos_id and dec_id are all NOT NULL, so every insert must supply number as well
        // as the two ids.
        return "CREATE TABLE IF NOT EXISTS pet_dec ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "number TEXT NOT NULL,"
                + "pos_id INTEGER NOT NULL,"
                + "dec_id INTEGER NOT NULL)";
    }
}
