/*
 * A ContentProvider backed by one SQLite database. Each Table in tableList is exposed under the
 * authority com.dalsanix.cherrymusic, with its table name as the path and its list index as the
 * matcher code. The helper creates every table on first open; on upgrade it drops or alters tables
 * according to the old version and then reruns onCreate. delete, insert, update and query resolve
 * the table through getTableByUri and notify the ContentResolver of changes, while bulkInsert
 * wraps repeated insert calls in one transaction.
 */
package com.dalsanix.cherrymusic.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.dalsanix.cherrymusic.database.table.ContactNoteTable;
import com.dalsanix.cherrymusic.database.table.CrossoverCacheTable;
import com.dalsanix.cherrymusic.database.table.CrossoverContentTable;
import com.dalsanix.cherrymusic.database.table.CrossoverVideoCacheTable;
import com.dalsanix.cherrymusic.database.table.DownloadTable;
import com.dalsanix.cherrymusic.database.table.EventTable;
import com.dalsanix.cherrymusic.database.table.FavArtistTable;
import com.dalsanix.cherrymusic.database.table.FeedSongTable;
import com.dalsanix.cherrymusic.database.table.FirstPageTable;
import com.dalsanix.cherrymusic.database.table.FriendTable;
import com.dalsanix.cherrymusic.database.table.HistoryTable;
import com.dalsanix.cherrymusic.database.table.LocalMusicCoverTable;
import com.dalsanix.cherrymusic.database.table.LocalSongTable;
import com.dalsanix.cherrymusic.database.table.MusicScanFilterTable;
import com.dalsanix.cherrymusic.database.table.MyFavCOTable;
import com.dalsanix.cherrymusic.database.table.MyFavCOZanTable;
import com.dalsanix.cherrymusic.database.table.MyFavTable;
import com.dalsanix.cherrymusic.database.table.MyLikeTable;
import com.dalsanix.cherrymusic.database.table.MyZanCOTable;
import com.dalsanix.cherrymusic.database.table.PetDecLevelTable;
import com.dalsanix.cherrymusic.database.table.PetDecTable;
import com.dalsanix.cherrymusic.database.table.SearchHistoryTable;
import com.dalsanix.cherrymusic.database.table.SongDetailTable;
import com.dalsanix.cherrymusic.database.table.SoulmateFeedTable;
import com.dalsanix.cherrymusic.database.table.Table;
import com.dalsanix.cherrymusic.utils.LogHelper;

import java.util.ArrayList;

public class MyProvider extends ContentProvider {

