/*
 * Keeps per-user play history in the table playhistory through the MusicDB helper, with one
 * instance handed out by getInstance. History is split into two groups by the duration text: rows
 * whose duration is exactly '0', and all others. The type argument 1 or 2 of addHistory,
 * removeHistory, getHistory and clearHistory picks a group, and clearHistory also accepts 3 for
 * both. In one transaction, addHistory removes the earlier entry for the same user and track in
 * the chosen group, inserts a new row stamped with the current time, and trims the whole table to
 * MAX_ROWS. Schema changes drop and rebuild the table, losing stored history.
 */
package com.norvino.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvino.info.HistoryInfo;

import java.util.ArrayList;

public class HistoryProvider {
	
	/** 数据库操作类实例 */
	private MusicDB dbHelper = null;
	/** 本类实例 */
	private static HistoryProvider instance = null;
	/** 数据库最大保存行数 */
	private static final int MAX_ROWS = 2000;

	/**
	 * 构造器
	 *
	 * @param context
	 */
	public HistoryProvider(Context context) {
		dbHelper = MusicDB.getInstance(context);
	}
	
	/**
	 * 本类单例
	 * 
	 * @param context
	 * @return
	 */
	public static final synchronized HistoryProvider getInstance(Context context)
	{
		// The instance is built once under the class lock from the application context. Later
		// calls ignore their argument.
		if (instance == null)
			instance = new HistoryProvider(context.getApplicationContext());
		return instance;
	}
	
