package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.net.Uri;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.BucketModel;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Creates or changes a goal of the user's bucket list on the backend, uploading a new image or
 * removing the old one when it was changed, and stores the goal the backend keeps in Buckets.
 */
public class SendBucketGoalTask extends UserBackendTask<Boolean> {

    private final BucketModel bucket;
    private final int id;
    private final Uri imageUri;
    private final boolean imageChanged;

    /**
     * @param id           the goal's id, -1 for a new goal
     * @param imageUri     the image to upload when it changed; null with imageChanged removes it
     * @param imageChanged whether an image was picked, taken or cleared
     */
    public SendBucketGoalTask(Context context, BucketModel bucket, int id, Uri imageUri, boolean imageChanged) {
        super(context, false, false);
        this.bucket = bucket;
        this.id = id;
        this.imageUri = imageUri;
        this.imageChanged = imageChanged;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        JSONObject goal = new JSONObject()
                .put("title", bucket.getTitle())
                .put("description", bucket.getDescription())
                .put("status", bucket.getStatus())
                .put("priority", bucket.getPriority())
                .put("isPrivate", bucket.isPrivate())
                // dates as the database keeps them
                .put("dueDate", bucket.getDueDate() == null ? JSONObject.NULL
                        : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.US).format(bucket.getDueDate()));
        JSONObject body = new JSONObject().put("id", id).put("bucket", goal);
        if (imageChanged && imageUri != null) {
            body.put("image", encodeImage(getContext(), imageUri));
        } else if (imageChanged) {
            body.put("remove_image", true);
        }
        UserCalls.save(helper, call("/SendBucketGoal", body));
        return true;
    }
}
