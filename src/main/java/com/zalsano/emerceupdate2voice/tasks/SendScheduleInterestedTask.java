package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Tells the backend that the user wants more information on a program, or no longer does; the
 * caller stores the flag (Programs.moreInfoOptionON).
 */
public class SendScheduleInterestedTask extends UserBackendTask<Boolean> {

    private final int programId;
    private final boolean remove;

    /**
     * @param remove true to take the interest back
     */
    public SendScheduleInterestedTask(Context context, boolean showProgress, int programId, boolean remove) {
        super(context, showProgress, false);
        this.programId = programId;
        this.remove = remove;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        call("/SendScheduleInterested", new JSONObject().put("program_id", programId).put("interested", !remove));
        return true;
    }
}
