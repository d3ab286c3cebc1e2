/*
 * Persists the current playback list in the table playbacklist through the MusicDB helper, with
 * one instance per process from getInstance. saveTracks replaces the list by clearing the table
 * and inserting each track with fields taken from a MusicInfo map. getTracks rebuilds MusicTrack
 * objects from the stored rows in the table's own column order. deleteTrack removes entries by
 * track id, and the schema methods drop and rebuild the table.
 */
package com.norvino.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvino.info.MusicInfo;
import com.norvino.service.MusicTrack;
import com.norvino.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalMusicProvider {

	private MusicDB dbHelper = null;
	private static LocalMusicProvider instance = null;

	/**
	 * 构造器
	 *
	 * @param context
	 */
	public LocalMusicProvider(Context context) {
		dbHelper = MusicDB.getInstance(context);
	}
	
	public static final synchronized LocalMusicProvider getInstance(Context context)
	{
		if (instance == null)
			instance = new LocalMusicProvider(context.getApplicationContext());
		return instance;
	}

	/**
	 * The table declares no key, so every row carrying this track id is removed, including
	 * duplicates.
	 */
	public synchronized void deleteTrack(long trackId) {
		// 删除数据
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		sd.beginTransaction();
		try {
			sd.delete(PlaybackListColumns.TABLE_NAME, PlaybackListColumns.COLUMN_TRACK_ID + " = " + trackId, null);
			sd.setTransactionSuccessful();
		} finally {
			sd.endTransaction();
		}

	}

	/**
	 * Any exception from the delete is swallowed, so callers cannot tell whether the list was
	 * cleared.
	 */
	public synchronized void clearTracks() {
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		try {
			sd.delete(PlaybackListColumns.TABLE_NAME, null, null);
			sd.setTransactionSuccessful();
		} catch (Exception ex) {
			// 如果删除失败 不处理
		}

	}

	public ArrayList<MusicTrack> getTracks() {
		ArrayList<MusicTrack> tracks = new ArrayList<MusicTrack>();
		Cursor cr = null;
		try {
			SQLiteDatabase sd = dbHelper.getWritableDatabase();
			// 查询数据
			cr = sd.query(PlaybackListColumns.TABLE_NAME, null, null, null, null, null, null);
			if (cr != null && cr.moveToFirst()) {
				// The list is sized once from the row count, so it does not grow while rows are
				// added.
				tracks.ensureCapacity(cr.getCount());
				do {
					// A null projection returns the columns in createTable's order, so index 0 is
					// trackid and index 11 is coin. The MusicTrack constructor arguments depend on
					// that order.
					MusicTrack trackinfo = new MusicTrack(cr.getLong(0), cr.getInt(1), cr.getString(2), cr.getInt(3), cr.getString(4), cr.getString(5), cr.getString(6),
							cr.getString(7), cr.getInt(8), cr.getString(9), cr.getString(10), cr.getInt(11));
					tracks.add(trackinfo);
				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		return tracks;
	}

	public void createTable(SQLiteDatabase db) {
		// The column order here sets the indices that getTracks reads, so adding or moving a
		// column shifts them. No primary key is declared.
		String builder = "CREATE TABLE IF NOT EXISTS " + PlaybackListColumns.TABLE_NAME + " (" + PlaybackListColumns.COLUMN_TRACK_ID + " LONG," + PlaybackListColumns.COLUMN_SOURCE_POSITION
				+ " INT," + PlaybackListColumns.COLUMN_MUSIC_NAME + " TEXT," + PlaybackListColumns.COLUMN_ALBUM_ID + " INT," + PlaybackListColumns.COLUMN_LRC + " TEXT,"
				+ PlaybackListColumns.COLUMN_PIC + " TEXT," + PlaybackListColumns.COLUMN_DATA + " TEXT," + PlaybackListColumns.COLUMN_DURATION_STRING + " TEXT,"
				+ PlaybackListColumns.COLUMN_PLAY_COUNT + " INT," + PlaybackListColumns.COLUMN_ALBUM_NAME + " TEXT," + PlaybackListColumns.COLUMN_CATE_NAME + " TEXT,"
				+ PlaybackListColumns.COLUMN_COIN + " INT" + ");";

		db.execSQL(builder);
	}

	/**
	 * The version numbers are ignored. Any change empties the saved playback list.
	 */
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS " + PlaybackListColumns.TABLE_NAME;
		db.execSQL(sql);
		createTable(db);
	}

	public void downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS " + PlaybackListColumns.TABLE_NAME;
		db.execSQL(sql);
		createTable(db);
	}


	public class PlaybackListColumns {
		public static final String TABLE_NAME = "playbacklist";

		public final static String COLUMN_TRACK_ID = "trackid";

		public final static String COLUMN_SOURCE_POSITION = "sourceposition";

		public final static String COLUMN_MUSIC_NAME = "musicname";
		public final static String COLUMN_ALBUM_ID = "albumid";

		public final static String COLUMN_ALBUM_NAME = "albumname";
		public final static String COLUMN_LRC = "lrc";
		public final static String COLUMN_PIC = "pic";
		public final static String COLUMN_DATA = "data";
		public final static String COLUMN_DURATION_STRING = "durationString";
		public final static String COLUMN_PLAY_COUNT = "playcount";

		public final static String COLUMN_CATE_NAME = "catename";
		public final static String COLUMN_COIN = "coin";
	}





	/**
	 * Replaces the whole playback list. A null or empty tracks or tMusics returns early and leaves
	 * the existing rows as they are. Every track's id must be a key in tMusics; a missing one
	 * throws, and batches already saved stay saved.
	 */
	public synchronized void saveTracks(ArrayList<MusicTrack> tracks, HashMap<Long, MusicInfo> tMusics) {
		if (tracks == null || tracks.size() <= 0 || tMusics == null || tMusics.size() <= 0)
			return;
		// Inserts are committed twenty per transaction. For example, 45 tracks commit as batches
		// of 20, 20 and 5. The clearing delete commits on its own first, so a failure in a later
		// batch leaves the list empty or partly filled.
		final int NUM_PER_TRANSACTION = 20;
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		sd.beginTransaction();
		try {
			sd.delete(PlaybackListColumns.TABLE_NAME, null, null);
			sd.setTransactionSuccessful();
		} finally {
			sd.endTransaction();
		}
		ContentValues values = null;
		int count = tracks.size();
		int number = 0;
		int id = 0;
		MusicTrack trackinfo = null;
		while (id < count) {
			sd.beginTransaction();
			number = 0;
			try {
				// id < count is tested first, so number is not incremented once the list ends. The
				// test number++ < 20 passes for values 0 to 19, which gives exactly 20 rows per
				// batch.
				while (id < count && number++ < NUM_PER_TRANSACTION) {
					trackinfo = tracks.get(id++);
					MusicInfo musicinfo = tMusics.get(trackinfo.id);
					values = new ContentValues(12);
					values.put(PlaybackListColumns.COLUMN_TRACK_ID, trackinfo.id);
					values.put(PlaybackListColumns.COLUMN_SOURCE_POSITION, trackinfo.sourcePosition);
					values.put(PlaybackListColumns.COLUMN_MUSIC_NAME, musicinfo.path);
					values.put(PlaybackListColumns.COLUMN_ALBUM_ID, musicinfo.quality);
					values.put(PlaybackListColumns.COLUMN_LRC, musicinfo.albumId);
					values.put(PlaybackListColumns.COLUMN_PIC, musicinfo.artist);
					values.put(PlaybackListColumns.COLUMN_DATA, musicinfo.coverUrl);
					values.put(PlaybackListColumns.COLUMN_DURATION_STRING, musicinfo.album);
					values.put(PlaybackListColumns.COLUMN_PLAY_COUNT, musicinfo.trackNumber);
					values.put(PlaybackListColumns.COLUMN_ALBUM_NAME, StringUtils.nullToEmpty(musicinfo.title));
					values.put(PlaybackListColumns.COLUMN_CATE_NAME, StringUtils.nullToEmpty(musicinfo.lyricPath));
					values.put(PlaybackListColumns.COLUMN_COIN, musicinfo.sourceType);
					sd.insert(PlaybackListColumns.TABLE_NAME, null, values);
				}
				sd.setTransactionSuccessful();
			} finally {
				sd.endTransaction();
			}
		}

	}

}