	private SQLiteDatabase db;
	private final static ArrayList<Table> tableList;
	static {
		// List order sets each table's UriMatcher code and the order in which onCreate creates the
		// tables.
		tableList = new ArrayList<Table>();
		tableList.add(new MyLikeTable());
		tableList.add(new MyFavTable());
		tableList.add(new DownloadTable());
		tableList.add(new PetDecLevelTable());	// 挂件
		tableList.add(new PetDecTable());		// 宠物装备列表
		tableList.add(new SongDetailTable());	// 歌曲信息
		tableList.add(new HistoryTable());		// 历史纪录
		tableList.add(new SoulmateFeedTable());
		tableList.add(new FeedSongTable());
		tableList.add(new FriendTable());
		tableList.add(new SearchHistoryTable());
		tableList.add(new ContactNoteTable());	// 联系人备注名称
		tableList.add(new LocalMusicCoverTable());	// 本地音乐专辑
		tableList.add(new EventTable());
		tableList.add(new FavArtistTable()); // 交集-关注歌手
		tableList.add(new FirstPageTable()); // 交集-首页
		tableList.add(new CrossoverCacheTable()); // 交集-视频缓存队列
		tableList.add(new CrossoverContentTable()); // 交集-内容
		tableList.add(new MyFavCOTable()); // 交集-我收藏的
		tableList.add(new MyFavCOZanTable()); // 交集-我喜欢的
		tableList.add(new MyZanCOTable()); // 交集-赞
		tableList.add(new MusicScanFilterTable()); // 歌曲扫描配置
		tableList.add(new LocalSongTable()); // 本地歌曲列表
		tableList.add(new CrossoverVideoCacheTable()); // 交集-视频缓存队列

	}
	private final static UriMatcher URI_MATCHER;

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		for (int i = 0, size = tableList.size(); i < size; i++) {
			URI_MATCHER.addURI("com.dalsanix.cherrymusic", tableList.get(i).getTableName(), i);
		}
	}

	static class DB extends SQLiteOpenHelper {

		public DB(Context ctx) {
			// The last argument is the schema version 32, and existing databases with a lower
			// stored version go through onUpgrade when opened.
			super(ctx, "CherryMusic", null, 32);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (Table table : tableList) {
				String sql = table.getCreateTableSql();
				try {
					// Any failing statement, such as one for a table that already exists, is only
					// logged, so the remaining tables are still created and onUpgrade can call
					// this method again over surviving tables.
					db.execSQL(sql);
				} catch (Exception e) {
					LogHelper.trace("create table" + table.getTableName() + " fail->" + e.getMessage());
				}

			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogHelper.trace("onUpgrade");

			// Steps run in ascending version order, and each applies whenever oldVersion is below
			// its threshold, so an old install passes through every later step too. Tables dropped
			// here are rebuilt by the onCreate call at the end.
			if (oldVersion < 4) {
				db.execSQL("drop table if exists pet_dec");
				db.execSQL("drop table if exists soulmate_feed");
			}

			// 重置下载状态
			if (oldVersion < 6) {
				String sql = "UPDATE down_load SET state = '0'";
				db.execSQL(sql);
			}

			// 删除旧数据
			if (oldVersion < 7) {
				db.execSQL("drop table if exists pet_dec_level");
			}

			if (oldVersion < 10) {
				db.execSQL("drop table if exists " + "soulmate_feed");
			}

			if (oldVersion < 16) {
				db.execSQL("ALTER TABLE my_like ADD right INTEGER default '0'");
				db.execSQL("ALTER TABLE feed_song ADD right INTEGER default '0'");
				db.execSQL("ALTER TABLE history ADD right INTEGER default '0'");
				db.execSQL("ALTER TABLE friend ADD uid TEXT default '0'");
			}

			if (oldVersion < 17) {
				db.execSQL("ALTER TABLE song_detail ADD trans_path TEXT default ''");
			}

			if (oldVersion < 19) {
				db.execSQL("drop table if exists song_detail");
			}

			// The >= 7 guard skips installs whose pet_dec_level was already dropped by the < 7
			// step; for example, oldVersion 5 skips both ALTERs on that table.
			if (oldVersion >= 7 && oldVersion < 20) {
				db.execSQL("ALTER TABLE pet_dec_level ADD module TEXT default ''");
			}

			if (oldVersion >= 7 && oldVersion < 21) {
				db.execSQL("ALTER TABLE pet_dec_level ADD gifzip TEXT default ''");
			}

			if (oldVersion < 23) {
				db.execSQL("drop table if exists pet_dec_level");
			}

			if (oldVersion < 26) {
				// 清理crossover_content表
				db.execSQL("drop table if exists crossover_content");
			}


			if (oldVersion < 27) {
				// 清理music_scan_filter表
				db.execSQL("drop table if exists music_scan_filter");
				// 清理local_song表
				db.execSQL("drop table if exists local_song");
			}

			// fav_crossover is not dropped in any step, so its columns are added one version at a
			// time; for example, from version 27 all three ALTERs run in turn.
			if (oldVersion < 28) {
				db.execSQL("ALTER TABLE fav_crossover ADD "
						+ "zan_count INTEGER default '0'");
			}

			if (oldVersion < 29) {
				db.execSQL("ALTER TABLE fav_crossover ADD "
						+ "version INTEGER default '0'");
			}

			if (oldVersion < 30) {
				db.execSQL("ALTER TABLE fav_crossover ADD "
						+ "video TEXT default ''");
			}

			// This uses <= 31 while the database version is 32; installs below 19 had song_detail
			// dropped above and get the new columns from onCreate instead.
			if (oldVersion >= 19 && oldVersion <= 31) {
				db.execSQL("ALTER TABLE song_detail ADD cr_from TEXT default ''");
				db.execSQL("ALTER TABLE song_detail ADD cr_jump TEXT default ''");
			}

			// Running onCreate last rebuilds every table dropped above using the current create
			// statements.
			this.onCreate(db);
		}

	}

	private String getTableByUri(Uri uri) {
		int match = URI_MATCHER.match(uri);
		// Codes are list indexes, so NO_MATCH (-1) fails the range check and leads to the
		// exception.
		if (match >= 0 && match < tableList.size()) {
			return tableList.get(match).getTableName();
		}
		throw new IllegalArgumentException("unknow URI" + uri);

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Observers are notified only when at least one row was removed, and the notification uses
		// the table URI as given.
		int delCount = db.delete(getTableByUri(uri), selection, selectionArgs);
		if (delCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return delCount;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		long rowId = db.insert(getTableByUri(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, and that case throws SQLException here
		// instead of returning null.
		if (rowId > 0) {
			Uri myUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(myUri, null);
			return myUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}


	@Override
	public int bulkInsert(Uri uri, @NonNull ContentValues[] values) {
		int numValues = 0;
		try {
			// insert works on the same db inside this transaction, so an exception from any row
			// rolls back every row of the call. Change notifications for rows inserted before the
			// failure have already been sent by then.
			db.beginTransaction();
			for (ContentValues cv : values) {
				Uri newUri = insert(uri, cv);
				if (newUri == null) {
					numValues = 0;
					throw new SQLException("error in bulk insert");
				}
				++numValues;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			numValues = 0;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		// After a rollback this returns 0, since no rows were stored.
		return numValues;
	}

	@Override
	public boolean onCreate() {
		DB dbOpenHelper = new DB(getContext());
		// The database is opened here, so the helper's onCreate or onUpgrade runs when the
		// provider is created.
		db = dbOpenHelper.getWritableDatabase();
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = db.query(getTableByUri(uri), projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor watches the table URI, and because child URIs count as descendants it is also
		// notified by insert's URI with the appended id.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// As with delete, observers are notified only when at least one row changed.
		int updCount = db.update(getTableByUri(uri), values, selection, selectionArgs);
		if (updCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return updCount;
	}
}
