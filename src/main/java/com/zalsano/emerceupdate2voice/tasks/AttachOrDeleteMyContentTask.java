package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Adds a content item to the user's own content or takes it out, on the backend and then in
 * MyContent's isMy flags.
 */
public class AttachOrDeleteMyContentTask extends UserBackendTask<Boolean> {

    private final int contentId;
    private final boolean attach;

    public AttachOrDeleteMyContentTask(Context context, int contentId, boolean attach) {
        super(context, false, false);
        this.contentId = contentId;
        this.attach = attach;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        JSONObject reply = call("/AttachOrDeleteMyContent", new JSONObject().put("content_id", contentId).put("attach", attach));
        markIds(helper, "MyContent", "isMy", reply.getJSONArray("content_ids"));
        return true;
    }
}
