/*
 * Stores per-user favorites in the SQLite table myfavorites, reached through the MusicDB helper,
 * with one shared instance handed out by getInstance. addFavorite runs three steps in one
 * transaction: it replaces any row with the same user, track, album, station and type, stamps the
 * new row with the current time, and trims that type back to MAX_ROWS. getFavorites, isFavorite
 * and the remove methods filter on the same columns, so a row matches only when every key value is
 * equal. createTable builds the schema from the FavoritesColumns names, and upgradeTable or
 * downgradeTable drop and rebuild it, discarding all saved favorites.
 */
package com.norvino.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvino.info.FavoriteRecord;

import java.util.ArrayList;

public class FavoriteProvider {

	/** 数据库操作类实例 */
	private MusicDB dbHelper = null;
	/** 本类实例 */
	private static FavoriteProvider instance = null;
	/** 数据库最大保存行数 */
	private static final int MAX_ROWS = 2000;

	/**
	 * 构造器
	 * 
	 * @param context
	 */
	public FavoriteProvider(Context context) {
		// The constructor is public, so callers can create instances besides the one that
		// getInstance keeps.
		dbHelper = MusicDB.getInstance(context);
	}

	/**
	 * 本类单例
	 * 
	 * @param context
	 * @return
	 */
	public static final synchronized FavoriteProvider getInstance(Context context) {
		// The instance is built lazily on the first call, and the method is synchronized so two
		// threads cannot create two instances. The application context is used so the long-lived
		// instance does not hold the caller's context. Later calls ignore their context argument.
		if (instance == null)
			instance = new FavoriteProvider(context.getApplicationContext());
		return instance;
	}

	/**
	 * 添加收藏到数据表中
	 * 
	 * @param type收藏类型
	 * @param userId用户ID
	 * @param gsid单曲id
	 * @param title标题
	 * @param albumId专辑id
	 * @param albumName专辑名
	 * @param artistId电台id
	 * @param artistName电台名字
	 * @param img电台封面
	 * @param duration时长
	 * @param playCount播放次数
	 * @param storyCount专辑总集数
	 * @param audio声音url
	 * @param cateName标签名
	 * @param coin
	 */
	public void addFavorite(int type, int userId, int gsid, String title, int albumId, String albumName, int artistId, String artistName, String img, String duration, int playCount, int storyCount, String audio,
			String cateName, int coin) {

		// The delete, insert and trim below share one transaction, so readers never see the
		// favorite removed but not yet re-added.
		SQLiteDatabase sdw = dbHelper.getWritableDatabase();
		sdw.beginTransaction();
		// Deleting the matching row first keeps at most one row per key. Because id is
		// AUTOINCREMENT, a re-added favorite gets a new, higher id, so getFavorites lists it first
		// again.
		try {
			// 先删除
			sdw.delete(FavoritesColumns.TABLE_NAME, FavoritesColumns.COLUMN_USER_ID + " = ? AND " + FavoritesColumns.COLUMN_GSID + "= ? AND " + FavoritesColumns.COLUMN_ALBUM_ID + "= ? AND "
					+ FavoritesColumns.COLUMN_ARTIST_ID + "= ? AND " + FavoritesColumns.COLUMN_TYPE + "= ?", new String[] { "" + userId, "" + gsid, "" + albumId, "" + artistId, "" + type });
			// Sixteen columns are set here. id is left out so SQLite assigns it.
			ContentValues values = new ContentValues(16);
			values.put(FavoritesColumns.COLUMN_TYPE, type);
			values.put(FavoritesColumns.COLUMN_USER_ID, userId);
			values.put(FavoritesColumns.COLUMN_GSID, gsid);
			values.put(FavoritesColumns.COLUMN_TITLE, title);
			values.put(FavoritesColumns.COLUMN_ALBUM_ID, albumId);
			values.put(FavoritesColumns.COLUMN_ALBUM_NAME, albumName);
			values.put(FavoritesColumns.COLUMN_ARTIST_ID, artistId);
			values.put(FavoritesColumns.COLUMN_ARTIST_NAME, artistName);
			values.put(FavoritesColumns.COLUMN_IMG, img);
			values.put(FavoritesColumns.COLUMN_DURATION, duration);
			values.put(FavoritesColumns.COLUMN_PLAY_COUNT, playCount);
			values.put(FavoritesColumns.COLUMN_STORY_COUNT, storyCount);
			values.put(FavoritesColumns.COLUMN_AUDIO, audio);
			// The collection time is in milliseconds, and the trim step below orders on this
			// value.
			values.put(FavoritesColumns.COLUMN_SCDATE, System.currentTimeMillis());
			values.put(FavoritesColumns.COLUMN_CATE_NAME, cateName);
			values.put(FavoritesColumns.COLUMN_COIN, coin);
			

			// 插入行
			sdw.insert(FavoritesColumns.TABLE_NAME, null, values);

			Cursor cr = null;
			try {
				// 获取该类型的所有行
				cr = sdw.query(FavoritesColumns.TABLE_NAME, new String[] { FavoritesColumns.COLUMN_SCDATE }, FavoritesColumns.COLUMN_TYPE + "=" + type, null, null, null,
						FavoritesColumns.COLUMN_SCDATE + " ASC");
				// Example: with 2001 rows of this type, the cursor moves to position 1, the
				// second-oldest row. Deleting rows with an earlier scdate then removes only the
				// oldest one. Rows whose scdate equals the cutoff are kept, so ties can leave
				// slightly more than MAX_ROWS rows.
				if ((cr != null) && (cr.getCount() > MAX_ROWS)) {
					// 设置到第一个需要保留的行
					cr.moveToPosition(cr.getCount() - MAX_ROWS);
					// 获取时间
					long scDate = cr.getLong(0);
					// 删除更早的行
					sdw.delete(FavoritesColumns.TABLE_NAME, FavoritesColumns.COLUMN_SCDATE + " < ? AND " + FavoritesColumns.COLUMN_TYPE + "= ?", new String[] { String.valueOf(scDate),
							String.valueOf(type) });
				}
			} finally {
				if (cr != null) {
					cr.close();
				}
			}
		} finally {
			sdw.setTransactionSuccessful();
			sdw.endTransaction();
		}
	}

