/*
 * Reads and writes a few app-wide values in the default SharedPreferences: the theme name, which
 * defaults to "light", and the time of the last recorded error exit in epoch milliseconds, which
 * reads as 0 if none was recorded.
 */
package com.norvino.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

final public class AppStateStore {

    private static SharedPreferences preferences; 
    private static AppStateStore instance;
    
    private final static String THEME_PREFERENCE_KEY = "theme_preference";
    
    /**
     * The public constructor reassigns the static preferences field, so every new instance, not
     * only the singleton, points it at the given context's default preferences.
     */
    public AppStateStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final static AppStateStore getInstance(Context context) {
        if (instance == null) {
            // The application context is stored rather than the caller's, so the singleton does
            // not hold on to an activity passed in.
            instance = new AppStateStore(context.getApplicationContext());
        }
        return instance;
    }
    
    public String getTheme() {
        return preferences.getString(THEME_PREFERENCE_KEY, "light");
    }
    
    public long getLastErrExit(){
    	return preferences.getLong("last_err_exit", 0);
    }
    
    public void recordLastErrExit(){
    	Editor editor = preferences.edit();
    	editor.putLong("last_err_exit", System.currentTimeMillis());
    	// commit writes synchronously, so the timestamp is on disk before this returns.
    	editor.commit();
    }
}
