/*
 * Posts one program rating and its comment to the backend, returning true once call returns and
 * leaving storage to the caller.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Sends the user's rating of a program with a comment; the caller stores the rating.
 */
public class SendScheduleRatingTask extends UserBackendTask<Boolean> {

    private final int rating;
    private final int programId;
    private final String comment;

    public SendScheduleRatingTask(Context context, int rating, int programId, String comment) {
        super(context, false, false);
        this.rating = rating;
        this.programId = programId;
        this.comment = comment;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        // Nothing is written to the database here; true only follows a call that returned.
        call("/SendScheduleRating", new JSONObject().put("program_id", programId).put("rating", rating).put("comment", comment));
        return true;
    }
}
