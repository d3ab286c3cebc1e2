/*
 * SQLite helper for one database file, shared through a synchronized singleton that holds the
 * application context. Creating, upgrading and downgrading are each handed to the four table
 * classes in the same order, and each class handles its own table.
 */
package com.norvino.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：收藏、播放记录、播放列表、搜索记录四张表
 */
public class MusicDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "norvino.db";
    /**
     * Raising this number runs onUpgrade on existing installs. Lowering it runs the onDowngrade
     * override below.
     */
    private static final int VERSION = 1;
    private static MusicDB instance = null;
    private final Context context;

    private MusicDB(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        this.context = context;
    }

    public static final synchronized MusicDB getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold on to an activity.
            instance = new MusicDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table classes are built just for this call and share the db passed in. All four
        // tables are therefore created inside the one transaction SQLiteOpenHelper opens for
        // onCreate.
        new FavoriteProvider(context).createTable(db);
        new HistoryProvider(context).createTable(db);
        new LocalMusicProvider(context).createTable(db);
        new SearchHistoryStore(context).createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new FavoriteProvider(context).upgradeTable(db, oldVersion, newVersion);
        new HistoryProvider(context).upgradeTable(db, oldVersion, newVersion);
        new LocalMusicProvider(context).upgradeTable(db, oldVersion, newVersion);
        new SearchHistoryStore(context).upgradeTable(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new FavoriteProvider(context).downgradeTable(db, oldVersion, newVersion);
        new HistoryProvider(context).downgradeTable(db, oldVersion, newVersion);
        new LocalMusicProvider(context).downgradeTable(db, oldVersion, newVersion);
        new SearchHistoryStore(context).downgradeTable(db, oldVersion, newVersion);
    }
}