	/**
	 * 添加历史数据
	 * 
	 * @param type历史记录类型，
	 *            type = 1 时长不为0，type = 2 时长为0
	 * @param userId用户ID
	 * @param gsid单曲id
	 * @param title标题
	 * @param albumId专辑id
	 * @param albumName专辑名
	 * @param img封面
	 * @param duration时长
	 * @param playCount播放次数
	 * @param audio声音url
	 * @param cateName标签名
	 * @param coin
	 */
	public void addHistory(int type, int userId, int gsid, String title,
			int albumId, String albumName, String img, String duration,
			int playCount, String audio, String cateName, int coin) {

		SQLiteDatabase sdw = dbHelper.getWritableDatabase();
		sdw.beginTransaction();
		// type only chooses which earlier rows are removed. It is not stored, so the new row falls
		// into whichever group its own duration string matches. Any type other than 1 or 2 skips
		// the delete and can leave duplicate rows for the same track.
		try {
			// 先删除
			// 时长不为0的记录
			if (type == 1) {
				// The comparison is on text: only the exact string '0' counts as zero. A null
				// duration satisfies neither '=' nor '!=', so such a row belongs to no group.
				sdw.delete(PlayHistoryColumns.TABLE_NAME,
						PlayHistoryColumns.COLUMN_USER_ID + " = ? AND " + PlayHistoryColumns.COLUMN_GSID
						+ "= ? AND " + PlayHistoryColumns.COLUMN_DURATION + "!='0'", new String[] { "" + userId,
								"" + gsid });
			}
			// 时长为0的记录
			if (type == 2) {
				sdw.delete(PlayHistoryColumns.TABLE_NAME,
						PlayHistoryColumns.COLUMN_USER_ID + " = ? AND " + PlayHistoryColumns.COLUMN_GSID
						+ "= ? AND " + PlayHistoryColumns.COLUMN_DURATION + "='0'", new String[] { "" + userId,
								"" + gsid });
			}
			// Twelve values are set here. id is left for SQLite to assign.
			ContentValues values = new ContentValues(12);
			values.put(PlayHistoryColumns.COLUMN_USER_ID, userId);
			values.put(PlayHistoryColumns.COLUMN_GSID, gsid);
			values.put(PlayHistoryColumns.COLUMN_TITLE, title);
			values.put(PlayHistoryColumns.COLUMN_ALBUM_ID, albumId);
			values.put(PlayHistoryColumns.COLUMN_ALBUM_NAME, albumName);
			values.put(PlayHistoryColumns.COLUMN_IMG, img);
			values.put(PlayHistoryColumns.COLUMN_DURATION, duration);
			values.put(PlayHistoryColumns.COLUMN_PLAY_COUNT, playCount);
			values.put(PlayHistoryColumns.COLUMN_AUDIO, audio);
			// The play time is in milliseconds. getHistory orders by id, so this value drives only
			// the trim below.
			values.put(PlayHistoryColumns.COLUMN_PLAY_DATE,
					System.currentTimeMillis());
			values.put(PlayHistoryColumns.COLUMN_CATE_NAME, cateName);
			values.put(PlayHistoryColumns.COLUMN_COIN, coin);

			// 插入行
			sdw.insert(PlayHistoryColumns.TABLE_NAME, null, values);

			Cursor cr = null;
			try {
				// 获取表中所有行
				cr = sdw.query(PlayHistoryColumns.TABLE_NAME,
						new String[] { PlayHistoryColumns.COLUMN_PLAY_DATE },
						null, null, null, null,
						PlayHistoryColumns.COLUMN_PLAY_DATE + " ASC");
				// The trim counts every row in the table, not just this user's. Example: with 2005
				// rows, the cursor moves to position 5, and the five rows played earlier than that
				// row are deleted. Rows tied on that playdate survive.
				if ((cr != null) && (cr.getCount() > MAX_ROWS)) {
					// 设置到第一个需要保留的行
					cr.moveToPosition(cr.getCount() - MAX_ROWS);
					// 获取时间
					long scDate = cr.getLong(0);
					// 删除更早的行
					sdw.delete(PlayHistoryColumns.TABLE_NAME,
							PlayHistoryColumns.COLUMN_PLAY_DATE + " < ?",
							new String[] { String.valueOf(scDate) });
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
	 * 清除历史记录
	 * 
	 * @param type = 1 时长不为0，type = 2 时长为0，type = 3(清除全部)
	 * @param userId用户ID
	 */
	public void clearHistory(int type, int userId) {

		// A type other than 1, 2 or 3 leaves where as null and deletes nothing.
		SQLiteDatabase sdw = dbHelper.getWritableDatabase();
		String where = null;
		// 时长不为0的记录
		if (type == 1) {
			where = PlayHistoryColumns.COLUMN_USER_ID + "= ? AND "
					+ PlayHistoryColumns.COLUMN_DURATION + "!='0'";
			sdw.delete(PlayHistoryColumns.TABLE_NAME, where, new String[] { ""
					+ userId });
		}
		// 时长为0的记录
		if (type == 2) {
			where = PlayHistoryColumns.COLUMN_USER_ID + "= ? AND "
					+ PlayHistoryColumns.COLUMN_DURATION + "='0'";
			sdw.delete(PlayHistoryColumns.TABLE_NAME, where, new String[] { ""
					+ userId });
		}
		// 全部历史记录
		if (type == 3) {
			where = PlayHistoryColumns.COLUMN_USER_ID + "= ?";
			sdw.delete(PlayHistoryColumns.TABLE_NAME, where, new String[] { ""
					+ userId });
		}
	}
	
	/**
	 * 根据 ID 删除对应的历史记录
	 * @param id
	 */
	public void removeHistoryById(int id) {
		// This matches the id that getHistory copies into HistoryInfo.id, whatever group the row
		// is in.
		SQLiteDatabase sdw = dbHelper.getWritableDatabase();
		String where = PlayHistoryColumns.COLUMN_ID + " = ?";
		sdw.delete(PlayHistoryColumns.TABLE_NAME, where, new String[] { "" + id });
	}
	
	/**
	 * 根据类型，用户ID，单曲ID 删除对应的历史记录
	 * @param type = 1 时长不为0，type = 2 时长为0
	 * @param userId用户ID
	 * @param gsid单曲id
	 */
	public void removeHistory(int type,int userId, int gsid) {
		// This removes one user's entries for the track in the chosen duration group. Other type
		// values do nothing.
		SQLiteDatabase sdw = dbHelper.getWritableDatabase();
		String where = null;
		// 时长不为0的记录
		if (type == 1) {
			where = PlayHistoryColumns.COLUMN_USER_ID
					+ " = ? AND "
					+ PlayHistoryColumns.COLUMN_GSID
					+ "= ? AND "
					+ PlayHistoryColumns.COLUMN_DURATION + "!='0'";
			sdw.delete(PlayHistoryColumns.TABLE_NAME, where, new String[] {
					"" + userId, "" + gsid });
		}
		// 时长为0的记录
		if (type == 2) {
			where = PlayHistoryColumns.COLUMN_USER_ID
					+ " = ? AND "
					+ PlayHistoryColumns.COLUMN_GSID
					+ "= ? AND "
					+ PlayHistoryColumns.COLUMN_DURATION + "='0'";
			sdw.delete(PlayHistoryColumns.TABLE_NAME, where, new String[] {
					"" + userId, "" + gsid });
		}
	}
	
	
	/**
	 * 创建表
	 * @param db
	 */
	public void createTable(SQLiteDatabase db) {
		// The AUTOINCREMENT id never reuses values, so ordering by id DESC in getHistory lists the
		// latest additions first. A re-added track gets a new id and moves to the top.
		String sql = "CREATE TABLE IF NOT EXISTS " + PlayHistoryColumns.TABLE_NAME + " (" + PlayHistoryColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ PlayHistoryColumns.COLUMN_USER_ID + " INT,"
			+ PlayHistoryColumns.COLUMN_GSID + " INT," + PlayHistoryColumns.COLUMN_TITLE + " TEXT," + PlayHistoryColumns.COLUMN_ALBUM_ID + " INT,"
			+ PlayHistoryColumns.COLUMN_ALBUM_NAME + " TEXT,"
			+ PlayHistoryColumns.COLUMN_IMG + " TEXT,"
			+ PlayHistoryColumns.COLUMN_DURATION + " TEXT," + PlayHistoryColumns.COLUMN_PLAY_COUNT + " INT,"
			+ PlayHistoryColumns.COLUMN_AUDIO + " TEXT,"
			+ PlayHistoryColumns.COLUMN_PLAY_DATE + " LONG,"+ PlayHistoryColumns.COLUMN_CATE_NAME + " TEXT,"
			+ PlayHistoryColumns.COLUMN_COIN + " INT);";

		db.execSQL(sql);
	}
	
	/**
	 * 升级表结构
	 */
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The version numbers are ignored. Every schema change drops all history and recreates the
		// table.
		String sql = "DROP TABLE IF EXISTS " + PlayHistoryColumns.TABLE_NAME;
		db.execSQL(sql);
		createTable(db);
	}
	
	/**
	 * 降级表结构
	 */
	public void downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS " + PlayHistoryColumns.TABLE_NAME;
		db.execSQL(sql);
		createTable(db);
	}
	
	/**
	 * 获取用户历史记录列表
	 * 
	 * @param type 1时长不为0，2时长为0
	 * @param userId用户ID
	 * @return
	 */
	public ArrayList<HistoryInfo> getHistory(int type,
			int userId) {

		// For a type other than 1 or 2, no query runs, cr stays null and an empty list is
		// returned.
		ArrayList<HistoryInfo> records = new ArrayList<HistoryInfo>();
		Cursor cr = null;
		SQLiteDatabase sdr = dbHelper.getReadableDatabase();

		// 时长不为0的记录
		if (type == 1) {
			// 条件语句
			String where = PlayHistoryColumns.COLUMN_USER_ID + "= ? AND "
					+ PlayHistoryColumns.COLUMN_DURATION + "!='0'";
			// Both branches use the same projection, so the indices 0 to 12 read below apply to
			// either result.
			cr = sdr.query(PlayHistoryColumns.TABLE_NAME, new String[] {
					PlayHistoryColumns.COLUMN_ID,
					PlayHistoryColumns.COLUMN_USER_ID,
					PlayHistoryColumns.COLUMN_GSID,
					PlayHistoryColumns.COLUMN_TITLE,
					PlayHistoryColumns.COLUMN_ALBUM_ID,
					PlayHistoryColumns.COLUMN_ALBUM_NAME,
					PlayHistoryColumns.COLUMN_IMG,
					PlayHistoryColumns.COLUMN_DURATION,
					PlayHistoryColumns.COLUMN_PLAY_COUNT,
					PlayHistoryColumns.COLUMN_AUDIO,
					PlayHistoryColumns.COLUMN_PLAY_DATE,
					PlayHistoryColumns.COLUMN_CATE_NAME,
					PlayHistoryColumns.COLUMN_COIN }, where, new String[] { ""
					+ userId }, null, null, PlayHistoryColumns.COLUMN_ID + " DESC", null);
		}
		// 时长为0的记录
		if (type == 2) {
			// 条件语句
			String where = PlayHistoryColumns.COLUMN_USER_ID + "= ? AND "
					+ PlayHistoryColumns.COLUMN_DURATION + "='0'";
			cr = sdr.query(PlayHistoryColumns.TABLE_NAME, new String[] {
					PlayHistoryColumns.COLUMN_ID,
					PlayHistoryColumns.COLUMN_USER_ID,
					PlayHistoryColumns.COLUMN_GSID,
					PlayHistoryColumns.COLUMN_TITLE,
					PlayHistoryColumns.COLUMN_ALBUM_ID,
					PlayHistoryColumns.COLUMN_ALBUM_NAME,
					PlayHistoryColumns.COLUMN_IMG,
					PlayHistoryColumns.COLUMN_DURATION,
					PlayHistoryColumns.COLUMN_PLAY_COUNT,
					PlayHistoryColumns.COLUMN_AUDIO,
					PlayHistoryColumns.COLUMN_PLAY_DATE,
					PlayHistoryColumns.COLUMN_CATE_NAME,
					PlayHistoryColumns.COLUMN_COIN }, where, new String[] { ""
					+ userId }, null, null, PlayHistoryColumns.COLUMN_ID + " DESC", null);
		}

		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					HistoryInfo record = new HistoryInfo();
					// The indices follow the projection order, from 0 for id to 12 for coin. There
					// is no type column to read.
					record.id = cr.getLong(0);
					record.userId = cr.getInt(1);
					record.gsid = cr.getInt(2);
					record.title = cr.getString(3);
					record.albumId = cr.getInt(4);
					record.albumName = cr.getString(5);
					record.img = cr.getString(6);
					record.duration = cr.getString(7);
					record.playCount = cr.getInt(8);
					record.audio = cr.getString(9);
					record.playDate = cr.getLong(10);
					record.cateName = cr.getString(11);
					record.coin = cr.getInt(12);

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
	 * These names are used by the schema, the queries and the ContentValues. There is no type
	 * column, because grouping comes only from duration.
	 */
	public class PlayHistoryColumns {
		public static final String TABLE_NAME = "playhistory";

		/** 编号 */
		public final static String COLUMN_ID = "id";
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
		/** 封面 */
		public final static String COLUMN_IMG = "img";
		/** 时长 */
		public final static String COLUMN_DURATION = "duration";
		/** 单曲播放次数 */
		public final static String COLUMN_PLAY_COUNT = "playcount";
		/** 声音连接 */
		public final static String COLUMN_AUDIO = "audio";
		/** 播放时间 */
		public final static String COLUMN_PLAY_DATE = "playdate";
		
		/**标签名*/
		public final static String COLUMN_CATE_NAME = "catename";


		public final static String COLUMN_COIN = "coin";
		
	}
	
}
