package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.net.Uri;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Works on the user's gallery: fetches all their albums and pictures (GET_MY), renames an album
 * and adds pictures to it (UPDATE_ALBUM), or deletes an album with its pictures (DELETE_ALBUM);
 * the UsersAlbums and UserContent rows follow the backend's.
 */
public class UserGalleryTask extends UserBackendTask<UserGalleryTask.Result> {

    public enum Type {
        GET_MY, UPDATE_ALBUM, DELETE_ALBUM
    }

    /**
     * Outcome of a run.
     */
    public static class Result {
        private final boolean success;

        Result(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    private final Type type;
    private final int albumId;
    private final String title;
    private final List<Uri> images;

    /**
     * @param title  the album's new title (UPDATE_ALBUM); null or empty keeps it
     * @param images pictures to add to the album (UPDATE_ALBUM); may be null
     */
    public UserGalleryTask(Context context, Type type, int albumId, String title, List<Uri> images, boolean showProgress) {
        super(context, showProgress, new Result(false));
        this.type = type;
        this.albumId = albumId;
        this.title = title;
        this.images = images;
    }

    @Override
    protected Result run(SQLiteDataHelper helper) throws Exception {
        JSONObject body = new JSONObject().put("album_id", albumId);
        JSONObject reply;
        if (type == Type.GET_MY) {
            reply = call("/GetMyGallery", body);
            // the reply holds the whole gallery: rows gone from it go here too
            String[] user = {String.valueOf(UsersUtils.getCurrentUserId())};
            helper.getWritableDatabase().delete("UsersAlbums", "user_id = ?", user);
            helper.getWritableDatabase().delete("UserContent", "user_id = ?", user);
        } else if (type == Type.UPDATE_ALBUM) {
            JSONArray encoded = new JSONArray();
            for (int i = 0; images != null && i < images.size(); i++) {
                encoded.put(encodeImage(getContext(), images.get(i)));
            }
            reply = call("/UpdateAlbum", body.put("title", title).put("images", encoded));
        } else {
            reply = call("/DeleteAlbum", body);
        }
        UserCalls.save(helper, reply);
        return new Result(true);
    }
}
