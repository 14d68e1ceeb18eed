/*
 * Wraps the app's ContentResolver as a singleton that reads and writes many provider tables: liked
 * songs, downloads, favourites, pet decorations, play history, feeds, friends, search history,
 * events, first pages, crossovers with their caches, scan filter directories and local songs. init
 * must run with a Context before get is used, because get only returns the static instance and
 * gives null until then. Writers turn model objects into ContentValues rows and call insert,
 * bulkInsert, update or delete on a table URI. Readers either return CursorLoaders for list
 * screens, or query, map each row through a matching ...ByCursor method and close the cursor.
 * Several update...List methods replace a table's contents by deleting every row and then bulk
 * inserting the list.
 */
package com.dalsanix.cherrymusic.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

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
import com.dalsanix.cherrymusic.database.table.PetJokesTable;
import com.dalsanix.cherrymusic.database.table.SearchHistoryTable;
import com.dalsanix.cherrymusic.database.table.SongDetailTable;
import com.dalsanix.cherrymusic.database.table.SoulmateFeedTable;
import com.dalsanix.cherrymusic.models.Crossover;
import com.dalsanix.cherrymusic.models.CrossoverContent;
import com.dalsanix.cherrymusic.models.CrossoverEdit;
import com.dalsanix.cherrymusic.models.CrossoverUser;
import com.dalsanix.cherrymusic.models.CrossoverVideo;
import com.dalsanix.cherrymusic.models.Event;
import com.dalsanix.cherrymusic.models.FavArtist;
import com.dalsanix.cherrymusic.models.FirstPage;
import com.dalsanix.cherrymusic.models.Friend;
import com.dalsanix.cherrymusic.models.LocalSong;
import com.dalsanix.cherrymusic.models.MusicScanDir;
import com.dalsanix.cherrymusic.models.MyZanCrossover;
import com.dalsanix.cherrymusic.models.PetDecLevel;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SongDetail;
import com.dalsanix.cherrymusic.models.Soulmate;
import com.dalsanix.cherrymusic.models.SoulmateFeed;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.PinYin;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import java.util.ArrayList;
import java.util.List;

public class DB {

	/**
	 * Taken once from the construction Context; every query, insert, update and delete in the
	 * class, including the MediaStore delete, goes through it.
	 */
	private final ContentResolver resolver;
	/**
	 * Kept so SettingUtil can read the current phone, uid and name from its application context
	 * when feeds and events are stored or mapped.
	 */
	private final Context mContext;

	/**
	 * Set by init and returned by get; it stays null until the first init call.
	 */
	private static DB instance;

	/**
	 * Each call builds a new instance, so a later init with another Context replaces the one that
	 * get hands out.
	 */
	public static void init(Context context) {
		instance = new DB(context);
	}

	public static DB get() {
		return instance;
	}

	/**
	 * Private, so instances come only from init.
	 */
	private DB(Context context) {
		mContext = context;
		resolver = context.getContentResolver();
	}

	/**
	 * Builds the WHERE clause from an optional singer id and an optional name filter. Example:
	 * singer_id "7" and filter "love" give "singer_id=? AND music_name like ?" with args
	 * ["7","%love%"]. With both empty the selection is an empty string and the args stay null, so
	 * every liked row is listed, newest _id first.
	 */
	public CursorLoader getMyLikeLoader(Context context, String singer_id,
			String filter) {
		StringBuilder selection = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		// Records whether a singer clause was written, so the name clause knows whether it needs
		// an AND in front.
		boolean hasOne = false;
		if (!TextUtils.isEmpty(singer_id)) {
			selection.append("singer_id=?");
			selectionArgs.add(singer_id);
			hasOne = true;
		}
		if (!TextUtils.isEmpty(filter)) {
			if (hasOne) {
				selection.append(" AND ");
			}
			selection.append("music_name like ?");
			// Wrapping the filter in % makes LIKE match it anywhere in the name, not only as a
			// prefix.
			selectionArgs.add("%" + filter + "%");
		}
		// Stays null when no arguments were collected, so the loader gets no argument array for a
		// clause without placeholders.
		String[] selectionArgsArray = null;
		int size = selectionArgs.size();
		if (size > 0) {
			selectionArgsArray = new String[size];
			for (int i = 0; i < size; i++) {
				selectionArgsArray[i] = selectionArgs.get(i);
			}
		}
		return new CursorLoader(context, MyLikeTable.URI,
				MyLikeTable.PROJECTION, selection.toString(),
				selectionArgsArray, "_id desc");
	}

