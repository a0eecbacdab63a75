package com.zalsano.emerceupdate2voice.tasks;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the thread pool, so that one long task does not hold back the others.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> safeExecute(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
