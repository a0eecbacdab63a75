package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.UserRelatedDataLoader;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.network.NetworkRequest;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Brings the local content up to the backend's: the changes since the stored version
 * (DIFF_UPDATE), or the whole content of one event by its code (PUBLIC_EVENT, PRIVATE_EVENT).
 * Its static helpers write any content reply ("tables", "deleted", images) for the other tasks.
 */
public class DiffUpdateTask extends AsyncTaskCompat<Void, Void, DiffUpdateTask.UpdateResult> {

    public enum Mode {
        DIFF_UPDATE, PUBLIC_EVENT, PRIVATE_EVENT
    }

    /**
     * Outcome of a run; the event id is set when an event was downloaded.
     */
    public static class UpdateResult {
        private final boolean success;
        private final int eventId;

        public UpdateResult(boolean success, int eventId) {
            this.success = success;
            this.eventId = eventId;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getEventId() {
            return eventId;
        }
    }

    /**
     * True while any run is in progress, so that a second one is not started.
     */
    public static boolean isUpdateRun = false;
    /**
     * When the last diff update finished (System.currentTimeMillis()), 0 before the first.
     */
    public static long lastUpdateTime = 0;

    /**
     * Content tables with their own localization table (owner column) and the action type under
     * which Localizations and TagsRelations keep their rows (0: none).
     */
    private static final String[][] OWNED_ROWS = {
            {"Programs", "ProgramLocalization", "1"}, {"Exhibitors", "ExhibitorLocalization", "2"},
            {"Locations", "LocationLocalization", "3"}, {"Speakers", "SpeakerLocalization", "4"},
            {"News", "NewsLocalization", "5"}, {"Sponsors", "SponsorLocalization", "6"},
            {"Novelties", "NoveltiesLocalization", "13"}, {"TouristInfo", "TouristicInfoLocalization", "15"},
            {"PublicEvents", "EventLocalization", "27"}, {"Facilities", "FacilityLocalization", "29"},
            {"MMUsers", "MMUserLocalization", "62"}, {"TimeLineMessages", null, "66"},
            {"MyContent", null, "71"}, {"ContentPages", "ContentPageLocalization", "1003"},
            {"Floors", "FloorLocalization", "0"}, {"Buildings", "BuildingLocalization", "0"},
            {"categories", "CategoryLocalization", "0"}, {"Contentlist", "ContentListLocalization", "0"},
            {"LooknFeel", "LFLocalization", "0"}, {"labels", "LabelsModelLocalization", "0"},
            {"Polls", "PollLocalization", "0"}, {"PollAnswers", "PollAnswerLocalization", "0"},
            {"sections", "SectionLocalization", "0"}, {"Tags", "TagsLocalization", "0"},
            {"TagGroups", "TagGroupsLocalization", "0"}, {"Ranges", "RangeLocalization", "0"},
            {"TimeLineLocations", "TimeLineLocationLocalization", "0"}, {"Auctions", "AuctionLocalization", "0"},
            {"Participants", "ParticipantLocalization", "0"}, {"VideoAlbums", "VideoAlbumsLocalization", "0"},
            {"VideoItems", "VideoItemsLocalization", "0"}, {"PushNotification", "PushNotificationsLocalization", "0"}
    };

    private final Context context;
    private final Mode mode;
    private final String code;
    private final boolean loadUserData;

