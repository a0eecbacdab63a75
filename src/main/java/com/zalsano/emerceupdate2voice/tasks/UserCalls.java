package com.zalsano.emerceupdate2voice.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.network.NetworkRequest;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared steps of the networking tasks: a backend call made as the signed-in user, writing the rows
 * of a reply into the database, and showing a failed call in the task's activity.
 */
final class UserCalls {

    private UserCalls() {
    }

    /**
     * Posts the body with the signed-in user's token (Settings user_token) and, unless the body
     * names the user, id (Settings current_user_id).
     */
    static JSONObject call(String path, JSONObject body) throws IOException, JSONException, BackendError {
        if (!body.has("user_id")) {
            body.put("user_id", UsersUtils.getCurrentUserId());
        }
        body.put("token", UsersUtils.getUserToken());
        return check(Network.callBackend(path, body));
    }

    /**
     * The reply itself; one that carries "error_id" throws.
     */
    static JSONObject check(JSONObject reply) throws BackendError {
        if (reply.has("error_id")) {
            throw new BackendError(reply);
        }
        return reply;
    }

    /**
     * Writes a reply's "deleted" ids and "tables" rows, then downloads the files of its "images"
     * rows to ImageUtils.getImageFile(id); a file that fails is left out. Users' rows keep the
     * device's own favourite flags, which the backend does not know, and bring their profile tags
     * (TagsRelations of action type 62) anew when the reply has them.
     */
    static void save(SQLiteDataHelper helper, JSONObject reply) throws JSONException {
        JSONObject tables = reply.optJSONObject("tables");
        JSONArray users = tables == null ? null : tables.optJSONArray("MMUsers");
        if (users != null) {
            keepFavorites(helper, users);
            if (tables.has("TagsRelations")) {
                List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < users.length(); i++) {
                    ids.add(users.getJSONObject(i).getInt("_id"));
                }
                helper.deleteTagsRelations(TextUtils.join(",", ids), 62);
            }
        }
        DiffUpdateTask.deleteTables(helper, reply.optJSONObject("deleted"));
        DiffUpdateTask.saveTables(helper, tables);
        JSONArray images = tables == null ? null : tables.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            try {
                Network.downloadImage(ImageUtils.getImageFile(image.getInt("_id")),
                        new NetworkRequest(image.getString("url"), null, NetworkRequest.Method.GET));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void keepFavorites(SQLiteDataHelper helper, JSONArray users) throws JSONException {
        Set<Integer> favorites = new HashSet<>();
        Cursor cursor = helper.getWritableDatabase().rawQuery("SELECT _id FROM MMUsers WHERE favorite = 1", null);
        try {
            while (cursor.moveToNext()) {
                favorites.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            user.put("favorite", favorites.contains(user.getInt("_id")));
        }
    }

    /**
     * Shows why a call failed (the backend's text, else the connection error) in the activity
     * behind the context; a context without one (the application) shows nothing.
     */
    static void showError(Context context, Exception e) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Network.handleAndShowError(context, e instanceof BackendError ? ((BackendError) e).reply : new JSONObject());
        }
    }

    /**
     * A reply that carries "error_id" and "text".
     */
    static class BackendError extends Exception {
        final JSONObject reply;

        BackendError(JSONObject reply) {
            super(reply.optString("text"));
            this.reply = reply;
        }
    }
}