	/**
	 * The GROUP BY is appended inside the selection string because the CursorLoader constructor
	 * has no group-by parameter. "1=1" gives the GROUP BY a condition to follow when no singer
	 * filter is set. One row per singer_id comes back, ordered by singer_sort_key.
	 */
	public CursorLoader getMyLikeSingerLoader(Context context, String singer) {
		String selection = null;
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(singer)) {
			selection = "singer like ? GROUP BY singer_id";
			selectionArgs = new String[] { "%" + singer + "%" };
		} else {
			selection = "1=1 GROUP BY singer_id";
		}
		return new CursorLoader(context, MyLikeTable.URI, new String[] {
				"_id", "singer_id", "singer" }, selection, selectionArgs,
				"singer_sort_key");
	}

	/**
	 * Gives true when the like table holds at least one row for the id. An empty id returns false
	 * without a query. It is the same test as isSongLiked.
	 */
	public boolean isMyLikedSong(String music_id) {
		if (TextUtils.isEmpty(music_id)) {
			return false;
		}
		boolean isLiked = false;
		Cursor cursor = resolver.query(MyLikeTable.URI, null,
				"music_id=?", new String[] { music_id },
				null);
		if (cursor != null) {
			isLiked = cursor.moveToFirst();
			cursor.close();
		}
		return isLiked;
	}

	public Song getSongByCursor(Cursor cursor) {
		String music_id = cursor.getString(cursor
				.getColumnIndex("music_id"));
		String music_name = cursor.getString(cursor
				.getColumnIndex("music_name"));
		String singer_id = cursor.getString(cursor
				.getColumnIndex("singer_id"));
		String singer = cursor.getString(cursor
				.getColumnIndex("singer"));
		String cover = cursor.getString(cursor
				.getColumnIndex("cover"));
		int copyright = 1;
		if (cursor.getColumnIndex("right") >= 0) {
			copyright = cursor.getInt(cursor.getColumnIndex("right"));
		}
		
		int music_type = 0;
		try 
		{
		  music_type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return Song.newServerSong(music_id, music_name, singer_id, singer,
				cover, copyright,music_type);
	}

	/**
	 * Returns null, not an empty list, when the cursor is null or has no rows. Otherwise it walks
	 * from the first row to the last. The cursor is left open for the caller.
	 */
	public ArrayList<Song> getSongListByCursor(Cursor cursor) {
		ArrayList<Song> songs = null;
		if (cursor != null && cursor.moveToFirst()) {
			songs = new ArrayList<Song>();
			do {
				songs.add(getSongByCursor(cursor));
			} while (cursor.moveToNext());
		}
		return songs;
	}

	/**
	 * Skips the insert and returns null when the song is null or its music_id is already liked, so
	 * this path never adds a second row for an id. singer_sort_key holds PinYin.getPinYin of the
	 * singer and is the ordering column in getMyLikeSingerLoader.
	 */
	public Uri addMyLike(Song song) {
		if (song == null || isSongLiked(song.getMusic_id())) {
			return null;
		}
		String singer_sort_key = PinYin.getPinYin(song.getSinger());
		ContentValues values = new ContentValues();
		values.put("music_id", song.getMusic_id());
		values.put("music_name", song.getMusic_name());
		values.put("singer_id", song.getSinger_id());
		values.put("singer", song.getSinger());
		values.put("singer_sort_key", singer_sort_key);
		values.put("cover", song.getCover());
		values.put("type", song.getMusic_type());
		values.put("right", song.isCopyright() ? 1 : 0);
		return resolver.insert(MyLikeTable.URI, values);
	}

	/**
	 * Becomes true as soon as a matching row exists. The cursor is closed whether or not it had
	 * rows.
	 */
	public boolean isSongLiked(String music_id) {
		if (TextUtils.isEmpty(music_id)) {
			return false;
		}
		boolean isLiked = false;
		Cursor cursor = resolver.query(MyLikeTable.URI, null,
				"music_id=?", new String[] { music_id },
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				isLiked = true;
			}
			cursor.close();
		}
		return isLiked;
	}

	/**
	 * 添加本地喜欢
	 */
	public int addMyLikeList(ArrayList<Song> musics) {
		// Builds one row per song with the same columns as addMyLike and inserts them in one
		// bulkInsert, returning the provider's count. Unlike addMyLike it does not check for
		// music_ids already present. A null or empty list returns 0 and leaves the table
		// untouched.
		if (musics != null && musics.size() > 0) {
			ContentValues[] list = new ContentValues[musics.size()];
			for (int i = 0, size = musics.size(); i < size; i++) {
				Song m = musics.get(i);
				String singer_sort_key = PinYin.getPinYin(m.getSinger());
				ContentValues values = new ContentValues();
				values.put("music_id", m.getMusic_id());
				values.put("music_name", m.getMusic_name());
				values.put("singer_id", m.getSinger_id());
				values.put("singer", m.getSinger());
				values.put("singer_sort_key", singer_sort_key);
				values.put("cover", m.getCover());
				values.put("type", m.getMusic_type());
				values.put("right", m.isCopyright() ? 1 : 0);
				list[i] = values;
			}
			return resolver.bulkInsert(MyLikeTable.URI, list);
		}
		return 0;
	}

	/**
	 * Builds a Singer from the singer_id and singer columns, which the projections of
	 * getMyLikeSingerLoader and getDownLoadSingerLoader supply.
	 */
	public Singer getSingerByCursor(Cursor cursor) {
		String singer_id = cursor.getString(cursor
				.getColumnIndex("singer_id"));
		String singer = cursor.getString(cursor
				.getColumnIndex("singer"));
		return new Singer(singer_id, singer);
	}

	/**
	 * Replaces the whole like table: all rows are deleted first, then the list is bulk inserted. A
	 * null or empty list therefore leaves the table empty.
	 */
	public void updateMyLikeList(ArrayList<Song> musics) {
		deleteAllMyLike();
		addMyLikeList(musics);
	}

	/**
	 * An empty id deletes nothing. Otherwise every row with that music_id is removed.
	 */
	public void deleteMyLike(String music_id) {
		if (!TextUtils.isEmpty(music_id)) {
			resolver.delete(MyLikeTable.URI, "music_id=?",
					new String[] { music_id });
		}
	}

	/**
	 * A null selection deletes every row in the like table.
	 */
	public void deleteAllMyLike() {
		resolver.delete(MyLikeTable.URI, null, null);
	}

	/**
	 * The clause always starts with state=1, so only rows in that state are listed and both
	 * optional clauses can always be joined with AND. Example: filter "rain" and no singer give
	 * "state=1 AND music_name like ?" with ["%rain%"].
	 */
	public CursorLoader getDownLoadLoader(Context context, String singer_id,
			String filter) {
		StringBuilder selection = new StringBuilder();
		selection.append("state=1");
		ArrayList<String> selectionArgs = new ArrayList<String>();
		if (!TextUtils.isEmpty(singer_id)) {
			selection.append(" AND ");
			selection.append("singer_id=?");
			selectionArgs.add(singer_id);
		}
		if (!TextUtils.isEmpty(filter)) {
			selection.append(" AND ");
			selection.append("music_name like ?");
			selectionArgs.add("%" + filter + "%");
		}
		String[] selectionArgsArray = null;
		int size = selectionArgs.size();
		if (size > 0) {
			selectionArgsArray = new String[size];
			for (int i = 0; i < size; i++) {
				selectionArgsArray[i] = selectionArgs.get(i);
			}
		}
		return new CursorLoader(context, DownloadTable.URI,
				DownloadTable.PROJECTION, selection.toString(),
				selectionArgsArray, "_id desc");
	}

	/**
	 * Lists every row whose state is not 1, which is the complement of getDownLoadLoader, in the
	 * provider's default order.
	 */
	public CursorLoader getDownloadingLoader(Context context) {
		String selection = "state!=1";
		return new CursorLoader(context, DownloadTable.URI,
				DownloadTable.PROJECTION, selection, null, null);
	}

	/**
	 * Uses the same grouping as getMyLikeSingerLoader, limited to state=1. The GROUP BY has to
	 * come after the LIKE condition, so it is appended last in both branches.
	 */
	public CursorLoader getDownLoadSingerLoader(Context context, String singer) {
		String selection = "state=1";
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(singer)) {
			selection += " AND singer like ?"
					+ " GROUP BY singer_id";
			selectionArgs = new String[] { "%" + singer + "%" };
		} else {
			selection += " GROUP BY singer_id";
		}
		return new CursorLoader(context, DownloadTable.URI, new String[] {
				"_id", "singer_id", "singer" }, selection, selectionArgs,
				"singer_sort_key");
	}

	/**
	 * Inserts without checking for an existing music_id; isInDownloadTable or getDownloadState can
	 * tell whether a row already exists. filesize and state are stored exactly as given.
	 */
	public Uri addDownLoad(Song song, long filesize, int state) {
		if (song == null) {
			return null;
		}
		String singer_sort_key = PinYin.getPinYin(song.getSinger());
		ContentValues values = new ContentValues();
		values.put("music_id", song.getMusic_id());
		values.put("music_name", song.getMusic_name());
		values.put("singer_id", song.getSinger_id());
		values.put("singer", song.getSinger());
		values.put("singer_sort_key", singer_sort_key);
		values.put("cover", song.getCover());
		values.put("type", song.getMusic_type());
		values.put("filesize", filesize);
		values.put("state", state);
		return resolver.insert(DownloadTable.URI, values);
	}

	/**
	 * Returns the number of rows updated, or 0 for an empty id. Every row sharing the music_id
	 * gets the new size.
	 */
	public int updateDownloadFileSize(String music_id, long filesize) {
		if (!TextUtils.isEmpty(music_id)) {
			ContentValues values = new ContentValues();
			values.put("filesize", filesize);
			return resolver.update(DownloadTable.URI, values,
					"music_id=?",
					new String[] { music_id });
		}
		return 0;
	}

	/**
	 * @return 返回-1时表示不在下载表中
	 */
	public int getDownloadState(String music_id) {
		// Reads only the state column, and the first matching row decides the result. -1 comes
		// back for an empty id or when no row exists.
		if (TextUtils.isEmpty(music_id)) {
			return -1;
		}
		int state = -1;
		Cursor cursor = resolver.query(DownloadTable.URI,
				new String[] { "state" },
				"music_id=?", new String[] { music_id },
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				state = cursor.getInt(0);
			}
			cursor.close();
		}
		return state;
	}

	/**
	 * Checks whether the id exists in the download table, whatever its state.
	 */
	public boolean isInDownloadTable(String music_id) {
		if (TextUtils.isEmpty(music_id)) {
			return false;
		}
		boolean isDownLoaded = false;
		Cursor cursor = resolver.query(DownloadTable.URI, null,
				"music_id=?", new String[] { music_id },
				null);
		if (cursor != null) {
			isDownLoaded = cursor.moveToFirst();
			cursor.close();
		}
		return isDownLoaded;
	}

	/**
	 * Returns the provider's updated-row count as a long, or 0 for a null song. Every row with the
	 * song's music_id gets the new state.
	 */
	public long updateDownloadState(Song song, int state) {
		if (song == null) {
			return 0;
		}
		ContentValues values = new ContentValues();
		values.put("state", state);
		return resolver.update(DownloadTable.URI, values,
				"music_id=?",
				new String[] { song.getMusic_id() });
	}

	public void deleteDownLoad(String music_id) {
		if (!TextUtils.isEmpty(music_id)) {
			resolver.delete(DownloadTable.URI, "music_id=?",
					new String[] { music_id });
		}
	}

	/**
	 * Lists all favourites, newest _id first.
	 */
	public CursorLoader getMyFavLoader(Context context) {
		return new CursorLoader(context, MyFavTable.URI,
				MyFavTable.PROJECTION, null, null, "_id desc");
	}

	/**
	 * Always returns a list, empty when the query returns null or finds nothing. Each row goes
	 * through getSelectionByCursor, newest _id first.
	 */
	public ArrayList<Selection> getAllFavSelection() {
		ArrayList<Selection> selections = new ArrayList<Selection>();
		Cursor cursor = resolver.query(MyFavTable.URI, MyFavTable.PROJECTION,
				null, null, "_id desc");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					selections.add(getSelectionByCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return selections;
	}

	/**
	 * Matches on best_id, the same key that deleteMyFav removes by.
	 */
	public boolean isMyFav(String best_id) {
		if (TextUtils.isEmpty(best_id)) {
			return false;
		}
		boolean isFav = false;
		Cursor cursor = resolver.query(MyFavTable.URI, null,
				"best_id=?", new String[] { best_id }, null);
		if (cursor != null) {
			isFav = cursor.moveToFirst();
			cursor.close();
		}
		return isFav;
	}

	/**
	 * best_id is read as an int here, while the other favourite methods pass it as a string in
	 * where arguments.
	 */
	public Selection getSelectionByCursor(Cursor cursor) {
		int best_id = cursor.getInt(cursor
				.getColumnIndex("best_id"));
		String title = cursor
				.getString(cursor.getColumnIndex("title"));
		String content = cursor.getString(cursor
				.getColumnIndex("content"));
		String img = cursor.getString(cursor.getColumnIndex("img"));
		int listen_count = cursor.getInt(cursor
				.getColumnIndex("listen_count"));
		return new Selection(best_id, title, content, img, listen_count);
	}

	/**
	 * Full replace: deleteAllMyFav and then addMyFavList, so a null or empty list leaves no
	 * favourites.
	 */
	public void updateMyFavList(ArrayList<Selection> selections) {
		deleteAllMyFav();
		addMyFavList(selections);
	}

	/**
	 * Stores each Selection's own listen_count, unlike addMyFav, and returns the bulkInsert count,
	 * or 0 for a null or empty list.
	 */
	public int addMyFavList(ArrayList<Selection> selections) {
		if (selections != null && selections.size() > 0) {
			ContentValues[] list = new ContentValues[selections.size()];
			for (int i = 0, size = selections.size(); i < size; i++) {
				Selection m = selections.get(i);
				ContentValues values = new ContentValues();
				values.put("best_id", m.getBest_id());
				values.put("title", m.getTitle());
				values.put("content", m.getContent());
				values.put("img", m.getImg());
				values.put("listen_count", m.getListen_count());
				list[i] = values;
			}
			return resolver.bulkInsert(MyFavTable.URI, list);
		}
		return 0;
	}

	public Uri addMyFav(Selection selection) {
		if (selection == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("best_id", selection.getBest_id());
		values.put("title", selection.getTitle());
		values.put("content", selection.getContent());
		values.put("img", selection.getImg());
		// A single added favourite always gets listen_count -1 instead of the Selection's value.
		values.put("listen_count", -1);
		return resolver.insert(MyFavTable.URI, values);
	}
	/**
	 * Calls go through get(), the instance from the latest init, rather than this. Removing
	 * converts the int best_id to a string for deleteMyFav. A null selection does nothing.
	 */
	public void updateMyFavDB(Selection selection, boolean addFav){
		if (selection != null) {
			if (addFav) {
				get().addMyFav(selection);
			} else {
				get().deleteMyFav(selection.getBest_id() + "");
			}
		}
	}

	public void deleteMyFav(String best_id) {
		if (!TextUtils.isEmpty(best_id)) {
			resolver.delete(MyFavTable.URI, "best_id=?",
					new String[] { best_id });
		}
	}

	public void deleteAllMyFav() {
		resolver.delete(MyFavTable.URI, null, null);
	}

	/**
	 * Works in two steps. First it reads the exp of the first row whose exp is greater than
	 * my_exp, in the provider's default order. Then it lists rows with get=1 whose expire_time is
	 * at or after now or equals -1. If a level exp was found, it also keeps only rows with exp up
	 * to it. Example: my_exp 120 and a first larger exp of 200 add "exp<=?" with "200". Results
	 * are ordered by type.
	 */
	public CursorLoader getShowPetDecLevelLoader(Context context, int my_exp) {
		String level_exp = null;
		Cursor cursor = resolver.query(PetDecLevelTable.URI,
				new String[] { "exp" },
				"exp>?", new String[] { my_exp + "" },
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				level_exp = cursor.getString(0);
			}
			cursor.close();
		}
		// Now is in seconds since the epoch, the unit compared against expire_time. -1 in that
		// column passes the time check regardless of now.
		int now = (int) (System.currentTimeMillis() / 1000);
		String selection = "get=1 AND (expire_time>="
				+ now
				+ " OR expire_time=-1)";
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(level_exp)) {
			selection += " AND exp<=?";
			selectionArgs = new String[] { level_exp };
		}
		return new CursorLoader(context, PetDecLevelTable.URI,
				PetDecLevelTable.PROJECTION, selection, selectionArgs,
				"type");
	}

	/**
	 * Returns the first row for dec_id. Rows of type 0 are checked against the clock: if now in
	 * seconds is past expire_time, null is returned as if no row existed. Rows of any other type
	 * are returned whatever their expire_time.
	 */
	public PetDecLevel getPetDecLevelByDecID(int dec_id) {
		PetDecLevel decLevel = null;
		Cursor cursor = resolver.query(PetDecLevelTable.URI,
				PetDecLevelTable.PROJECTION, "dec_id=?",
				new String[] { dec_id + "" }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				decLevel = getPetDecLevelByCursor(cursor);
				if (decLevel.getType() == 0) {
					int expire_time = decLevel.getExpire_time();
					int now = (int) (System.currentTimeMillis() / 1000);
					if (now > expire_time) {
						decLevel = null;
					}
				}
			}
			cursor.close();
		}
		return decLevel;
	}

	/**
	 * Matches both pos_id and dec_id and returns the first icon, or null when no row matches.
	 */
	public String getIconByPosIdDecId(int pos_id, int dec_id) {
		String icon = null;
		Cursor cursor = resolver.query(PetDecLevelTable.URI, new String[] {
				"icon", }, "pos_id=? AND dec_id=?",
				new String[] { pos_id + "", dec_id + "", }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				icon = cursor.getString(0);
			}
			cursor.close();
		}
		return icon;
	}

	/**
	 * Maps every stored column. The new column holds an int flag that becomes a boolean by
	 * comparing it with 1.
	 */
	public PetDecLevel getPetDecLevelByCursor(Cursor cursor) {
		int time = cursor.getInt(cursor
				.getColumnIndex("create_time"));
		int pos_id = cursor.getInt(cursor
				.getColumnIndex("pos_id"));
		int dec_id = cursor.getInt(cursor
				.getColumnIndex("dec_id"));
		int order_id = cursor.getInt(cursor
				.getColumnIndex("order_id"));
		String name = cursor.getString(cursor
				.getColumnIndex("name"));
		String desc = cursor.getString(cursor
				.getColumnIndex("desc"));
		String icon = cursor.getString(cursor
				.getColumnIndex("icon"));
		String img = cursor.getString(cursor
				.getColumnIndex("img"));
		int exp = cursor.getInt(cursor.getColumnIndex("exp"));
		int expire_time = cursor.getInt(cursor
				.getColumnIndex("expire_time"));
		int get = cursor.getInt(cursor.getColumnIndex("get"));
		int type = cursor
				.getInt(cursor.getColumnIndex("type"));
		int isNew = cursor.getInt(cursor
				.getColumnIndex("new"));
		String module = cursor.getString(cursor
				.getColumnIndex("module"));
		String gifzip = cursor.getString(cursor
				.getColumnIndex("gifzip"));
		return new PetDecLevel(time, pos_id, dec_id, order_id, name, desc,
				icon, img, exp, expire_time, get, type, module, gifzip,
				isNew == 1);
	}

	/**
	 * synchronized, so concurrent calls on this instance cannot interleave the existence check
	 * with the insert or update for a pos_id and dec_id pair. Each level is inserted or updated by
	 * that pair. Returns true when at least one pair was not stored before, and false for a null
	 * or empty list.
	 */
	public synchronized boolean updatePetDecLevel(
			ArrayList<PetDecLevel> decLevels) {
		if (decLevels != null && decLevels.size() > 0) {
			boolean hasNew = false;
			for (PetDecLevel petDecLevel : decLevels) {
				ContentValues values = new ContentValues();
				values.put("create_time",
						petDecLevel.getTime());
				values.put("pos_id",
						petDecLevel.getPos_id());
				values.put("dec_id",
						petDecLevel.getDec_id());
				values.put("order_id",
						petDecLevel.getOrder_id());
				values.put("name", petDecLevel.getName());
				values.put("desc", petDecLevel.getDesc());
				values.put("icon", petDecLevel.getIcon());
				values.put("img", petDecLevel.getImg());
				values.put("exp", petDecLevel.getExp());
				values.put("expire_time",
						petDecLevel.getExpire_time());
				values.put("get", petDecLevel.getGet());
				values.put("type", petDecLevel.getType());
				values.put("module", petDecLevel.getModule());
				values.put("gifzip", petDecLevel.getGifzip());
				// The new flag is written only for inserted rows. Existing rows keep their stored
				// value, which updatePetDecLevelNew changes.
				if (!isPetDecLevelExist(petDecLevel.getPos_id(),
						petDecLevel.getDec_id())) {
					values.put("new",
							petDecLevel.ismNew() ? 1 : 0);
					hasNew = true;
					resolver.insert(PetDecLevelTable.URI, values);
				} else {
					String selection = "pos_id=? AND dec_id=?";
					String[] selectionArgs = {
							petDecLevel.getPos_id() + "",
							petDecLevel.getDec_id() + "" };
					resolver.update(PetDecLevelTable.URI, values, selection,
							selectionArgs);
				}
			}
			return hasNew;
		}
		return false;
	}

	/**
	 * dec is read as {pos_id, dec_id}; null or shorter arrays return null. The lookup is the same
	 * as getIconByPosIdDecId.
	 */
	public String getPetIconByDec(Integer[] dec) {
		if (dec == null || dec.length < 2) {
			return null;
		}
		String icon = null;
		Cursor cursor = resolver.query(PetDecLevelTable.URI,
				new String[] { "icon" },
				"pos_id=? AND dec_id=?", new String[] {
						String.valueOf(dec[0]), String.valueOf(dec[1]) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				icon = cursor.getString(0);
			}
			cursor.close();
		}
		return icon;
	}

	/**
	 * Collects the gifzip column of every row in default order, null values included. Always
	 * returns a list.
	 */
	public ArrayList<String> getAllGifZips() {
		ArrayList<String> gifs = new ArrayList<String>();
		Cursor cursor = resolver.query(PetDecLevelTable.URI,
				new String[] { "gifzip" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					gifs.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return gifs;
	}

	/**
	 * updatePetDecLevel uses this to choose between insert and update for each pair.
	 */
	private boolean isPetDecLevelExist(int pos_id, int dec_id) {
		boolean isExist = false;
		Cursor cursor = resolver.query(PetDecLevelTable.URI, null,
				"pos_id=? AND dec_id=?", new String[] {
						pos_id + "", dec_id + "" }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				isExist = true;
			}
			cursor.close();
		}
		return isExist;
	}

	/**
	 * The boolean goes straight into ContentValues; how it is written to the column is left to the
	 * provider. All rows with the pair are updated.
	 */
	public void updatePetDecLevelNew(int pos_id, int dec_id, boolean isNew) {
		ContentValues values = new ContentValues();
		values.put("new", isNew);
		String selection = "pos_id=? AND dec_id=?";
		String[] selectionArgs = { pos_id + "", dec_id + "" };
		resolver.update(PetDecLevelTable.URI, values, selection, selectionArgs);
	}

	/**
	 * Returns one {pos_id, dec_id} pair per row stored for the phone. It returns null when the
	 * phone is empty or no rows exist. Example: rows (1,5) and (2,9) give {{1,5},{2,9}}. The array
	 * is sized from getCount and filled by stepping until isAfterLast.
	 */
	public Integer[][] getPetDec(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return null;
		}
		Integer[][] decs = null;
		Cursor cursor = resolver.query(PetDecTable.URI,
				PetDecTable.PROJECTION, "number=?",
				new String[] { phone }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				decs = new Integer[cursor.getCount()][2];
				int i = 0;
				while (!cursor.isAfterLast()) {
					decs[i++] = new Integer[] {
							cursor.getInt(cursor
									.getColumnIndex("pos_id")),
							cursor.getInt(cursor
									.getColumnIndex("dec_id")) };
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return decs;
	}
	
	/**
	 * Replaces a phone's decorations: the existing rows are removed first, then each pair is
	 * inserted with the phone as number. Each inner array needs at least two entries. A null or
	 * empty decs leaves the phone with no decorations and returns 0.
	 */
	public int updatePetDec(String phone, Integer[][] decs) {
		if (!TextUtils.isEmpty(phone)) {
			removePetDec(phone);
		}
		if (decs != null && decs.length > 0) {
			ContentValues[] list = new ContentValues[decs.length];
			for (int i = 0, size = decs.length; i < size; i++) {
				Integer[] dec = decs[i];
				ContentValues values = new ContentValues();
				values.put("number", phone);
				values.put("pos_id", dec[0]);
				values.put("dec_id", dec[1]);
				list[i] = values;
			}
			return resolver.bulkInsert(PetDecTable.URI, list);
		}
		return 0;
	}

	/**
	 * Returns create_time of the first row in default order, not a maximum, or 0 when the table is
	 * empty.
	 */
	public long getPetDecLevelUpdateTime() {
		long update_time = 0;
		Cursor cursor = resolver.query(PetDecLevelTable.URI,
				new String[] { "create_time" }, null, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				update_time = cursor.getLong(0);
			}
			cursor.close();
		}

		return update_time;
	}

	/**
	 * Deletes every decoration row stored for the phone number; an empty phone deletes nothing.
	 */
	public void removePetDec(String phone) {
		if (!TextUtils.isEmpty(phone)) {
			resolver.delete(PetDecTable.URI, "number=?",
					new String[] { phone });
		}
	}


	/**
	 * Builds the clause the same way as getMyLikeLoader, but on the local song columns artist
	 * (exact match) and title (LIKE), sorted by title_pinyin.
	 */
	public CursorLoader getPhoneSongLoader(Context context, String singer,
			String filter) {
		StringBuilder selection = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		boolean hasOne = false;
		if (!TextUtils.isEmpty(singer)) {
			selection.append("artist=?");
			selectionArgs.add(singer);
			hasOne = true;
		}
		if (!TextUtils.isEmpty(filter)) {
			if (hasOne) {
				selection.append(" AND ");
			}
			selection.append("title like ?");
			selectionArgs.add("%" + filter + "%");
		}
		String[] selectionArgsArray = null;
		int size = selectionArgs.size();
		if (size > 0) {
			selectionArgsArray = new String[size];
			for (int i = 0; i < size; i++) {
				selectionArgsArray[i] = selectionArgs.get(i);
			}
		}
		return new CursorLoader(context, LocalSongTable.URI,
				LocalSongTable.PROJECTION, selection.toString(),
				selectionArgsArray, "title_pinyin");
	}

	/**
	 * Local songs use _id as the music id and path as the file path. Song.newLocalSong builds the
	 * model without a singer id or cover.
	 */
	public Song getPhoneSongByCursor(Cursor cursor) {
		String music_id = cursor.getString(cursor
				.getColumnIndex("_id"));
		String music_name = cursor.getString(cursor
				.getColumnIndex("title"));
		String singer = cursor.getString(cursor
				.getColumnIndex("artist"));
		String file_path = cursor.getString(cursor
				.getColumnIndex("path"));
		return Song.newLocalSong(music_id, music_name, singer, file_path);
	}

	/**
	 * Returns null when the cursor is null, closed or empty, and also when any row maps to null;
	 * otherwise it returns the full list. The cursor is left open.
	 */
	public ArrayList<Song> getPhoneSongListByCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			ArrayList<Song> songs = new ArrayList<Song>();
			boolean complete = true;
			do {
				Song song = getPhoneSongByCursor(cursor);
				if (song == null) {
					complete = false;
					break;
				}
				songs.add(song);
			} while (cursor.moveToNext());
			if (complete) {
				return songs;
			}
		}
		return null;
	}

	/**
	 * The GROUP BY inside the selection gives one row per artist, ordered by artist_pinyin.
	 */
	public CursorLoader getPhoneSingerLoader(Context context, String singer) {
		String selection = null;
		String[] selectionArgs = null;
		if (!TextUtils.isEmpty(singer)) {
			selection = "artist like ? GROUP BY artist";
			selectionArgs = new String[] { "%" + singer + "%" };
		} else {
			selection = "1=1 GROUP BY artist";
		}
		return new CursorLoader(context, LocalSongTable.URI,
				LocalSongTable.PROJECTION, selection, selectionArgs,
				"artist_pinyin");
	}

	/**
	 * Local songs have no separate singer id, so the artist name fills both Singer fields.
	 */
	public Singer getPhoneSingerByCursor(Cursor cursor) {
		String singer = cursor.getString(cursor
				.getColumnIndex("artist"));
		return new Singer(singer, singer);
	}

	/**
	 * Removes the row from the app's local song table only; deletePhone is the method that targets
	 * the system media store.
	 */
	public void deletePhoneSong(String music_id) {
		if (!TextUtils.isEmpty(music_id)) {
			resolver.delete(LocalSongTable.URI, "_id=?",
					new String[] { music_id });
		}
	}

	/**
	 * Deletes from MediaStore's external audio table by its _ID. The app's LocalSongTable row is
	 * not touched.
	 */
	public void deletePhone(String music_id) {
		if (!TextUtils.isEmpty(music_id)) {
			Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			resolver.delete(contentUri, MediaStore.Audio.Media._ID + "=?",
					new String[] { music_id });
		}
	}

	/**
	 * Returns null for an empty id or when no row exists. The argument after lang_id is always
	 * passed as 0.
	 */
	public SongDetail getSongDetail(String music_id) {
		SongDetail songDetail = null;
		if (!TextUtils.isEmpty(music_id)) {
			Cursor cursor = resolver.query(SongDetailTable.URI,
					SongDetailTable.PROJECTION, "music_id=?",
					new String[] { music_id }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String file_path = cursor.getString(cursor
							.getColumnIndex("file_path"));
					String lrc_path = cursor.getString(cursor
							.getColumnIndex("lrc_path"));
					String trans_path = cursor.getString(cursor
							.getColumnIndex("trans_path"));
					String cover_path = cursor.getString(cursor
							.getColumnIndex("cover_path"));
					int lang_id = cursor.getInt(cursor
							.getColumnIndex("lang_id"));
					String crFrom = cursor.getString(cursor
							.getColumnIndex("cr_from"));
					String crJump = cursor.getString(cursor
							.getColumnIndex("cr_jump"));
					songDetail = new SongDetail(music_id, file_path, lrc_path,
							cover_path, trans_path, lang_id, 0, crFrom, crJump);
				}
				cursor.close();
			}
		}
		return songDetail;
	}

	/**
	 * Only tests whether a detail row exists. Unlike getSongDetail, it does not check musicId for
	 * emptiness before the query.
	 */
	public boolean querySongDetail(String musicId) {
		Cursor  cursor =  resolver.query(SongDetailTable.URI,
				new String[]{ "music_id" }, 
				"music_id=?", 
				new String[] { musicId }, null);
		
		if(cursor != null){
			boolean exists = cursor.moveToFirst();
			cursor.close();
			return exists;
		}
		return false;
	}

	/**
	 * Removes every detail row for the id.
	 */
	public void deleteSongDetail(String musicId) {
		
		resolver.delete(SongDetailTable.URI,
				"music_id=?", 
				new String[] { musicId });
	}

	/**
	 * Plain insert with no existence check; querySongDetail or deleteSongDetail can be used first
	 * to keep one row per music_id.
	 */
	public Uri addSongDetail(SongDetail songDetail) {
		if (songDetail == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("music_id", songDetail.getMusic_id());
		values.put("file_path", songDetail.getFilePath());
		values.put("lrc_path", songDetail.getLrcPath());
		values.put("cover_path", songDetail.getCoverPath());
		values.put("lang_id", songDetail.getLangId());
		values.put("trans_path", songDetail.getTransPath());
		values.put("cr_from", songDetail.getCrFrom());
		values.put("cr_jump", songDetail.getCrJump());
		return resolver.insert(SongDetailTable.URI, values);
	}

	/**
	 * The sort string carries "limit 20", so the loader returns at most the 20 rows with the
	 * highest count.
	 */
	public CursorLoader getHistoryLoader(Context context) {
		return new CursorLoader(context, HistoryTable.URI,
				HistoryTable.PROJECTION, null, null, "count desc limit 20");
	}

	/**
	 * Keeps a play count per music_id. The stored count is read first; when it is above 0 it is
	 * incremented, otherwise a full row is inserted with count 1. Example: a song with count 2
	 * gets 3 on the next call. A null song does nothing.
	 */
	public void addHistorySong(Song song) {
		if (song == null) {
			return;
		}
		// Stays -1 when no row exists, which sends the song to the insert branch.
		int count = -1;
		Cursor cursor = resolver.query(HistoryTable.URI,
				new String[] { "count" }, "music_id=?",
				new String[] { song.getMusic_id() }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor
						.getColumnIndex("count"));
			}
			cursor.close();
		}
		ContentValues values = new ContentValues();
		if (count > 0) {
			values.put("count", ++count);
			resolver.update(HistoryTable.URI, values, "music_id=?",
					new String[] { song.getMusic_id() });
			LogHelper.trace("update history "+count);
		} else {
			String singer_sort_key = PinYin.getPinYin(song.getSinger());
			values.put("music_id", song.getMusic_id());
			values.put("music_name", song.getMusic_name());
			values.put("singer_id", song.getSinger_id());
			values.put("singer", song.getSinger());
			values.put("singer_sort_key", singer_sort_key);
			values.put("cover", song.getCover());
			values.put("type", song.getMusic_type());
			values.put("count", 1);
			values.put("right", song.isCopyright() ? 1 : 0);
			resolver.insert(HistoryTable.URI, values);
			LogHelper.trace("insert history");
		}
	}

	/**
	 * The loop also stops if the cursor is closed while it runs, returning the songs read so far.
	 * Null comes back when the cursor is null, closed or empty.
	 */
	public ArrayList<Song> getHistoryListByCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			ArrayList<Song> songs = new ArrayList<Song>();
			do {
				songs.add(getHistoryByCursor(cursor));
			} while (!cursor.isClosed() && cursor.moveToNext());
			return songs;
		}
		return null;
	}

	/**
	 * Maps the row the same way as getSongByCursor, except that type is read with getColumnIndex
	 * and without exception handling.
	 */
	public Song getHistoryByCursor(Cursor cursor) {
		String music_id = cursor.getString(cursor
				.getColumnIndex("music_id"));
		String music_name = cursor.getString(cursor
				.getColumnIndex("music_name"));
		String singer_id = cursor.getString(cursor
				.getColumnIndex("singer_id"));
		String singer = cursor.getString(cursor
				.getColumnIndex("singer"));
		String cover = cursor.getString(cursor
				.getColumnIndex("cover"));
		int copyright = 1;
		if (cursor.getColumnIndex("right") >= 0) {
			copyright = cursor.getInt(cursor.getColumnIndex("right"));
		}
		int music_type = cursor.getInt(cursor
				.getColumnIndex("type"));
		return Song.newServerSong(music_id, music_name, singer_id, singer,
				cover, copyright,music_type);
	}
	/**
	 * The caller owns the returned cursor and must close it. Rows come newest create_time first.
	 */
	public Cursor getSoulmateFeedCursor() {
		return resolver.query(SoulmateFeedTable.URI,
				SoulmateFeedTable.PROJECTION, null, null,
				"create_time DESC");
	}

	/**
	 * Decorations are loaded for the other person in the feed. If the feed was sent from the
	 * current phone, the recipient's are loaded; otherwise the sender's. from_number must not be
	 * null because equals is called on it.
	 */
	public SoulmateFeed getFeedByCursor(Cursor cursor) {
		int feed_id = cursor.getInt(cursor
				.getColumnIndex("_id"));
		String from_number = cursor.getString(cursor
				.getColumnIndex("from_number"));
		String to_number = cursor.getString(cursor
				.getColumnIndex("to_number"));
		String nick = cursor.getString(cursor
				.getColumnIndex("nick"));
		int exp = cursor.getInt(cursor.getColumnIndex("exp"));
		int is_random = cursor.getInt(cursor
				.getColumnIndex("is_random"));
		int time = cursor.getInt(cursor
				.getColumnIndex("create_time"));
		String message = cursor.getString(cursor
				.getColumnIndex("message"));
		String my_number = SettingUtil.getPhone(mContext.getApplicationContext());
		Integer[][] dec = null;
		if (from_number.equals(my_number)) {
			dec = getPetDec(to_number);
		} else {
			dec = getPetDec(from_number);
		}
		return new SoulmateFeed(feed_id, from_number, to_number,
				nick, exp, is_random == 1, dec, time, message, null);
	}

	/**
	 * Clears all feeds and feed songs first, then inserts each feed and links its songs to the new
	 * row id. The stored set ends up matching the list; a null list leaves both tables empty.
	 */
	public void addSoulmateFeedList(ArrayList<SoulmateFeed> feeds) {
		 deleteAllFeeds();
		if (feeds != null) {
			for (SoulmateFeed f : feeds) {
				long feed_id = addSoulmateFeed(f);
				addFeedSongList(feed_id, f.getSongList());
			}
		}
	}

	/**
	 * Before inserting the feed row, stores the feed's decorations for the other person, replacing
	 * any they had. The stored phone must be non-null when decorations are present. Returns the
	 * new row id parsed from the insert URI, or 0 for a null feed.
	 */
	public long addSoulmateFeed(SoulmateFeed feed) {
		if (feed == null) {
			return 0;
		}
		String from_number = feed.getFrom_phonenum();
		String to_number = feed.getTo_phonenum();
		if (feed.getDec() != null) {
			String my_number = SettingUtil.getPhone(mContext.getApplicationContext());
			if (my_number.equals(from_number)) {
				updatePetDec(to_number, feed.getDec());
			} else {
				updatePetDec(from_number, feed.getDec());
			}
		}
		ContentValues values = new ContentValues();
		values.put("from_number", from_number);
		values.put("to_number", to_number);
		values.put("nick", feed.getNick());
		values.put("exp", feed.getExp());
		// isRandom is stored as a boolean; getFeedByCursor reads it back as an int compared with
		// 1.
		values.put("is_random", feed.isRandom());
		values.put("create_time", feed.getTime());
		values.put("message", feed.getMessage());

		Uri result = resolver.insert(SoulmateFeedTable.URI, values);
		return ContentUris.parseId(result);
	}

	/**
	 * Builds an unsaved feed with id -1 and the current time in seconds; nothing is written to the
	 * database.
	 */
	public SoulmateFeed getSoulmateFeed(Soulmate soulmate, boolean isRandom,
			String from_phonenum, String to_phonenum, String voiceFeed) {
		if (soulmate == null) {
			return null;
		}
		return new SoulmateFeed(-1, from_phonenum, to_phonenum,
				soulmate.getNick(), soulmate.getExp(), isRandom,
				soulmate.getDec(), (int) (System.currentTimeMillis() / 1000),
				voiceFeed, null);
	}

	/**
	 * Every song row carries feed_id, so getFeedSongList can fetch the songs of one feed.
	 */
	public int addFeedSongList(long feed_id, ArrayList<Song> songs) {
		if (songs != null && songs.size() > 0) {
			ContentValues[] list = new ContentValues[songs.size()];
			for (int i = 0, size = songs.size(); i < size; i++) {
				Song song = songs.get(i);
				String singer_sort_key = PinYin.getPinYin(song.getSinger());
				ContentValues values = new ContentValues();
				values.put("feed_id", feed_id);
				values.put("music_id", song.getMusic_id());
				values.put("music_name", song.getMusic_name());
				values.put("singer_id", song.getSinger_id());
				values.put("singer", song.getSinger());
				values.put("singer_sort_key", singer_sort_key);
				values.put("cover", song.getCover());
				values.put("type", song.getMusic_type());
				values.put("right", song.isCopyright() ? 1 : 0);
				list[i] = values;
			}
			// Inside this branch list.length equals the song count, which is above 0.
			if (list.length > 0) {
				return resolver.bulkInsert(FeedSongTable.URI, list);
			}
		}
		return 0;
	}

	/**
	 * Identifies a feed by sender, recipient and create_time. Its FeedSongTable rows are not
	 * removed here.
	 */
	public int deleteFeeds(SoulmateFeed feed) {
		if (feed != null) {
			return resolver.delete(SoulmateFeedTable.URI,
					"from_number=? AND to_number=? AND create_time=?",
					new String[] { feed.getFrom_phonenum(),
							feed.getTo_phonenum(), feed.getTime() + "" });
		}
		return 0;
	}

	/**
	 * Feed song rows are deleted first, then feed rows. Only the number of feeds deleted is
	 * returned.
	 */
	public int deleteAllFeeds() {
		deleteAllFeedSongs();
		return resolver.delete(SoulmateFeedTable.URI, null, null);
	}

	/**
	 * Returns an empty list when nothing matches. Rows map through getSongByCursor, which accepts
	 * a missing type column.
	 */
	public ArrayList<Song> getFeedSongList(long feed_id) {
		ArrayList<Song> list = new ArrayList<Song>();
		Cursor cursor = resolver.query(FeedSongTable.URI,
				FeedSongTable.PROJECTION, "feed_id=?",
				new String[] { feed_id + "" }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					list.add(getSongByCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Returns the number of feed song rows removed.
	 */
	public int deleteAllFeedSongs() {
		return resolver.delete(FeedSongTable.URI, null, null);
	}

	/**
	 * Sorted by the sort_key that addFriendList and addFriend derive from the nick.
	 */
	public CursorLoader getFriendLoader(Context context) {
		return new CursorLoader(context, FriendTable.URI,
				FriendTable.PROJECTION, null, null, "sort_key ASC");
	}

	/**
	 * Clears the friend table first, even when the list is null or empty; in that case 0 is
	 * returned and no friends remain.
	 */
	public int addFriendList(ArrayList<Friend> friends) {
		deleteAllFriend();
		if (friends != null && friends.size() > 0) {
			ContentValues[] list = new ContentValues[friends.size()];
			for (int i = 0, size = friends.size(); i < size; i++) {
				Friend friend = friends.get(i);
				String sort_key = PinYin.getPinYin(friend.getNick());
				ContentValues values = new ContentValues();
				values.put("uid", friend.getUid());
				values.put("number", friend.getNumber());
				values.put("nick", friend.getNick());
				values.put("exp", friend.getExp());
				values.put("sort_key", sort_key);
				list[i] = values;
			}
			return resolver.bulkInsert(FriendTable.URI, list);
		}
		return 0;
	}

	/**
	 * Inserts without checking for an existing number or uid.
	 */
	public void addFriend(Friend f) {
		if (f != null) {
			String sort_key = PinYin.getPinYin(f.getNick());
			ContentValues values = new ContentValues();
			values.put("uid", f.getUid());
			values.put("number", f.getNumber());
			values.put("nick", f.getNick());
			values.put("exp", f.getExp());
			values.put("sort_key", sort_key);
			resolver.insert(FriendTable.URI, values);
		}
	}

	public Friend getFriendByCursor(Cursor cursor) {
		String uid = cursor.getString(cursor.getColumnIndex("uid"));
		String number = cursor.getString(cursor
				.getColumnIndex("number"));
		String nick = cursor.getString(cursor.getColumnIndex("nick"));
		int exp = cursor.getInt(cursor.getColumnIndex("exp"));
		return new Friend(uid, number, nick, exp);
	}

	/**
	 * Returns numbers in sort_key order, or an empty list.
	 */
	public ArrayList<String> getFriendNumberList() {
		ArrayList<String> numbers = new ArrayList<String>();
		Cursor cursor = resolver.query(FriendTable.URI,
				new String[] { "number" }, null, null,
				"sort_key ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					numbers.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return numbers;
	}

	/**
	 * The same string is matched against both number and uid, so either one removes the friend. An
	 * empty value returns 0.
	 */
	public int deleteFriend(String number) {
		if (!TextUtils.isEmpty(number)) {
			return resolver.delete(FriendTable.URI, "number=? OR uid=?",
					new String[] { number, number });
		}
		return 0;
	}

	public void deleteAllFriend() {
		resolver.delete(FriendTable.URI, null, null);
	}

	/**
	 * Counts rows matched by number or uid; any match means a friend.
	 */
	public boolean isNumberFriend(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		boolean isFriend = false;
		Cursor cursor = resolver.query(FriendTable.URI, null,
				"number=? OR uid=?", new String[] { number, number }, null);
		if (cursor != null) {
			isFriend = cursor.getCount() > 0;
			cursor.close();
		}
		return isFriend;
	}

	/**
	 * Returns the newest 20 texts by _id, using the limit carried in the sort string.
	 */
	public ArrayList<String> getSearchHistory() {
		ArrayList<String> histories = new ArrayList<String>();
		Cursor cursor = resolver.query(SearchHistoryTable.URI,
				SearchHistoryTable.PROJECTION, null, null,
				"_id desc" + " limit 20");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					histories.add(cursor.getString(cursor
							.getColumnIndex("text")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return histories;
	}

	/**
	 * Deleting the text before inserting moves a repeated search to the newest _id, so it is
	 * listed first and only once.
	 */
	public void addSearchHistory(String text) {
		if (!TextUtils.isEmpty(text)) {
			deleteSearchHistory(text);
			ContentValues values = new ContentValues();
			values.put("text", text);
			resolver.insert(SearchHistoryTable.URI, values);
		}
	}

	/**
	 * -1 marks an empty text and cannot be confused with a count of deleted rows.
	 */
	public int deleteSearchHistory(String text) {
		if (TextUtils.isEmpty(text)) {
			return -1;
		}
		return resolver.delete(SearchHistoryTable.URI,
				"text=?", new String[] { text });
	}

	public int deleteAllSearchHistory() {
		return resolver.delete(SearchHistoryTable.URI, null, null);
	}

	/**
	 * Returns an empty list for an empty url; otherwise the jok column of every row stored for
	 * that url.
	 */
	public ArrayList<String> getPetJokes(String url) {
		ArrayList<String> jokes = new ArrayList<String>();
		if (TextUtils.isEmpty(url)) {
			return jokes;
		}
		Cursor cursor = resolver.query(PetJokesTable.URI,
				PetJokesTable.PROJECTION, "url=?",
				new String[] { url }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					jokes.add(cursor.getString(cursor
							.getColumnIndex("jok")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return jokes;
	}

	/**
	 * Delete then insert keeps at most one note per number through this path. The note itself may
	 * be null.
	 */
	public void addContactNote(String number, String note) {
		if (!TextUtils.isEmpty(number)) {
			deleteContactNote(number);
			ContentValues values = new ContentValues();
			values.put("number", number);
			values.put("note", note);
			resolver.insert(ContactNoteTable.URI, values);
		}
	}

	/**
	 * Returns null for an empty number or when no row exists.
	 */
	public String getContactNote(String number) {
		String note = null;
		if (!TextUtils.isEmpty(number)) {
			Cursor cursor = resolver.query(ContactNoteTable.URI,
					new String[] { "note" },
					"number=?",
					new String[] { number }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					note = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return note;
	}

	public void deleteContactNote(String number) {
		if (!TextUtils.isEmpty(number)) {
			resolver.delete(ContactNoteTable.URI,
					"number=?", new String[] { number });
		}
	}

	/**
	 * Returns false and keeps the existing cover when one is already stored for this song's
	 * music_id.
	 */
	public boolean addLocalMusicCover(String musicId, String localCover) {
		// The lookup goes through getLocalMusicCover, which returns null for an empty musicId, so
		// the insert still runs in that case.
		String path = getLocalMusicCover(musicId);
		if (!TextUtils.isEmpty(path)) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("music_id", musicId);
		values.put("cover", localCover);
		resolver.insert(LocalMusicCoverTable.URI, values);
		return true;
	}

	public String getLocalMusicCover(String musicId) {
		String localCover = null;
		if (!TextUtils.isEmpty(musicId)) {
			Cursor cursor = resolver.query(LocalMusicCoverTable.URI,
					new String[] { "cover" },
					"music_id=?",
					new String[] { musicId }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					localCover = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return localCover;
	}

	/**
	 * Always returns a list, with rows mapped inline into Event objects.
	 */
	public ArrayList<Event> getAllEvent() {
		ArrayList<Event> events = new ArrayList<Event>();
		Cursor cursor = resolver.query(EventTable.URI,
				EventTable.PROJECTION, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int event_id = cursor.getInt(cursor
							.getColumnIndex("event_id"));
					String phone = cursor.getString(cursor
							.getColumnIndex("phone"));
					String p1 = cursor.getString(cursor
							.getColumnIndex("p1"));
					String p2 = cursor.getString(cursor
							.getColumnIndex("p2"));
					int times = cursor.getInt(cursor
							.getColumnIndex("times"));
					events.add(new Event(phone, event_id, p1, p2, times));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return events;
	}

	/**
	 * Counts events per phone, event id and optional p1 and p2. When no phone is stored, the key
	 * "0" is used. A stored count above 0 is incremented; otherwise a new row starts at 1.
	 * Example: a third identical event turns times 2 into 3.
	 */
	public void addEvent(int event_id, String p1, String p2) {
		String phone = SettingUtil.getPhone(mContext.getApplicationContext());
		if (TextUtils.isEmpty(phone)) {
			phone = "0";
		}

		int times = getEventTimes(event_id, p1, p2, phone);
		if (times > 0) {
			addEventTimes(event_id, p1, p2, phone, times + 1);
		} else {
			addNewEvent(event_id, p1, p2, phone);
		}
	}

	/**
	 * Returns -1 when no row matches. An empty p1 or p2 is left out of the filter, so it matches
	 * any stored value in that column.
	 */
	private int getEventTimes(int event_id, String p1, String p2, String phone) {
		int result = -1;
		String selection = "phone=? AND event_id=?";
		ArrayList<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add(phone);
		selectionArgs.add(event_id + "");
		if (!TextUtils.isEmpty(p1)) {
			selection += " AND p1=?";
			selectionArgs.add(p1);
		}
		if (!TextUtils.isEmpty(p2)) {
			selection += " AND p2=?";
			selectionArgs.add(p2);
		}
		int size = selectionArgs.size();
		String[] selectionArray = new String[size];
		for (int i = 0; i < size; i++) {
			selectionArray[i] = selectionArgs.get(i);
		}
		Cursor cursor = resolver.query(EventTable.URI,
				new String[] { "times" }, selection, selectionArray,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Builds the same where clause as getEventTimes, so the update reaches the row the count was
	 * read from. When p1 or p2 is empty, every row for that phone and event_id receives the new
	 * times.
	 */
	private void addEventTimes(int event_id, String p1, String p2,
			String phone, int times) {
		LogHelper.trace("addEventTimes "+event_id+","+times);
		String selection = "phone=? AND event_id=?";
		ArrayList<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add(phone);
		selectionArgs.add(event_id + "");
		if (!TextUtils.isEmpty(p1)) {
			selection += " AND p1=?";
			selectionArgs.add(p1);
		}
		if (!TextUtils.isEmpty(p2)) {
			selection += " AND p2=?";
			selectionArgs.add(p2);
		}
		int size = selectionArgs.size();
		String[] selectionArray = new String[size];
		for (int i = 0; i < size; i++) {
			selectionArray[i] = selectionArgs.get(i);
		}

		ContentValues values = new ContentValues();
		values.put("times", times);
		resolver.update(EventTable.URI, values, selection, selectionArray);
	}

	/**
	 * An empty p1 or p2 is not written, leaving those columns to the provider's default.
	 */
	private void addNewEvent(int event_id, String p1, String p2,
			String phone) {
		LogHelper.trace("addNewEvent "+event_id);
		ContentValues values = new ContentValues();
		values.put("event_id", event_id);
		values.put("phone", phone);
		values.put("times", 1);
		if (!TextUtils.isEmpty(p1)) {
			values.put("p1", p1);
		}
		if (!TextUtils.isEmpty(p2)) {
			values.put("p2", p2);
		}
		resolver.insert(EventTable.URI, values);
	}

	/**
	 * Deletes every stored event row.
	 */
	public void removeAllEvent() {
		resolver.delete(EventTable.URI, null, null);
	}

	/**
	 * Lists favourite artists, newest _id first.
	 */
	public CursorLoader getMyFavArtistLoader(Context context) {
		return new CursorLoader(context, FavArtistTable.URI,
				FavArtistTable.PROJECTION, null, null, "_id desc");
	}

	/**
	 * Always returns a list, newest _id first, each row mapped by getFavArtistByCursor.
	 */
	public ArrayList<FavArtist> getAllFavArtist() {
		ArrayList<FavArtist> artists = new ArrayList<FavArtist>();
		Cursor cursor = resolver.query(FavArtistTable.URI,
				FavArtistTable.PROJECTION, null, null, "_id desc");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					artists.add(getFavArtistByCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return artists;
	}

	/**
	 * artist_id is read as an int, and is_new equal to 1 becomes true.
	 */
	public FavArtist getFavArtistByCursor(Cursor cursor) {
		int artist_id = cursor.getInt(cursor
				.getColumnIndex("artist_id"));
		String name = cursor
				.getString(cursor.getColumnIndex("artist"));
		int isNew = cursor.getInt(cursor.getColumnIndex("is_new"));

		return new FavArtist(artist_id, name, isNew == 1 ? true : false);
	}

	/**
	 * Takes the id as a string for the where argument and returns false for an empty one.
	 */
	public boolean isMyFavArtist(String artist_id) {
		if (TextUtils.isEmpty(artist_id)) {
			return false;
		}
		boolean isFav = false;
		Cursor cursor = resolver.query(FavArtistTable.URI, null,
				"artist_id=?",
				new String[] { artist_id }, null);
		if (cursor != null) {
			isFav = cursor.moveToFirst();
			cursor.close();
		}
		return isFav;
	}

	/**
	 * True when any favourite artist has is_new set to 1.
	 */
	public boolean isMyFavArtistHasNew() {
		boolean hasNew = false;
		Cursor cursor = resolver.query(FavArtistTable.URI, null,
				"is_new=?", new String[] { "1" }, null);
		if (cursor != null) {
			hasNew = cursor.getCount() > 0;
			cursor.close();
		}
		return hasNew;
	}

	/**
	 * Full replace: deleteAllMyFavArtist, then addMyFavArtistList.
	 */
	public void updateMyFavArtistList(ArrayList<FavArtist> artists) {
		deleteAllMyFavArtist();
		addMyFavArtistList(artists);
	}

	/**
	 * Writes is_new as 1 or 0 and returns the bulkInsert count, or 0 for a null or empty list.
	 */
	public int addMyFavArtistList(ArrayList<FavArtist> artists) {
		if (artists != null && artists.size() > 0) {
			ContentValues[] list = new ContentValues[artists.size()];
			for (int i = 0, size = artists.size(); i < size; i++) {
				FavArtist m = artists.get(i);
				ContentValues values = new ContentValues();
				values.put("artist_id", m.getArtistId());
				values.put("artist", m.getArtistName());
				values.put("is_new", m.isNew() ? 1 : 0);
				list[i] = values;
			}
			return resolver.bulkInsert(FavArtistTable.URI, list);
		}
		return 0;
	}

	public Uri addMyFavArtist(FavArtist artist) {
		if (artist == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("artist_id", artist.getArtistId());
		values.put("artist", artist.getArtistName());
		values.put("is_new", artist.isNew() ? 1 : 0);
		return resolver.insert(FavArtistTable.URI, values);
	}

	/**
	 * Adding creates a FavArtist with the new flag off; removing converts the id to a string. Both
	 * go through get().
	 */
	public void updateMyFavArtistDB(int id, String name, boolean isFav) {

		if (isFav) {
			get().addMyFavArtist(new FavArtist(id, name, false));
		} else {
			get().deleteMyFavArtist(id + "");
		}
	}

	/**
	 * Reads the current is_new first. If a row holds the wanted value already, it returns false
	 * without writing; otherwise it writes and returns true. Example: stored 1 and isNew false
	 * writes 0 and returns true. An empty id returns false.
	 */
	public boolean updateMyFavArtistIsNew(String artist_id, boolean isNew) {
		if (!TextUtils.isEmpty(artist_id)) {
			boolean oldValue = false;
			// without a stored row the update still runs
			boolean needUpdate = true;
			Cursor cursor = resolver.query(FavArtistTable.URI,
					new String[] { "is_new" },
					"artist_id=?",
					new String[] { artist_id }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					oldValue = cursor.getInt(0) == 1;
					needUpdate = oldValue != isNew;
				}
				cursor.close();
			}
			if (needUpdate) {
				ContentValues values = new ContentValues();
				values.put("is_new", isNew ? 1 : 0);
				resolver.update(FavArtistTable.URI, values,
						"artist_id=?",
						new String[] { artist_id });
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty id deletes nothing.
	 */
	public void deleteMyFavArtist(String artist_id) {
		if (!TextUtils.isEmpty(artist_id)) {
			resolver.delete(FavArtistTable.URI,
					"artist_id=?",
					new String[] { artist_id });
		}
	}

	public void deleteAllMyFavArtist() {
		resolver.delete(FavArtistTable.URI, null, null);
	}

	/**
	 * A null list returns 0 and leaves the table alone. Any non-null list clears the table first,
	 * so an empty list empties it.
	 */
	public int addFirstPages(ArrayList<FirstPage> firstPages) {
		if (firstPages == null) {
			return 0;
		}
		deleteAllFirstPage();
		ContentValues[] list = new ContentValues[firstPages.size()];
		for (int i = 0, size = firstPages.size(); i < size; i++) {
			FirstPage page = firstPages.get(i);
			ContentValues values = new ContentValues();
			values.put("url", page.getUrl());
			values.put("start", page.getStart());
			values.put("end", page.getEnd());
			values.put("size", page.getSize());
			list[i] = values;
		}
		return resolver.bulkInsert(FirstPageTable.URI, list);
	}

	/**
	 * Picks the first row whose start and end window, in seconds, contains now. Overlapping
	 * windows are resolved by the provider's default order. Returns null when none matches.
	 */
	public FirstPage getShowFirstPage() {
		FirstPage page = null;
		int now = (int) (System.currentTimeMillis() / 1000);
		Cursor cursor = resolver.query(FirstPageTable.URI,
				FirstPageTable.PROJECTION, "start<=? AND end>=?",
				new String[] { now + "", now + "" }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				page = getFirstPageByCursor(cursor);
			}
			cursor.close();
		}
		return page;
	}

	/**
	 * Returns every first page, newest _id first.
	 */
	public ArrayList<FirstPage> getAllFirstPages() {
		ArrayList<FirstPage> firstPages = new ArrayList<FirstPage>();
		Cursor cursor = resolver.query(FirstPageTable.URI,
				FirstPageTable.PROJECTION, null, null, "_id desc");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					firstPages.add(getFirstPageByCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return firstPages;
	}

	/**
	 * start and end are seconds, compared against now in getShowFirstPage.
	 */
	public FirstPage getFirstPageByCursor(Cursor cursor) {
		String url = cursor.getString(cursor
				.getColumnIndex("url"));
		int start = cursor.getInt(cursor
				.getColumnIndex("start"));
		int end = cursor.getInt(cursor.getColumnIndex("end"));
		int size = cursor.getInt(cursor.getColumnIndex("size"));
		return new FirstPage(url, start, end, size);
	}

	public void deleteAllFirstPage() {
		resolver.delete(FirstPageTable.URI, null, null);
	}
	/**
	 * Full replace of both favourite crossover tables through deleteAllMyFavCrossover.
	 */
	public void updateMyFavCrossoverList(ArrayList<Crossover> crossovers){
		deleteAllMyFavCrossover();
		addMyFavCrossoverList(crossovers);
	}

	/**
	 * Does two bulk inserts: one row per crossover into MyFavCOTable, then all of their users
	 * flattened into MyFavCOZanTable. The version and video columns are not written here, unlike
	 * addMyFavCrossover. Returns the count for the crossover table only.
	 */
	public int addMyFavCrossoverList(ArrayList<Crossover> crossovers) {
		if (crossovers != null && crossovers.size() > 0) {
			ContentValues[] list = new ContentValues[crossovers.size()];
			ArrayList<CrossoverUser> coUsers = new ArrayList<CrossoverUser>();
			int coUsersCount = 0;
			for (int i = 0, size = crossovers.size(); i < size; i++) {
				Crossover co = crossovers.get(i);
				ContentValues values = new ContentValues();
				values.put("uid", co.getUid());
				values.put("create_time", co.getCreate_time());
				values.put("nick", co.getNick());
				values.put("cover", co.getCover());
				values.put("pos_id", co.getPos_id());
				values.put("dec_id", co.getDec_id());
				values.put("title", co.getTitle());
				values.put("deleted", co.getDelete());
				values.put("zan_count", co.getZanCount());
				list[i] = values;

				ArrayList<CrossoverUser> users = co.getUsers();
				if (users != null && users.size() > 0) {
					coUsers.addAll(users);
					coUsersCount += users.size();
				}
			}

			int addCount = 0;
			addCount = resolver.bulkInsert(MyFavCOTable.URI, list);
			if (coUsersCount > 0) {
				// coUsersCount grows by each users.size() added to coUsers, so the new array fits
				// coUsers exactly.
				list = new ContentValues[coUsersCount];
				for (int i = 0, size = coUsers.size(); i < size; i++) {
					CrossoverUser coUser = coUsers.get(i);
					ContentValues values = new ContentValues();
					values.put("crossover_uid", coUser.getCo_uid());
					values.put("create_time",
							coUser.getCreate_time());
					values.put("uid", coUser.getUid());
					values.put("nick", coUser.getNick());
					list[i] = values;
				}
				resolver.bulkInsert(MyFavCOZanTable.URI, list);
			}
			return addCount;
		}
		return 0;
	}

	/**
	 * User rows are inserted before the crossover row, and the result is the crossover row's URI,
	 * or null for a null crossover.
	 */
	public Uri addMyFavCrossover(Crossover co) {
		if (co == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("uid", co.getUid());
		values.put("create_time", co.getCreate_time());
		values.put("nick", co.getNick());
		values.put("cover", co.getCover());
		values.put("pos_id", co.getPos_id());
		values.put("dec_id", co.getDec_id());
		values.put("title", co.getTitle());
		values.put("deleted", co.getDelete());
		values.put("zan_count", co.getZanCount());
		values.put("version", co.getCross_version());
		values.put("video", co.getVideo());
		ArrayList<CrossoverUser> users = co.getUsers();
		if (users != null && users.size() > 0) {
			ContentValues[] list = new ContentValues[users.size()];
			for (int i = 0, size = users.size(); i < size; i++) {
				CrossoverUser coUser = users.get(i);
				ContentValues coUserValue = new ContentValues();
				coUserValue.put("crossover_uid",
						coUser.getCo_uid());
				coUserValue.put("create_time",
						coUser.getCreate_time());
				coUserValue.put("uid", coUser.getUid());
				coUserValue.put("nick", coUser.getNick());
				list[i] = coUserValue;
			}
			resolver.bulkInsert(MyFavCOZanTable.URI, list);
		}
		return resolver.insert(MyFavCOTable.URI, values);
	}

	/**
	 * Writes zan_count as oldZanCount + 1 instead of reading the stored count, so the caller's
	 * value decides the result. It then records the user in MyFavCOZanTable. Example: oldZanCount
	 * 4 writes 5.
	 */
	public void addZanToMyFavCrossover(String coUid, int coCreateTime,
			String uid, String nick, int oldZanCount) {
		ContentValues zanCountValue = new ContentValues();
		zanCountValue.put("zan_count", oldZanCount + 1);
		resolver.update(MyFavCOTable.URI, zanCountValue,
				"uid=? AND create_time=?",
				new String[] { coUid, String.valueOf(coCreateTime) });
		ContentValues zanUserValues = new ContentValues();
		zanUserValues.put("crossover_uid", coUid);
		zanUserValues.put("create_time", coCreateTime);
		zanUserValues.put("uid", uid);
		zanUserValues.put("nick", nick);
		resolver.insert(MyFavCOZanTable.URI, zanUserValues);
	}

	/**
	 * Mirrors addZanToMyFavCrossover: writes oldZanCount - 1 and removes the user's row matched by
	 * crossover uid, create_time and user uid.
	 */
	public void deleteZanFromMyFavCrossover(String coUid, int coCreateTime,
			String uid, int oldZanCount) {
		ContentValues zanCountValue = new ContentValues();
		zanCountValue.put("zan_count", oldZanCount - 1);
		resolver.update(MyFavCOTable.URI, zanCountValue,
				"uid=? AND create_time=?",
				new String[] { coUid, String.valueOf(coCreateTime) });
		resolver.delete(MyFavCOZanTable.URI,
				"crossover_uid=? AND create_time=? AND uid=?", new String[] { coUid,
				String.valueOf(coCreateTime), uid });
	}

	/**
	 * Goes through get(). The crossover must be non-null, because both branches use it.
	 */
	public void updateMyFavCrossoverDB(Crossover crossover, boolean isFav) {

		if (isFav) {
			get().addMyFavCrossover(crossover);
		} else {
			get().deleteMyFavCrossover(crossover.getUid(),
					crossover.getCreate_time());
		}
	}

	/**
	 * A favourite crossover is keyed by uid and create_time, and its user rows are deleted with
	 * the same key. An empty uid deletes nothing.
	 */
	public void deleteMyFavCrossover(String uid, int create_time) {
		if (!TextUtils.isEmpty(uid)) {
			resolver.delete(MyFavCOTable.URI, "uid=? AND create_time=?",
					new String[] { uid, String.valueOf(create_time) });
			resolver.delete(MyFavCOZanTable.URI,
					"crossover_uid=? AND create_time=?",
					new String[] { uid, String.valueOf(create_time) });
		}
	}

	/**
	 * Returns false for an empty uid without a query.
	 */
	public boolean isMyFavCrossover(String uid, int create_time) {
		if (!TextUtils.isEmpty(uid)) {
			boolean isMyFav = false;
			Cursor cursor = resolver.query(MyFavCOTable.URI,
					new String[] { "_id" }, "uid=? AND create_time=?",
					new String[] { uid, String.valueOf(create_time) }, null);
			if (cursor != null) {
				isMyFav = cursor.moveToFirst();
				cursor.close();
			}
			return isMyFav;
		}
		return false;
	}

	public CursorLoader getMyFavCrossoverLoader(Context context) {

		return new CursorLoader(context, MyFavCOTable.URI,
				MyFavCOTable.PROJECTION, null, null, "_id desc");
	}

	/**
	 * Each call also runs a separate query to load the crossover's users. The fixed arguments
	 * true, -1, -1 fill the places where getCacheCOList passes false, local_id and -1. Returns
	 * null for a null or closed cursor.
	 */
	public Crossover getCrossoverByCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			String uid = cursor.getString(cursor
					.getColumnIndex("uid"));
			int create_time = cursor.getInt(cursor
					.getColumnIndex("create_time"));
			String nick = cursor.getString(cursor
					.getColumnIndex("nick"));
			int pos_id = cursor.getInt(cursor
					.getColumnIndex("pos_id"));
			int dec_id = cursor.getInt(cursor
					.getColumnIndex("dec_id"));
			String cover = cursor.getString(cursor
					.getColumnIndex("cover"));

			String title = cursor.getString(cursor
					.getColumnIndex("title"));
			int delete = cursor.getInt(cursor
					.getColumnIndex("deleted"));
			int zan_count = cursor.getInt(cursor
					.getColumnIndex("zan_count"));
			int version = cursor.getInt(cursor
					.getColumnIndex("version"));
			String video = cursor.getString(cursor
					.getColumnIndex("video"));
			return new Crossover(uid, create_time, nick, pos_id, dec_id, cover,
					title, delete, true, -1, -1,version,video,zan_count, getCrossoverUsers(uid,
							create_time));
		}
		return null;
	}
	
	/**
	 * Marks the row with deleted=1 but keeps it in the table.
	 */
	public void updateMyFavCODeleted(Crossover co){
		if(co!=null){
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			resolver.update(MyFavCOTable.URI, values, "uid=? AND create_time=?", new String[]{co.getUid(),String.valueOf(co.getCreate_time())});
		}
	}

	/**
	 * Returns the user rows for one crossover, newest first, or an empty list.
	 */
	public ArrayList<CrossoverUser> getCrossoverUsers(String crossoverUid,
			int crossoverCreateTime) {
		ArrayList<CrossoverUser> users = new ArrayList<CrossoverUser>();
		String selection = "crossover_uid=? AND create_time=?";
		Cursor cursor = resolver.query(MyFavCOZanTable.URI,
				MyFavCOZanTable.PROJECTION, selection, new String[] {
						crossoverUid, String.valueOf(crossoverCreateTime) },
				"_id desc");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					users.add(getCrossoverUserByCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return users;
	}

	/**
	 * Returns null for a null or closed cursor.
	 */
	public CrossoverUser getCrossoverUserByCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			String uid = cursor.getString(cursor
					.getColumnIndex("crossover_uid"));
			int create_time = cursor.getInt(cursor
					.getColumnIndex("create_time"));
			String from_uid = cursor.getString(cursor
					.getColumnIndex("uid"));
			String nick = cursor.getString(cursor
					.getColumnIndex("nick"));
			return new CrossoverUser(uid, create_time, from_uid, nick);
		}
		return null;
	}

	/**
	 * Clears both the crossover and the user table.
	 */
	public void deleteAllMyFavCrossover() {
		resolver.delete(MyFavCOTable.URI, null, null);
		resolver.delete(MyFavCOZanTable.URI, null, null);
	}
	
	/**
	 * Full replace of the table through delete-all then bulk insert.
	 */
	public void updateMyZanCrossovers(ArrayList<MyZanCrossover> coList){
		deleteAllMyZanCrossovers();
		addMyZanCrossovers(coList);
	}

	public void deleteAllMyZanCrossovers() {
		resolver.delete(MyZanCOTable.URI, null, null);
	}

	/**
	 * Stores only uid and create_time per entry; returns 0 for a null or empty list.
	 */
	public int addMyZanCrossovers(ArrayList<MyZanCrossover> coList) {
		if (coList != null && coList.size() > 0) {
			ContentValues[] list = new ContentValues[coList.size()];
			for (int i = 0, size = coList.size(); i < size; i++) {
				MyZanCrossover co = coList.get(i);
				ContentValues values = new ContentValues();
				values.put("uid", co.getUid());
				values.put("create_time", co.getCreateTime());
				list[i] = values;
			}
			return resolver.bulkInsert(MyZanCOTable.URI, list);
		}
		return 0;
	}

	/**
	 * Returns false for an empty uid without a query.
	 */
	public boolean isMyZanCrossover(String uid, int createTime) {
		if (!TextUtils.isEmpty(uid)) {
			boolean isMyZan = false;
			Cursor cursor = resolver.query(MyZanCOTable.URI,
					new String[] { "_id" }, "uid=? AND create_time=?",
					new String[] { uid, String.valueOf(createTime) }, null);
			if (cursor != null) {
				isMyZan = cursor.moveToFirst();
				cursor.close();
			}
			return isMyZan;
		}
		return false;
	}

	/**
	 * Inserts without checking whether the pair is already present.
	 */
	public Uri addZanCrossover(String uid, int createTime) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("create_time", createTime);
		return resolver.insert(MyZanCOTable.URI, values);
	}

	public int deleteZanCrossover(String uid, int createTime) {
		return resolver.delete(MyZanCOTable.URI, "uid=? AND create_time=?",
				new String[] { uid, String.valueOf(createTime) });
	}
	
	/**
	 * A non-negative id deletes that cache row and its content rows; a negative id deletes every
	 * cache row and every content row.
	 */
	public void deleteCrossoverCache(int cacheId){
		if(cacheId >= 0){
			resolver.delete(CrossoverCacheTable.URI, "_id=?", new String[]{String.valueOf(cacheId)});
			resolver.delete(CrossoverContentTable.URI, "cache_id=?", new String[]{String.valueOf(cacheId)});
		}else {
			resolver.delete(CrossoverCacheTable.URI, null, null);
			resolver.delete(CrossoverContentTable.URI, null, null);
		}
		
	}

	
	/**
	 * Inserts a cache row first, with song fields when music is given and otherwise only the time.
	 * It then inserts content rows linked to it by cache_id. Returns the new cache id cast to int.
	 * Null or empty contents return 0 and write nothing.
	 */
	public int saveCrossoverCache(Song music, ArrayList<CrossoverContent> contents) {
		if (contents != null && contents.size() > 0) {
			long id = 0;
			long time = System.currentTimeMillis()/1000;
			if (music != null) {
				ContentValues values = new ContentValues();
				values.put("music_id", music.getMusic_id());
				values.put("music_name", music.getMusic_name());
				values.put("music_singer", music.getSinger());
				values.put("music_cover", music.getCover());
				values.put("time", time);
				Uri uri = resolver.insert(CrossoverCacheTable.URI, values);
				id = ContentUris.parseId(uri);
			} else {
				ContentValues values = new ContentValues();
				values.put("time", time);
				Uri uri = resolver.insert(CrossoverCacheTable.URI, values);
				id = ContentUris.parseId(uri);
			}

			ContentValues[] list = new ContentValues[contents.size()];
			for (int i = 0, size = contents.size(); i < size; i++) {
				CrossoverContent co = contents.get(i);
				ContentValues values = new ContentValues();
				values.put("cache_id", id);
				values.put("url", co.getUrl());
				values.put("file_path", co.getFilePath());
				values.put("text", co.getText());
				list[i] = values;
			}
			resolver.bulkInsert(CrossoverContentTable.URI, list);
			return (int) id;
		}
		return 0;
	}

	/**
	 * Returns null for a null or closed cursor.
	 */
	public CrossoverContent getCrossoverContentByCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			int cacheId = cursor.getInt(cursor
					.getColumnIndex("cache_id"));
			String url = cursor.getString(cursor
					.getColumnIndex("url"));
			String filePath = cursor.getString(cursor
					.getColumnIndex("file_path"));
			String text = cursor.getString(cursor
					.getColumnIndex("text"));
			return new CrossoverContent(cacheId, url, filePath, text);
		}
		return null;
	}

	/**
	 * Loads the cache row and then its content rows, in default order. Returns null when the cache
	 * id is not stored.
	 */
	public CrossoverEdit queryCrossoverCache(int cacheId) {
		CrossoverEdit edit = null;
		Cursor cursor = resolver.query(CrossoverCacheTable.URI,
				CrossoverCacheTable.PROJECTION,
				"_id=?",
				new String[] { String.valueOf(cacheId) }, "time desc");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ArrayList<CrossoverContent> contents = new ArrayList<CrossoverContent>();
				String music_id = cursor
						.getString(cursor
								.getColumnIndex("music_id"));
				String music_name = cursor
						.getString(cursor
								.getColumnIndex("music_name"));
				String singer_name = cursor.getString(cursor
						.getColumnIndex("music_singer"));
				String cover = cursor.getString(cursor
						.getColumnIndex("music_cover"));
				int time= cursor.getInt(cursor
						.getColumnIndex("time"));
				Cursor contentCursor = resolver.query(
						CrossoverContentTable.URI,
						CrossoverContentTable.PROJECTION,
						"cache_id=?",
						new String[] { String.valueOf(cacheId) }, null);
				if (contentCursor != null) {
					if (contentCursor.moveToFirst()) {
						do {
							contents.add(getCrossoverContentByCursor(contentCursor));
						} while (contentCursor.moveToNext());
					}
					contentCursor.close();
				}
				edit = new CrossoverEdit(cacheId, music_id, music_name, singer_name,
						cover,time, contents);
			}
			cursor.close();
		}
		return edit;
	}
	/**
	 * Sets the uploaded url on the content row of this cache that holds the file.
	 */
	public void updateCOContentUrl(int cache_id,String file_path,String cache_url){
		// Matches on both cache_id and file_path, so only that file's row receives the url.
		ContentValues values = new ContentValues();
		values.put("url",cache_url);
		resolver.update(CrossoverContentTable.URI,values,"cache_id=? AND file_path=?",new String[]{
				String.valueOf(cache_id), file_path});
	}
	
	/**
	 * Builds one preview Crossover per cache entry that has at least one content row, newest cache
	 * first; entries without content rows are skipped. The current user's uid, name and phone come
	 * from SettingUtil. The first decoration pair of that phone sets pos_id and dec_id, which
	 * default to 0.
	 */
	public ArrayList<Crossover> getCacheCOList(Context context) {
		ArrayList<Crossover> list = new ArrayList<Crossover>();
		Cursor cursor = resolver.query(CrossoverCacheTable.URI,
				CrossoverCacheTable.PROJECTION, null, null,
				"_id desc");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				Context appContext = context.getApplicationContext();
				String uid = SettingUtil.getUid(appContext);
				String nick = SettingUtil.getPetName(appContext);
				String number = SettingUtil.getPhone(appContext);
				Integer[][] dec = getPetDec(number);
				int pos_id = 0;
				int dec_id = 0;
				if (dec != null && dec.length > 0) {
					pos_id = dec[0][0];
					dec_id = dec[0][1];
				}
				do {
					int local_id = cursor.getInt(cursor.getColumnIndex("_id"));
					int time = cursor.getInt(cursor.getColumnIndex("time"));
					Cursor contentCursor = resolver.query(CrossoverContentTable.URI,
							CrossoverContentTable.PROJECTION,
							"cache_id=?",
							new String[] { String.valueOf(local_id) },
							"_id");
					if (contentCursor != null) {
						if (contentCursor.moveToFirst()) {
							// The first content row by _id supplies the image, its url or else its
							// file path, and the title.
							String img = null;
							String title=null;
							CrossoverContent content = getCrossoverContentByCursor(contentCursor);
							if (content != null) {
								img = content.getUrl();
								if (TextUtils.isEmpty(img)) {
									img = content.getFilePath();
								}
								title=content.getText();
							}
							Crossover co = new Crossover(uid, time, nick, pos_id,
									dec_id, img, title, 0, false, local_id, -1,0,null,0,new ArrayList<CrossoverUser>());
							list.add(co);
						}
						contentCursor.close();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}
	/**
	 * Returns every scan directory, newest first.
	 */
	public ArrayList<MusicScanDir> getMusicScanFilterDir(){
		ArrayList<MusicScanDir> musicScanDirs = new ArrayList<MusicScanDir>();
		Cursor cursor = resolver.query(MusicScanFilterTable.URI, MusicScanFilterTable.PROJECTION, null, null, "_id desc");
		if(cursor != null){
			if(cursor.moveToFirst()){
				do {
					String dirName = cursor.getString(cursor.getColumnIndex("dir_name"));
					String dirPath = cursor.getString(cursor.getColumnIndex("dir_path"));
					int musicCount = cursor.getInt(cursor.getColumnIndex("music_count"));
					int ifFilter = cursor.getInt(cursor.getColumnIndex("if_filter"));
					musicScanDirs.add(new MusicScanDir(dirName, dirPath, musicCount, ifFilter));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return musicScanDirs;
	}
	
	/**
	 * Appends rows without clearing; deleteAllFilterDir is the clearing call.
	 */
	public int saveMusicScanFilterDir(ArrayList<MusicScanDir> musicScanDirs){
		if (musicScanDirs != null && musicScanDirs.size() > 0) {
			ContentValues[] list = new ContentValues[musicScanDirs.size()];
			for (int i = 0, size = musicScanDirs.size(); i < size; i++) {
				MusicScanDir responses = musicScanDirs.get(i);
				ContentValues values = new ContentValues();
				values.put("dir_name", responses.getDir_name());
				values.put("dir_path", responses.getDir_path());
				values.put("music_count", responses.getMusic_count());
				// Whatever is_filter returns is stored; getAllFilteredDirs later selects rows
				// where the column equals 1.
				values.put("if_filter", responses.is_filter());
				list[i] = values;
			}
			return resolver.bulkInsert(MusicScanFilterTable.URI,list);
		}
		return 0;
	}
	
	
	/**
	 * Returns only directories with if_filter=1, newest first.
	 */
	public ArrayList<MusicScanDir> getAllFilteredDirs(){
		ArrayList<MusicScanDir> musicScanDirs = new ArrayList<MusicScanDir>();
		Cursor cursor = resolver.query(MusicScanFilterTable.URI, MusicScanFilterTable.PROJECTION, "if_filter=1", null, "_id desc");
		if(cursor != null){
			if(cursor.moveToFirst()){
				do {
					String dirName = cursor.getString(cursor.getColumnIndex("dir_name"));
					String dirPath = cursor.getString(cursor.getColumnIndex("dir_path"));
					int musicCount = cursor.getInt(cursor.getColumnIndex("music_count"));
					int ifFilter = cursor.getInt(cursor.getColumnIndex("if_filter"));
					musicScanDirs.add(new MusicScanDir(dirName, dirPath, musicCount, ifFilter));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return musicScanDirs;
	}
	
	
	public void deleteAllFilterDir(){
		resolver.delete(MusicScanFilterTable.URI, null, null);
	}
	
	/**
	 * Queries first and runs the update only when the cursor is non-null. The update still runs
	 * when no row has the path, and then changes nothing.
	 */
	public void updateScanFilterState(String path,boolean isFilter){
		Cursor cursor = resolver.query(MusicScanFilterTable.URI, MusicScanFilterTable.PROJECTION, "dir_path=?",
				new String[]{path}, null);
		ContentValues values = new ContentValues();
		values.put("if_filter", isFilter ? 1 : 0);
		if(cursor != null){
			cursor.moveToFirst();
			resolver.update(MusicScanFilterTable.URI, values, "dir_path=?", new String[]{path});
			cursor.close();
		}
	}
	
	/**
	 * Each title and artist also gets a PinYin.getPinYin column, which getPhoneSongLoader and
	 * getPhoneSingerLoader sort by.
	 */
	public int saveLocalSong(ArrayList<LocalSong> localSongs){
		if (localSongs != null && localSongs.size() > 0) {
			ContentValues[] list = new ContentValues[localSongs.size()];
			for (int i = 0, size = localSongs.size(); i < size; i++) {
				LocalSong responses = localSongs.get(i);
				ContentValues values = new ContentValues();
				values.put("title", responses.getTitle());
				values.put("title_pinyin", PinYin.getPinYin(responses.getTitle()));
				values.put("artist", responses.getArtist());
				values.put("artist_pinyin", PinYin.getPinYin(responses.getArtist()));
				values.put("path", responses.getPath());
				values.put("duration", responses.getDuration());
				list[i] = values;
			}
			return resolver.bulkInsert(LocalSongTable.URI,list);
		}
		return 0;
	}
	
	/**
	 * Deletes every row in the app's local song table.
	 */
	public void deleteAllLocalSong(){
		resolver.delete(LocalSongTable.URI, null, null);
	}

	/**
	 * 保存一条视频缓存
	 *
	 * @return 返回保存视频的id
	 */

	public int saveCrossoverVideoCache(CrossoverVideo video) {
		// Stays -1 when video is null, and that is what gets returned.
		long id = -1;
		long time = System.currentTimeMillis() / 1000;
		//视频
		if (video != null) {
			ContentValues values = new ContentValues();
			values.put("video_path", video.getVideoPath());
			values.put("thumb_path", video.getThumbPath());
			values.put("video_url", video.getVideoUrl());
			values.put("thumb_url", video.getThumbUrl());
			values.put("title", video.getTitle());
			values.put("time", time);
			Uri uri = resolver.insert(CrossoverVideoCacheTable.URI, values);
			id = ContentUris.parseId(uri);
		}
		return (int) id;
	}


	/**
	 * 删除一条视频缓存
	 */
	public void deleteCrossoverVideoCache(int cacheId) {
		// A negative id deletes nothing.
		if (cacheId >= 0) {
			resolver.delete(CrossoverVideoCacheTable.URI, "_id=?", new String[]{String.valueOf(cacheId)});
		}
	}


	/**
	 * 更新一条视频缓存
	 */

	public void updateCrossoverVideoCache(int id,CrossoverVideo video) {
		// Only non-empty fields are written, so a partial update keeps the stored values of the
		// others. time is always refreshed. A negative id or null video does nothing.
		if (id >= 0&&video!=null) {
			ContentValues values = new ContentValues();
			if(!TextUtils.isEmpty(video.getVideoPath())){
			values.put("video_path", video.getVideoPath());
			}
			if(!TextUtils.isEmpty(video.getThumbPath())){
			values.put("thumb_path", video.getThumbPath());
			}
			if(!TextUtils.isEmpty(video.getVideoUrl())){
			values.put("video_url", video.getVideoUrl());
			}
			if(!TextUtils.isEmpty(video.getThumbUrl())){
			values.put("thumb_url", video.getThumbUrl());
			}
			if(!TextUtils.isEmpty(video.getTitle())){
			values.put("title", video.getTitle());
			}
			long time = System.currentTimeMillis() / 1000;
			values.put("time", time);
			resolver.update(CrossoverVideoCacheTable.URI, values, "_id=?", new String[]{String.valueOf(id)});
		}
	}

	/**
	 * 获取本地视频缓存数据
	 */

	public List<Crossover> queryCrossoverVideoCache() {
		// Works in two passes. First it reads rows into CrossoverVideo objects, newest time first;
		// then it converts each one to a Crossover. Exceptions during the query or reading are
		// swallowed, keeping the rows read before them, and the cursor is closed in finally.
		List<CrossoverVideo> crossoverList = new ArrayList<CrossoverVideo>();
		Cursor c = null;
		crossoverList.clear();
		try {
			c = resolver.query(CrossoverVideoCacheTable.URI, CrossoverVideoCacheTable.PROJECTION, null, null, "time desc");
			if (c != null) {
				while (c.moveToNext()) {
					CrossoverVideo crossover = new CrossoverVideo();
					crossover.setId(c.getInt(c.getColumnIndex("_id")));
					crossover.setVideoPath(c.getString(c
							.getColumnIndex("video_path")));
					crossover.setThumbPath(c.getString(c
							.getColumnIndex("thumb_path")));
					crossover.setVideoUrl(c.getString(c
							.getColumnIndex("video_url")));
					crossover.setThumbUrl(c.getString(c
							.getColumnIndex("thumb_url")));
					crossover.setTitle(c.getString(c
							.getColumnIndex("title")));
					crossover.setTime(c.getInt(c
							.getColumnIndex("time")));
					crossoverList.add(crossover);
				}
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		ArrayList<Crossover> cos = new ArrayList<Crossover>();
		cos.clear();
		for (int i = 0; i < crossoverList.size(); i++) {
			// Each video becomes a Crossover with no uid or nick, pos_id and dec_id -1, and the
			// thumb path as cover. The local id goes where getCacheCOList passes local_id,
			// followed by version 1 and the video path.
			cos.add(new Crossover(null, crossoverList.get(i).getTime(), null, -1, -1, crossoverList.get(i)
					.getThumbPath(),crossoverList.get(i).getTitle(), 0, false, crossoverList.get(i).getId(), -1,1,crossoverList.get(i)
					.getVideoPath(),0,new ArrayList<CrossoverUser>()));
		}
		return cos;
	}
}
