package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;

/**
 * A task without parameters or progress that only yields a result; given a context it can show a
 * progress dialog while it runs.
 */
public abstract class BaseAsyncTask<Result> extends AsyncTaskCompat<Void, Void, Result> {

    private final Context context;
    private final boolean showProgress;
    private CustomProgressDialog progress;

    public BaseAsyncTask() {
        this(null, false);
    }

    public BaseAsyncTask(Context context) {
        this(context, false);
    }

    public BaseAsyncTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progress = new CustomProgressDialog(context);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
}
