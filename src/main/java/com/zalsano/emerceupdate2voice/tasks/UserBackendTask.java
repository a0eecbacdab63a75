package com.zalsano.emerceupdate2voice.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the tasks that act for the user on the backend: it posts a body that names the user
 * (UserCalls.call), lets the task work on the reply with the data helper,
 * shows a progress dialog when asked and, on failure, the error in its activity.
 */
public abstract class UserBackendTask<Result> extends BaseAsyncTask<Result> {

    private final Result failure;

    /**
     * @param failure the result of a failed run
     */
    protected UserBackendTask(Context context, boolean showProgress, Result failure) {
        super(context, showProgress);
        this.failure = failure;
    }

    @Override
    protected Result doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            return run(helper);
        } catch (Exception e) {
            e.printStackTrace();
            if (showsErrors()) {
                UserCalls.showError(getContext(), e);
            }
            return failure;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }


    /**
     * The task's work with the backend and the database; any exception makes the run fail.
     */
    protected abstract Result run(SQLiteDataHelper helper) throws Exception;

    /**
     * Whether a failure is shown here; false for tasks whose callers show their own.
     */
    protected boolean showsErrors() {
        return true;
    }

    /**
     * Posts the body as the signed-in user (UserCalls.call); an error reply throws.
     */
    protected JSONObject call(String path, JSONObject body) throws IOException, JSONException, UserCalls.BackendError {
        return UserCalls.call(path, body);
    }

    /**
     * Sets a flag column to 1 for the rows with the given ids and to 0 for all others.
     */
    protected static void markIds(SQLiteDataHelper helper, String table, String column, JSONArray ids) throws JSONException {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, 0);
        db.update(table, values, null, null);
        values.put(column, 1);
        for (int i = 0; i < ids.length(); i++) {
            db.update(table, values, "_id = ?", new String[]{String.valueOf(ids.getInt(i))});
        }
    }

    /**
     * The picture behind a uri, base64 encoded for a JSON body.
     */
    protected static String encodeImage(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            in.close();
        }
    }
}
