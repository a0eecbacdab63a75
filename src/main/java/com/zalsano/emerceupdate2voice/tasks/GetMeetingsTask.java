/*
 * Downloads the signed-in user's meetings, in every language the app offers, and replaces the
 * stored meetings and the programs built from them, reporting whether those programs changed. A
 * text dump of the meeting programs is taken before the deletes and again after the save, and the
 * two are compared. Every exception is caught, so the result is false both when nothing changed
 * and when the call or save fails.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replaces the signed-in user's meetings (Meetings, and the programs made from them for the own
 * schedule: Programs with usedForMeetings, meeting_state and their ProgramLocalization rows) by
 * the backend's, titled in each of the app's languages; true when they changed.
 */
public class GetMeetingsTask extends BaseAsyncTask<Boolean> {

    /**
     * Sorting by _id keeps both dumps in the same row order, so equal data gives equal text and
     * only a real change, such as a new endTime, makes them differ.
     */
    private static final String MEETING_PROGRAMS = "SELECT _id, meeting_state, startTime, endTime, locationId"
            + " FROM Programs WHERE usedForMeetings = 1 ORDER BY _id";

    private final Context context;

    public GetMeetingsTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            JSONObject reply = UserCalls.call("/GetMeetings",
                    new JSONObject().put("languages", new JSONArray(Global.AVAILABLE_LANGUAGES)));
            SQLiteDatabase db = helper.getWritableDatabase();
            String before = dump(db);
            // Runs before the Programs delete, since its subquery finds the localizations through
            // the Programs rows that still exist at this point.
            db.delete("ProgramLocalization", "owner IN (SELECT _id FROM Programs WHERE usedForMeetings = 1)", null);
            db.delete("Programs", "usedForMeetings = 1", null);
            db.delete("Meetings", null, null);
            UserCalls.save(helper, reply);
            return !before.equals(dump(db));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private static String dump(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(MEETING_PROGRAMS, null);
        try {
            return DatabaseUtils.dumpCursorToString(cursor);
        } finally {
            cursor.close();
        }
    }
}
