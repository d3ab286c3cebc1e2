/*
 * Runs one piece of work off the main thread, in the manner of AsyncTask. Each instance starts its
 * own background HandlerThread when it is constructed. execute stores the params, calls
 * onPreExecute on the caller's thread and posts a start message. The worker runs doInBackground
 * and posts the result to the main looper, where onPostExecute runs unless the task was cancelled,
 * and the worker then quits. publishProgress routes values to onProgressUpdate on the main thread.
 */
package com.norvino.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * 自定义异步后台执行类，减轻主线程负担，提高效率
 * 有进度肯定反馈返回，有完成肯定结果返回，有取消肯定回调函数
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public BackgroundTask() {

        // Java runs the workerThread field initializer before this body, so the thread exists
        // here; getLooper blocks until that thread has prepared its looper.
        workerThread.start();
        workHandler = new MessageHandler(workerThread.getLooper());        
        mainHandler = new MessageHandler(Looper.getMainLooper());
    }

    private Params[] params;
    /**
     * Each instance owns one thread. Once it is quit, its looper accepts no more messages, so a
     * second execute would not reach doInBackground.
     */
    private HandlerThread workerThread = new HandlerThread("ThreadTask",
                             android.os.Process.THREAD_PRIORITY_BACKGROUND);
    private MessageHandler workHandler;
    private MessageHandler mainHandler;
    /**
     * Written by cancel on the caller's thread and read on the main thread, hence volatile.
     */
    private volatile boolean cancelled;

    private static final int MSG_START = 0;
    private static final int MSG_FINISH = 1;
    private static final int MSG_PROGRESS = 2;

    /**
     * One handler class serves both threads: messages sent to workHandler are handled on the
     * worker and those sent to mainHandler on the main thread. The switch relies on each code
     * being sent only to its matching handler.
     */
    private class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    // Runs on the worker thread with the params stored by execute.
                    Result result = doInBackground(params);
                    mainHandler.obtainMessage(MSG_FINISH, result)
                                                    .sendToTarget();
                    break;
                case MSG_FINISH:
                    // A task cancelled while doInBackground ran delivers no result.
                    if (!cancelled) {
                        onPostExecute((Result) msg.obj);
                    }
                    // Runs on the main thread after delivery and ends the worker thread's loop.
                    workerThread.quit();
                    break;
                case MSG_PROGRESS:
                    // The unchecked cast holds because only publishProgress sends this code, and
                    // it sends its varargs array.
                    onProgressUpdate((Progress[]) msg.obj);
                    break;
            }
        }
    }

    protected abstract Result doInBackground(Params... params);

    @SuppressWarnings("unchecked")
    public void execute(Params... params) {
        this.params = params;
        onPreExecute();
        // onPreExecute has returned before the start message is posted, so doInBackground never
        // overlaps it.
        workHandler.sendEmptyMessage(MSG_START);
    }

    protected final void publishProgress(Progress... values) {
        mainHandler.obtainMessage(MSG_PROGRESS, values)
                            .sendToTarget();
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;

        // quit drops a start message that is still queued. interrupt only sets the thread's flag,
        // which a running doInBackground notices only if it checks for it.
        if (!workerThread.isInterrupted()) {
            try {
                workerThread.quit();
                workerThread.interrupt();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs on the caller's thread. A running doInBackground continues unless it checks
        // isCancelled, and its result is then dropped.
        onCancelled();
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }
}
