/*
 * Describes the pet_dec_level table: a content URI, the sixteen projected columns, and the name
 * and CREATE statement that fill in Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 宠物装扮等级表
 */
public class PetDecLevelTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/pet_dec_level");
    /**
     * new is at index 13 here but last in the CREATE statement; since a cursor follows this array,
     * module is index 14 and gifzip index 15.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "create_time",
            "pos_id",
            "dec_id",
            "order_id",
            "name",
            "desc",
            "icon",
            "img",
            "exp",
            "expire_time",
            "get",
            "type",
            "new",
            "module",
            "gifzip"
    };

    @Override
    public String getTableName() {
        return "pet_dec_level";
    }

    @Override
    public String getCreateTableSql() {
        // create_time, pos_id, dec_id, order_id, exp, expire_time, get, type and new are all NOT
        // NULL, so each must be set on insert; name, desc, icon, img, module and gifzip may be
        // null.
        return "CREATE TABLE IF NOT EXISTS pet_dec_level ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "create_time INTEGER NOT NULL,"
                + "pos_id INTEGER NOT NULL,"
                + "dec_id INTEGER NOT NULL,"
                + "order_id INTEGER NOT NULL,"
                + "name TEXT,"
                + "desc TEXT,"
                + "icon TEXT,"
                + "img TEXT,"
                + "exp INTEGER NOT NULL,"
                + "expire_time INTEGER NOT NULL,"
                + "get INTEGER NOT NULL,"
                + "type INTEGER NOT NULL,"
                + "module TEXT,"
                + "gifzip TEXT,"
                + "new INTEGER NOT NULL)";
    }
}
