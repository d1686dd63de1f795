package com.alsara.tm.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs background work on single-thread executors and posts the result to the main thread.
 */

public abstract class TaskRunner<PARAMS, BACKGROUND_RESULT> {
    private Future<?> task;
    protected abstract BACKGROUND_RESULT doInBackground(PARAMS[] bgParams);
    protected void onPreExecute() {}
    protected void onPostExecute(BACKGROUND_RESULT bgResult) {}

    /**
     * Created on first use and kept for the lifetime of the process.
     */
    private static Handler mainThreadHandler;
    private static ThreadPoolExecutor uploadExecutor;
    private static ThreadPoolExecutor uiExecutor;

    /**
     * One thread, so uploads run one at a time in submission order, separately from UI tasks.
     */
    protected static ThreadPoolExecutor getUploadExecutor() {
        if (uploadExecutor == null) {
            uploadExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        }
        return uploadExecutor;
    }

    protected static ThreadPoolExecutor getUIExecutor() {
        if (uiExecutor == null) {
            uiExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        }
        return uiExecutor;
    }

    protected static Handler getMainThreadHandler() {
        if (mainThreadHandler == null) {
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }
        return mainThreadHandler;
    }

    /**
     * Requires a prior execute call, because task is null until then.
     */
    public void cancel(boolean interrupt) {
        task.cancel(interrupt);
    }

    /**
     * onPreExecute runs synchronously on the caller's thread before the work is queued.
     */
    public void executeUpload(PARAMS... params) {
        onPreExecute();
        task = getUploadExecutor().submit(() -> runInBackground(params));
    }

    /**
     * Same flow as executeUpload, but queued on the UI executor, so these tasks do not wait behind
     * uploads.
     */
    public void executeUI(PARAMS... params) {
        onPreExecute();
        task = getUIExecutor().submit(() -> runInBackground(params));
    }

    private void runInBackground(PARAMS[] params) {
        final BACKGROUND_RESULT result;
        try {
            result = doInBackground(params);
        } catch (RuntimeException e) {
            // Rethrown on the main thread, so the failure reaches the uncaught exception handler
            // instead of staying in the Future.
            getMainThreadHandler().post(() -> {
                if (!task.isCancelled()) throw e;
            });
            return;
        }
        // The result is posted to the main thread, so onPostExecute can touch views. A task
        // cancelled meanwhile gets no onPostExecute.
        getMainThreadHandler().post(() -> {
            if (!task.isCancelled()) onPostExecute(result);
        });
    }
}
