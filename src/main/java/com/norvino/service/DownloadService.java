/*
 * Downloads an APK from a URL into the app's external cache, then opens the system installer for
 * it, reporting progress to one optional callback. onCreate marks a download as running, picks a
 * timestamped file name and deletes other .apk files. onBind reads the "url" extra and starts a
 * background thread that streams the file to disk. That thread posts message codes to a
 * main-looper Handler: 1 with a percentage, 0 on completion and -1 on failure; completion triggers
 * installApk. Clients reach setProgressCallback through DownloadBinder.getService.
 */
package com.norvino.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.norvino.MainApplication;
import com.norvino.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadService extends Service {

    /**
     * Computed once when the class loads, from MainApplication.appContext, so that context must be
     * set before this class is first used.
     */
    public static final String DOWNLOAD_DIR = MainApplication.appContext.getExternalCacheDir()
            + File.separator + "my_app_store_path";

    /**
     * The millisecond field is zero-padded to four digits, which gives an 18-digit stamp in each
     * file name.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSS");

    /**
     * Static and set in onCreate, then read by the download thread and installApk; all three must
     * see the same value for the right file to be installed.
     */
    public static String fileName;

    private DownloadBinder binder;

    private ProgressCallback progressCallback;

    /**
     * True from onCreate until a download completes or the service is destroyed; after a failed
     * download it stays true until onDestroy.
     */
    public static boolean isDownloading = false;

    //开启下载
    private void startDownload(final String url) {

        // Network and file work run off the main thread. Any exception, including a null result
        // from listFiles, is reported to the handler as -1.
        new Thread() {

            @Override
            public void run() {

                try {
                    File dir = new File(DOWNLOAD_DIR);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    } else {
                        // Repeats the cleanup from onCreate, keeping only the current file name
                        // among the .apk files.
                        for (File file : dir.listFiles()) {
                            if (!file.getName().equals(fileName) && file.getName().endsWith(".apk")) {
                                file.delete();
                            }
                        }
                    }
                    File file = new File(DOWNLOAD_DIR + File.separator + fileName);
                    if (file.exists()) {
                        // A leftover file with the same name is removed so that writing starts
                        // from an empty file.
                        file.delete();
                    }
                    download(url, file);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }
            }
        }.start();

    }

    //下载功能
    private long download(String urlStr, File saveFile) throws Exception {

        HttpURLConnection con = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10 * 1000);
            con.setReadTimeout(20 * 1000);
            // The content length is read before the status check, and both calls open the
            // connection. Only 404 is turned into a failure; other status codes go on to read the
            // body.
            int max = con.getContentLength();
            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("fail!");
            }
            in = con.getInputStream();
            out = new FileOutputStream(saveFile, false);
            byte[] buffer = new byte[2048];
            int len;
            long downLoadCount = 0;
            int downLoadProgress = 0;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                downLoadCount += len;
                // The first chunk always reports 4. After that, a message is sent only when the
                // real percentage minus 4 is above the last reported value, and each message adds
                // only 4. For 1000 bytes read 100 at a time, each chunk adds 4, so the last value
                // before completion is 40; the completion message then reports 100.
                if (downLoadProgress == 0 || (int) (downLoadCount * 100 / max) - 4 > downLoadProgress) {
                    downLoadProgress += 4;
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.arg1 = downLoadProgress;
                    handler.sendMessage(message);
                }

            }
            // Completion is signalled only after the read loop reaches end of stream; the handler
            // then reports 100 and starts the install.
            handler.sendEmptyMessage(0);
            isDownloading = false;
            return downLoadCount;
        } finally {
            if (con != null)
                con.disconnect();
            AppUtils.closeQuietly(in, out);
            // Runs after success and after failure, so the service asks to stop after every
            // download attempt.
            stopSelf();
        }
    }

    //安装应用
    private void installApk() {
        // Returns without doing anything when no file with the current name exists.
        File file = new File(DOWNLOAD_DIR + File.separator + fileName);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A Service has no activity task of its own, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data = FileProvider.getUriForFile(getApplicationContext(), "com.norvino.fileprovider", file);
        } else {
            data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * 进度监听器
     */
    public interface ProgressCallback {

        /**
         * 当前进度
         *
         * @param progress 范围1-100，-1表示下载失败。
         */
        void onProgress(int progress);
    }

    public void setProgressCallback(ProgressCallback callback) {
        this.progressCallback = callback;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The download starts from binding, not from onStartCommand. Android normally calls onBind
        // once per intent and reuses the returned binder for later clients, so later binds do not
        // start another download.
        String downloadUrl = intent.getStringExtra("url");
        startDownload(downloadUrl);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isDownloading = true;
        fileName = "norvino_" + dateFormat.format(new Date()) + ".apk";
        binder = new DownloadBinder();
        File dir = new File(DOWNLOAD_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            for (File file : dir.listFiles()) {
                if (!file.getName().equals(fileName) && file.getName().endsWith(".apk")) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        isDownloading = false;
        super.onDestroy();
    }

    //异步更新UI
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so the callback and installApk run there. With no callback
            // set, progress is dropped, but a completed download is still installed.
            switch (msg.what) {
                case -1:
                    if (progressCallback != null) {
                        progressCallback.onProgress(-1);
                    }
                    break;
                case 0:
                    if (progressCallback != null) {
                        progressCallback.onProgress(100);
                    }
                    installApk();
                    break;
                case 1:
                    if (progressCallback != null) {
                        progressCallback.onProgress(msg.arg1);
                    }
                    break;
            }
        }
    };

    /**
     * Lets a bound client in the same process get the service object directly, for example to call
     * setProgressCallback.
     */
    public class DownloadBinder extends Binder {

        public DownloadService getService() {
            return DownloadService.this;
        }
    }

}
