/*
 * Thin wrappers over android.util.Log: info uses the caller's tag, and errors log the full stack
 * trace under the fixed app tag.
 */
package log;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {

    private static final String TAG = "norvino";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
