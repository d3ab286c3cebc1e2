/*
 * Keeps recent search strings in the table searchhistory through the MusicDB helper, with one
 * instance from getInstance. In one transaction, addSearch trims the query, drops any earlier
 * case-insensitive match, stores the query with the current time, and cuts the table back to the
 * newest MAX_ENTRIES. getSearches reads through querySearches, newest first, capped at
 * MAX_ENTRIES.
 */
package com.norvino.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvino.util.StringUtils;

import java.util.ArrayList;

public class SearchHistoryStore {
	
	private MusicDB dbHelper = null;
	/** 本类实例 */
	private static SearchHistoryStore instance = null;
	/** 最大保存条数 */
	private static final int MAX_ENTRIES = 16;

	/**
	 * 构造器
	 *
	 * @param context
	 */
	public SearchHistoryStore(Context context) {
		dbHelper = MusicDB.getInstance(context);
	}

	/**
	 * 本类单例
	 * 
	 * @param context
	 * @return
	 */
	public static final synchronized SearchHistoryStore getInstance(Context context)
	{
		if (instance == null)
			instance = new SearchHistoryStore(context.getApplicationContext());
		return instance;
	}

	public void addSearch(String query) {
		if (query == null) {
			return;
		}
		// Surrounding whitespace is removed before storing, so " jazz " and "jazz" become one
		// entry. A blank query stores nothing.
		query = query.trim();

		if (query.isEmpty()) {
			return;
		}


		SQLiteDatabase sdw = dbHelper
		.getWritableDatabase();
		// COLLATE NOCASE makes "Jazz" replace an earlier "jazz", and the new spelling is kept.
		// SQLite's NOCASE folds only ASCII letters.
		String where = SearchHistoryColumns.COLUMN_SEARCH_STRING + " = ? COLLATE NOCASE";
		sdw.beginTransaction();
		try {
			// 不考虑大小写情况下 先删除
			sdw.delete(SearchHistoryColumns.TABLE_NAME, where, new String[] {query});
			ContentValues values = new ContentValues(2);
			values.put(SearchHistoryColumns.COLUMN_SEARCH_STRING, query);
			values.put(SearchHistoryColumns.COLUMN_TIME_SEARCHED, System.currentTimeMillis());
			// 插入
			sdw.insert(SearchHistoryColumns.TABLE_NAME, null, values);
			// 获取表
			Cursor cr = null;
			try {
				// 排序
				cr = sdw.query(SearchHistoryColumns.TABLE_NAME,
					new String[]{SearchHistoryColumns.COLUMN_TIME_SEARCHED},
					null, null, null, null, SearchHistoryColumns.COLUMN_TIME_SEARCHED + " ASC");
				// Example: with 17 rows, the cursor lands on position 1, and the single older row
				// is deleted, leaving 16. Rows sharing that timestamp are all kept.
				if ((cr != null) && (cr.getCount() > MAX_ENTRIES)) {
					// 只保留最后MAX_ENTRIES 个 删除其它
					cr.moveToPosition(cr.getCount() - MAX_ENTRIES);
					// 获取这个数据的时间
					long time = cr.getLong(0);
					// 删除旧的
					sdw.delete(SearchHistoryColumns.TABLE_NAME,
						SearchHistoryColumns.COLUMN_TIME_SEARCHED + " < ?",
						new String[]{String.valueOf(time)});
				}
			} finally {
				if (cr != null) {
					cr.close();
				}
			}
			// Success is marked only after the trim, so an exception anywhere rolls back the
			// delete and the insert as well.
			sdw.setTransactionSuccessful();
		} finally {
			sdw.endTransaction();
		}
		
	}

	/**
	 * 删除一个搜索
	 * @param query  如果为空，则删除全部
	 */
	public void removeSearch(String query) {
		SQLiteDatabase sdw = dbHelper
		.getWritableDatabase();
		// The non-empty branch compares exactly, without NOCASE, so it needs the stored spelling.
		// An empty query clears the whole table.
		if(StringUtils.isEmpty(query)){
			sdw.delete(SearchHistoryColumns.TABLE_NAME, null, null);
		}else{
			String where = SearchHistoryColumns.COLUMN_SEARCH_STRING + " = ?";
			sdw.delete(
					SearchHistoryColumns.TABLE_NAME, 
					where, 
					new String[]{query});
		}
	}

	/**
	 * 获取搜索
	 * @return
	 */
	public ArrayList<String> getSearches() {
		// The limit goes in as text because SQLiteDatabase.query takes it as a String.
		final Cursor cursor = querySearches(String.valueOf(MAX_ENTRIES));
		ArrayList<String> searches = new ArrayList<String>(MAX_ENTRIES);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int idx = cursor.getColumnIndex(
						SearchHistoryColumns.COLUMN_SEARCH_STRING);
				do {
					searches.add(cursor.getString(idx));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return searches;
	}
	
	/**
	 * 创建表
	 * @param db
	 */
	public void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS "
			+ SearchHistoryColumns.TABLE_NAME
			+ " ("
			+ SearchHistoryColumns.COLUMN_SEARCH_STRING
			+ " TEXT NOT NULL,"
			+ SearchHistoryColumns.COLUMN_TIME_SEARCHED
			+ " LONG NOT NULL);"
		;
		db.execSQL(sql);
	}
	
	
	
	/**
	 * 升级表结构
	 */
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS " + SearchHistoryColumns.TABLE_NAME;
		db.execSQL(sql);
		createTable(db);
	}
	
	/**
	 * 降级表结构
	 */
	public void downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS " + SearchHistoryColumns.TABLE_NAME;
		db.execSQL(sql);
		createTable(db);
	}
	
	/**
	 * This returns an open cursor that the caller must close. A null limit returns every row.
	 */
	public Cursor querySearches(String limit) {
		return dbHelper.getReadableDatabase()
		.query(
			SearchHistoryColumns.TABLE_NAME,
			new String[]{SearchHistoryColumns.COLUMN_SEARCH_STRING},
			null, null, null, null,
			SearchHistoryColumns.COLUMN_TIME_SEARCHED + " DESC",
			limit);
	}

	public interface SearchHistoryColumns {
		public static final String TABLE_NAME = "searchhistory";

		/** The search string * */
		public static final String COLUMN_SEARCH_STRING = "searchstring";

		/** The time the string was queried * */
		public static final String COLUMN_TIME_SEARCHED = "timesearched";
	}

}
