/*
 * Handles uncaught exceptions by scheduling the main activity to restart and then killing the
 * process. If AppStateStore holds a crash-exit less than ten seconds old, it kills the process
 * outright with no restart. The exit time is recorded before each kill, so the next crash can
 * compare against it. A private path can also write a stack trace to a timestamped file.
 */
package com.norvino.handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norvino.MainApplication;
import com.norvino.activity.MainActivity;
import com.norvino.util.AppStateStore;

import java.io.File;
import java.io.PrintWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private MainApplication app;

    public CrashHandler(MainApplication app) {
        this.app = app;
    }


    private void handleException(Throwable ex) {
        if (ex != null) {
            saveErrorLog(ex);
        }
    }

    private void saveErrorLog(Throwable ex) {
       // Each trace goes under the external cache's log folder, named by current epoch
       // milliseconds plus _error.log, so separate crashes get separate files.
       String log_path = app.getExternalCacheDir()+"/log";
        File log_dir = new File(log_path);
        if (!log_dir.exists()) log_dir.mkdirs();
        PrintWriter pw;
        try {
            pw = new PrintWriter(log_path + "/" + System.currentTimeMillis() + "_error.log");
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }


    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {
        //10秒内2次闪退，直接退出
        if( System.currentTimeMillis()-AppStateStore.getInstance(app.getApplicationContext()).getLastErrExit()<10*1000){
            // This branch runs when the gap is under 10,000 ms, e.g. a crash 4,000 ms after the
            // recorded exit; nothing is scheduled.
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        Intent intent = new Intent(app.getApplicationContext(), MainActivity.class);
        PendingIntent restartIntent = PendingIntent.getActivity(app.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // 300毫秒后重新启动应用
        AlarmManager mgr = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 300 ms from now, and FLAG_CANCEL_CURRENT replaces any earlier pending
        // restart intent.
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300, restartIntent);
        // This must precede the kill so that a second crash within ten seconds sees it and skips
        // the restart.
        AppStateStore.getInstance(app.getApplicationContext()).recordLastErrExit();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
