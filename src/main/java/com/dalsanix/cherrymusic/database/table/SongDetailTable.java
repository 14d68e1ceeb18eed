/*
 * Defines the song_detail table through a content URI, the projected columns, and its name and
 * CREATE statement for Table.
 */
package com.dalsanix.cherrymusic.database.table;

import android.net.Uri;

/**
 * 歌曲详情
 */
public class SongDetailTable extends Table {
    public static final Uri URI = Uri.parse("content://com.dalsanix.cherrymusic/song_detail");
    public static final String[] PROJECTION = new String[]{
            "_id",
            "music_id",
            "cover_path",
            "file_path",
            "lang_id",
            "lrc_path",
            "trans_path",
            "cr_from",
            "cr_jump",
    };


    @Override
    public String getTableName() {
        return "song_detail";
    }

    @Override
    public String getCreateTableSql() {
        // music_id, cover_path and file_path are required; lang_id is INTEGER while lrc_path,
        // trans_path, cr_from and cr_jump are optional TEXT.
        return "CREATE TABLE IF NOT EXISTS song_detail ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "music_id TEXT NOT NULL,"
                + "cover_path TEXT NOT NULL,"
                + "file_path TEXT NOT NULL,"
                + "lang_id INTEGER,"
                + "lrc_path TEXT,"
                + "trans_path TEXT,"
                + "cr_from TEXT,"
                + "cr_jump TEXT)";
    }
}
