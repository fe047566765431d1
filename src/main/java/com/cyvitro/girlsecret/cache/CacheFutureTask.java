/*
 * Wraps a DownloadTask in a FutureTask that yields the given fixed result when it completes. It
 * keeps the task so code holding only the future can reach it.
 */
package com.cyvitro.girlsecret.cache;

import java.util.concurrent.FutureTask;

public class CacheFutureTask extends FutureTask<Object> {
    private final DownloadTask mTask;

    CacheFutureTask(DownloadTask task, Object result) {
        super(task, result);
        mTask = task;
    }

    DownloadTask getTask() {
        return mTask;
    }
}