    /**
     * @param code         the event's code in the event modes
     * @param loadUserData start UserRelatedDataLoader with the result once the run is done
     */
    public DiffUpdateTask(Context context, Mode mode, String code, boolean loadUserData) {
        this.context = context;
        this.mode = mode;
        this.code = code;
        this.loadUserData = loadUserData;
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected void onPreExecute() {
        isUpdateRun = true;
    }

    @Override
    protected UpdateResult doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            JSONObject body = new JSONObject();
            JSONObject reply;
            if (mode == Mode.DIFF_UPDATE) {
                body.put("version", ConfigUnits.getInt(helper, "curVersion"));
                body.put("events", helper.getPreparedQueries().getAllDownloadedEventsCodes(context));
                reply = Network.callBackend("/DiffUpdate", body);
            } else {
                body.put("code", code).put("private", mode == Mode.PRIVATE_EVENT);
                reply = Network.callBackend("/GetEvent", body);
            }
            if (reply.has("error_id")) {
                return new UpdateResult(false, 0);
            }

            int eventId = reply.optInt("event_id");
            GetPublicEventsTask.keepEventFlags(helper, reply.optJSONObject("tables"));
            saveContent(helper, reply);
            if (mode == Mode.DIFF_UPDATE) {
                ConfigUnits.saveToConfig(helper, "curVersion", String.valueOf(reply.getInt("version")), true);
            } else {
                helper.getWritableDatabase().execSQL("UPDATE PublicEvents SET isDownload = 1 WHERE _id = ?",
                        new Object[]{eventId});
            }
            return new UpdateResult(true, eventId);
        } catch (Exception e) {
            e.printStackTrace();
            return new UpdateResult(false, 0);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Override
    protected void onPostExecute(UpdateResult result) {
        isUpdateRun = false;
        if (mode == Mode.DIFF_UPDATE) {
            lastUpdateTime = System.currentTimeMillis();
        }
        if (loadUserData) {
            UserRelatedDataLoader.getInstance().startLoading(context.getApplicationContext(), result.isSuccess());
        }
    }

    /**
     * Writes a content reply: its "deleted" ids, its "tables" rows, then the image files.
     */
    public static void saveContent(SQLiteDataHelper helper, JSONObject reply) throws JSONException {
        deleteTables(helper, reply.optJSONObject("deleted"));
        saveTables(helper, reply.optJSONObject("tables"));
        downloadImages(reply.optJSONObject("tables"));
    }

    /**
     * Writes {"Table": [rows keyed by column names]} with one parameterized INSERT OR REPLACE per
     * row, in one transaction. Only the columns the local table has are written, so a row may
     * carry the server's own fields (such as the eventId that scopes it to an event).
     */
    public static void saveTables(SQLiteDataHelper helper, JSONObject tables) throws JSONException {
        if (tables == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Iterator<String> it = tables.keys(); it.hasNext(); ) {
                String table = it.next();
                Set<String> columns = columnsOf(db, table);
                JSONArray rows = tables.getJSONArray(table);
                for (int i = 0; i < rows.length() && !columns.isEmpty(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    List<String> names = new ArrayList<>();
                    List<Object> values = new ArrayList<>();
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String column = keys.next();
                        if (columns.contains(column)) {
                            Object value = row.get(column);
                            names.add("`" + column + "`");
                            values.add(value == JSONObject.NULL ? null
                                    : value instanceof Boolean ? (Boolean) value ? 1 : 0 : value);
                        }
                    }
                    String marks = TextUtils.join(",", Collections.nCopies(names.size(), "?"));
                    db.execSQL("INSERT OR REPLACE INTO `" + table + "` (" + TextUtils.join(",", names)
                            + ") VALUES (" + marks + ")", values.toArray());
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes {"Table": [ids]}: the rows by _id, their localizations and tag relations.
     */
    public static void deleteTables(SQLiteDataHelper helper, JSONObject deleted) throws JSONException {
        if (deleted == null) {
            return;
        }
        for (Iterator<String> it = deleted.keys(); it.hasNext(); ) {
            String table = it.next();
            JSONArray keys = deleted.getJSONArray(table);
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < keys.length(); i++) {
                // rows without an _id are keyed by their values on the server; their owner's
                // deletion takes them along
                if (TextUtils.isDigitsOnly(keys.getString(i))) {
                    ids.add(keys.getString(i));
                }
            }
            if (!ids.isEmpty()) {
                deleteRows(helper, table, TextUtils.join(",", ids));
            }
        }
    }

    /**
     * Deletes rows of a table by their comma separated _ids, with their localizations and tag
     * relations.
     */
    public static void deleteRows(SQLiteDataHelper helper, String table, String ids) {
        helper.deleteItems(ids, table, "_id");
        for (String[] owned : OWNED_ROWS) {
            if (owned[0].equals(table)) {
                if (owned[1] != null) {
                    helper.deleteItems(ids, owned[1], "owner");
                }
                int actionType = Integer.parseInt(owned[2]);
                if (actionType != 0) {
                    helper.deleteLocalizationsItems(ids, actionType);
                    helper.deleteTagsRelations(ids, actionType);
                }
            }
        }
    }

    /**
     * Downloads the files of the reply's rows: "images" rows (_id, url) to
     * ImageUtils.getImageFile(id), floor plans ("Floors" map url) to getImageFileForFloor(id).
     * A file that fails is left out; the next change of its row brings it again.
     */
    public static void downloadImages(JSONObject tables) throws JSONException {
        JSONArray images = tables == null ? null : tables.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            download(image.optString("url"), ImageUtils.getImageFile(image.getInt("_id")));
        }
        JSONArray floors = tables == null ? null : tables.optJSONArray("Floors");
        for (int i = 0; floors != null && i < floors.length(); i++) {
            JSONObject floor = floors.getJSONObject(i);
            download(floor.optString("map"), ImageUtils.getImageFileForFloor(floor.getInt("_id")));
        }
    }

    /**
     * Downloads a url over the file (replacing it); false when there is no url or it fails.
     */
    public static boolean download(String url, File file) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Network.downloadImage(true, file, new NetworkRequest(url, null, NetworkRequest.Method.GET));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static Set<String> columnsOf(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(`" + table + "`)", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }
}
