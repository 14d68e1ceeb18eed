/*
 * Gives the local_music_cover table its content URI, column list, name and creation SQL for use
 * through Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 本地音乐封面表
 */
public class LocalMusicCoverTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/local_music_cover");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "music_id",
            "cover"
    };

    @Override
    public String getTableName() {
        return "local_music_cover";
    }

    @Override
    public String getCreateTableSql() {
        // Both music_id and cover are required, and no UNIQUE constraint stops two rows from
        // sharing one music_id.
        return "CREATE TABLE IF NOT EXISTS local_music_cover ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "music_id TEXT NOT NULL,"
                + "cover TEXT NOT NULL)";
    }

}