	/**
	 * 获取用户收藏列表
	 * 
	 * @param type收藏类型
	 * @param userId用户ID
	 * @return
	 */
	public ArrayList<FavoriteRecord> getFavorites(int type, int userId) {

		// The method returns an empty list, never null, when nothing matches or the cursor is
		// empty.
		ArrayList<FavoriteRecord> records = new ArrayList<FavoriteRecord>();
		Cursor cr = null;
		SQLiteDatabase sdr = dbHelper.getReadableDatabase();
		try {
			// 条件语句
			String where = FavoritesColumns.COLUMN_USER_ID + "= ? AND " + FavoritesColumns.COLUMN_TYPE + "= ?";
			// Rows are ordered by id descending, so the most recently added favorites come first.
			// The indices read below follow the order of this projection array, so moving a column
			// here means shifting every getter index.
			cr = sdr.query(FavoritesColumns.TABLE_NAME, new String[] { FavoritesColumns.COLUMN_ID, FavoritesColumns.COLUMN_TYPE, FavoritesColumns.COLUMN_USER_ID, FavoritesColumns.COLUMN_GSID,
					FavoritesColumns.COLUMN_TITLE, FavoritesColumns.COLUMN_ALBUM_ID, FavoritesColumns.COLUMN_ALBUM_NAME, FavoritesColumns.COLUMN_ARTIST_ID, FavoritesColumns.COLUMN_ARTIST_NAME,
					FavoritesColumns.COLUMN_IMG, FavoritesColumns.COLUMN_DURATION, FavoritesColumns.COLUMN_PLAY_COUNT, FavoritesColumns.COLUMN_STORY_COUNT, FavoritesColumns.COLUMN_AUDIO,
					FavoritesColumns.COLUMN_SCDATE, FavoritesColumns.COLUMN_CATE_NAME, FavoritesColumns.COLUMN_COIN }, where, new String[] { "" + userId, String.valueOf(type) }, null, null,
					FavoritesColumns.COLUMN_ID + " DESC", null);
			if (cr != null && cr.moveToFirst()) {
				do {
					FavoriteRecord record = new FavoriteRecord();
					// Index 0 is id and index 16 is coin, matching the projection above.
					record.id = cr.getLong(0);
					record.type = cr.getInt(1);
					record.userId = cr.getInt(2);
					record.gsid = cr.getInt(3);
					record.title = cr.getString(4);
					record.albumId = cr.getInt(5);
					record.albumName = cr.getString(6);
					record.artistId = cr.getInt(7);
					record.artistName = cr.getString(8);
					record.img = cr.getString(9);
					record.duration = cr.getString(10);
					record.playCount = cr.getInt(11);
					record.storyCount = cr.getInt(12);
					record.audio = cr.getString(13);
					record.scDate = cr.getLong(14);
					record.cateName = cr.getString(15);
					record.coin = cr.getInt(16);
					
					records.add(record);
				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		return records;
	}

	/**
	 * 
	 * 删除表中某个类型的收藏
	 * 
	 * @param type收藏类型
	 * @param userId用户ID
	 */
	public void removeFavoritesByType(int type, int userId) {
		// This removes every favorite of one type for one user. Other users' rows and other types
		// stay.
		SQLiteDatabase sdw = dbHelper.getWritableDatabase();
		String where = FavoritesColumns.COLUMN_USER_ID + "= ? AND " + FavoritesColumns.COLUMN_TYPE + "= ?";
		sdw.delete(FavoritesColumns.TABLE_NAME, where, new String[] { "" + userId, String.valueOf(type) });
	}

	/**
	 * 根据 ID 删除对应的收藏
	 * @param id
	 */
	public void removeFavoriteById(int id) {
		// The id matched here is the AUTOINCREMENT key that getFavorites copies into
		// FavoriteRecord.id.
		SQLiteDatabase sdw = dbHelper.getWritableDatabase();
		String where = FavoritesColumns.COLUMN_ID + " = ?";
		sdw.delete(FavoritesColumns.TABLE_NAME, where, new String[] { "" + id });
	}
	
	/**
	 * 根据类型，用户ID，单曲ID，专辑ID，电台ID 删除对应的收藏
	 * @param type收藏类型
	 * @param userId用户ID
	 * @param gsid单曲id
	 * @param albumId专辑id
	 * @param artistId电台id
	 */
	public void removeFavorite(int type, int userId, int gsid, int albumId, int artistId) {
		// This uses the same five-column key as the replace step in addFavorite, so it removes
		// exactly the row that call would replace.
		SQLiteDatabase sdw = dbHelper.getWritableDatabase();
		String where = FavoritesColumns.COLUMN_USER_ID + " = ? AND " + FavoritesColumns.COLUMN_GSID + "= ? AND " + FavoritesColumns.COLUMN_ALBUM_ID + "= ? AND "
		+ FavoritesColumns.COLUMN_ARTIST_ID + "= ? AND " + FavoritesColumns.COLUMN_TYPE + "= ?";
		sdw.delete(FavoritesColumns.TABLE_NAME, where, new String[] { "" + userId, "" + gsid, "" + albumId, "" + artistId, "" + type });
	}
	
	/**
	 * 根据类型，用户ID，单曲ID，专辑ID，电台ID 判断对应的音乐是否在收藏中
	 * @param type收藏类型
	 * @param userId用户ID
	 * @param gsid单曲id
	 * @param albumId专辑id
	 * @param artistId电台id
	 */
	public boolean isFavorite(int type, int userId, int gsid, int albumId, int artistId) {
		boolean isFav = false;
		SQLiteDatabase sd = dbHelper.getReadableDatabase();
		String where = FavoritesColumns.COLUMN_USER_ID + " = ? AND " + FavoritesColumns.COLUMN_GSID + "= ? AND " + FavoritesColumns.COLUMN_ALBUM_ID + "= ? AND "
		+ FavoritesColumns.COLUMN_ARTIST_ID + "= ? AND " + FavoritesColumns.COLUMN_TYPE + "= ?";
		// Only the id column is fetched because the answer depends only on the row count. Any
		// matching row gives true.
		Cursor cr = sd.query(FavoritesColumns.TABLE_NAME, new String[]{ FavoritesColumns.COLUMN_ID },
				where, new String[] { "" + userId, "" + gsid, "" + albumId, "" + artistId, "" + type }, null, null, null, null);
		if (cr != null && cr.getCount() > 0) {
			isFav = true;
			cr.close();
		} else if (cr != null) {
			cr.close();
		}
		
		return isFav;
	}
	
	/**
	 * 创建表
	 * @param db
	 */
	public void createTable(SQLiteDatabase db) {
		// id is an AUTOINCREMENT primary key, so SQLite never reuses ids after deletes. This is
		// what keeps the id DESC order in getFavorites newest first.
		String sql = "CREATE TABLE IF NOT EXISTS " + FavoritesColumns.TABLE_NAME + " (" + FavoritesColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ FavoritesColumns.COLUMN_TYPE + " INT," + FavoritesColumns.COLUMN_USER_ID + " INT,"
			+ FavoritesColumns.COLUMN_GSID + " INT," + FavoritesColumns.COLUMN_TITLE + " TEXT," + FavoritesColumns.COLUMN_ALBUM_ID + " INT,"
			+ FavoritesColumns.COLUMN_ALBUM_NAME + " TEXT," + FavoritesColumns.COLUMN_ARTIST_ID + " INT,"
			+ FavoritesColumns.COLUMN_ARTIST_NAME + " TEXT," + FavoritesColumns.COLUMN_IMG + " TEXT,"
			+ FavoritesColumns.COLUMN_DURATION + " TEXT," + FavoritesColumns.COLUMN_PLAY_COUNT + " INT,"
			+ FavoritesColumns.COLUMN_STORY_COUNT + " INT," + FavoritesColumns.COLUMN_AUDIO + " TEXT,"
			+ FavoritesColumns.COLUMN_SCDATE + " LONG,"+ FavoritesColumns.COLUMN_CATE_NAME + " TEXT,"
			+ FavoritesColumns.COLUMN_COIN + " INT);";
		db.execSQL(sql);
	}
	
	/**
	 * 升级表结构
	 */
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The version numbers are not consulted. Any version change drops the table with its data
		// and recreates the current schema.
		String sql = "DROP TABLE IF EXISTS " + FavoritesColumns.TABLE_NAME;
		db.execSQL(sql);
		createTable(db);
	}
	
	/**
	 * 降级表结构
	 */
	public void downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This is the same drop-and-recreate as upgradeTable, so a downgrade also loses all
		// favorites.
		String sql = "DROP TABLE IF EXISTS " + FavoritesColumns.TABLE_NAME;
		db.execSQL(sql);
		createTable(db);
	}
	
	/**
	 * These column names are shared by the schema, the queries and the ContentValues keys. Because
	 * createTable uses IF NOT EXISTS, renaming a column only reaches an existing table after it is
	 * dropped.
	 */
	public class FavoritesColumns {
		public static final String TABLE_NAME = "myfavorites";

		/** 编号 */
		public final static String COLUMN_ID = "id";
		/** 收藏类型 */
		public final static String COLUMN_TYPE = "type";
		/** 用户ID */
		public final static String COLUMN_USER_ID = "userid";
		/** 单曲id */
		public final static String COLUMN_GSID = "gsid";
		/** 标题 */
		public final static String COLUMN_TITLE = "title";
		/** 专辑id */
		public final static String COLUMN_ALBUM_ID = "albumid";
		/** 专辑名字 */
		public final static String COLUMN_ALBUM_NAME = "albumname";
		/** 电台id */
		public final static String COLUMN_ARTIST_ID = "artistid";
		/** 电台名字 */
		public final static String COLUMN_ARTIST_NAME = "artistname";
		/** 单曲封面 */
		public final static String COLUMN_IMG = "img";
		/** 时长 */
		public final static String COLUMN_DURATION = "duration";
		/** 单曲播放次数 */
		public final static String COLUMN_PLAY_COUNT = "playcount";
		/** 专辑总集数 */
		public final static String COLUMN_STORY_COUNT = "storycount";
		/** 声音连接 */
		public final static String COLUMN_AUDIO = "audio";
		/** 收藏时间 */
		public final static String COLUMN_SCDATE = "scdate";
		
		/**标签名*/
		public final static String COLUMN_CATE_NAME = "catename";

		public final static String COLUMN_COIN = "coin";
		
	}
}
