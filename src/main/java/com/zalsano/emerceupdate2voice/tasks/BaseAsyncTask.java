package com.zalsano.emerceupdate2voice.tasks;

/**
 * A task without parameters or progress that only yields a result.
 */
public abstract class BaseAsyncTask<Result> extends AsyncTaskCompat<Void, Void, Result> {
}
