package com.zalsano.emerceupdate2voice.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that delegates the query to a CursorLoaderWorker and owns the returned cursor, closing it
 * when replaced, cancelled or reset.
 */
public class CommonCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor mCursor;

    private Bundle mArguments;
    private CursorLoaderWorker mLoadWorker;
    private Context context;

    public CommonCursorLoader(Context context, Bundle arguments, CursorLoaderWorker loadWorker) {
        super(context);
        this.context = context;
        mArguments = arguments;
        mLoadWorker = loadWorker;
    }

    @Override
    public Cursor loadInBackground() {
        return mLoadWorker.loadCursor(context, mArguments);
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(Cursor cursor) {
        // A reset loader keeps no cursor, so the held and delivered ones are closed and the result dropped.
        if (isReset()) {
            releaseResources(cursor);
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (mCursor != null) {
                releaseResources(mCursor);
                mCursor = null;
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        // The previous cursor is closed only if it differs from the new one, so redelivering the
        // same cursor does not close it under the client.
        if (oldCursor != null && oldCursor != cursor) {
            releaseResources(oldCursor);
        }
        if (isStarted()) {
            super.deliverResult(mCursor);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }

        // Reloads when content changed or nothing is cached yet; a cached cursor is shown first
        // meanwhile.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A cancelled load's cursor is never delivered, so it must be closed here.
        releaseResources(cursor);
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();
        if (mCursor != null) {
            releaseResources(mCursor);
            mCursor = null;
        }
    }

    private void releaseResources(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public interface CursorLoaderWorker {
        Cursor loadCursor(Context context, Bundle arguments);
    }
}
