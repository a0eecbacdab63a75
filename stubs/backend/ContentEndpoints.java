/*
 * Part of the backend stand-in: the content endpoints (diff update, event download, look & feel,
 * events list, notifications, beacon tags). Content rows that carry an eventId other than 0 belong
 * to that event and reach only clients that downloaded it or send its code.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ContentEndpoints {

    static final List<String> LF_TABLES = Arrays.asList("LooknFeel", "LFLocalization", "LFImage", "LFColor",
            "LooknFeelParameters");
    static final List<String> EVENT_TABLES = Arrays.asList("PublicEvents", "EventLocalization");

    /**
     * Tables that /DiffUpdate leaves to their own endpoints; other endpoint classes add theirs.
     * Images go along with the rows that name them.
     */
    static final Set<String> SERVED_ELSEWHERE = new HashSet<>(Arrays.asList("images", "MMUsers",
            "MMUserLocalization", "LooknFeel", "LFLocalization", "LFImage", "LFColor", "LooknFeelParameters",
            "PublicEvents", "EventLocalization", "PushNotification", "PushNotificationsLocalization"));

    private static final String[] IMAGE_COLUMNS = {"image", "imageMdpi", "imageHdpi", "imageXHdpi", "imageXXHdpi"};

    private ContentEndpoints() {
    }

    static void register(BackendServer server) {
        Store store = server.getStore();
        server.register("/DiffUpdate", request -> diffUpdate(store, request.body));
        server.register("/GetEvent", request -> getEvent(store, request.body));
        server.register("/GetLookAndFeel", request -> lookAndFeel(store, request.body));
        server.register("/GetPublicEvents", request -> publicEvents(store, request.body));
        server.register("/GetNotifications", request -> notifications(store, request.body, -1));
        server.register("/GetUserNotifications", request -> notifications(store, request.body,
                PushEndpoints.checkUser(store, request.body)));
        server.register("/GetInBeaconTags", request -> new JSONObject()
                .put("tables", new JSONObject().put("NearBy", new JSONArray(store.rows("NearBy")))));
        PushEndpoints.register(server);
    }

    /**
     * Content changed since the client's version: common content and that of its events.
     */
    private static JSONObject diffUpdate(Store store, JSONObject body) throws JSONException {
        int since = body.optInt("version");
        Set<Integer> events = eventIds(store, body.optString("events"));
        JSONObject changed = store.changedSince(since);
        JSONObject tables = new JSONObject();
        for (String table : changed.keySet()) {
            if (!SERVED_ELSEWHERE.contains(table)) {
                tables.put(table, rowsOfEvents(changed.getJSONArray(table), events, false));
            }
        }
        JSONObject deleted = store.deletedSince(since);
        for (String table : SERVED_ELSEWHERE) {
            deleted.remove(table);
        }
        return reply(store, tables).put("deleted", deleted);
    }

    /**
     * The whole content of one event by its code; a public download needs a public event.
     */
    private static JSONObject getEvent(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        JSONObject event = store.first("PublicEvents", "code", body.optString("code"));
        if (event == null || !body.optBoolean("private") && !event.optBoolean("isPublic")) {
            throw new BackendServer.ApiError(404, 404, "There is no event with this code.");
        }
        int eventId = event.getInt("_id");
        Set<Integer> events = new HashSet<>(Arrays.asList(eventId));
        JSONObject all = store.changedSince(0);
        JSONObject tables = new JSONObject();
        for (String table : all.keySet()) {
            if (!SERVED_ELSEWHERE.contains(table)) {
                tables.put(table, rowsOfEvents(all.getJSONArray(table), events, true));
            }
        }
        tables.put("PublicEvents", new JSONArray().put(event));
        tables.put("EventLocalization", new JSONArray(store.find("EventLocalization", "owner", eventId)));
        return reply(store, tables).put("event_id", eventId);
    }

    private static JSONObject lookAndFeel(Store store, JSONObject body) throws JSONException {
        int since = body.optInt("version");
        JSONObject changed = store.changedSince(since);
        JSONObject deleted = store.deletedSince(since);
        JSONObject tables = new JSONObject();
        JSONObject lfDeleted = new JSONObject();
        for (String table : LF_TABLES) {
            if (changed.has(table)) {
                tables.put(table, changed.getJSONArray(table));
            }
            if (deleted.has(table)) {
                lfDeleted.put(table, deleted.getJSONArray(table));
            }
        }
        return reply(store, tables).put("deleted", lfDeleted);
    }

    /**
     * The events list: public events and the private ones whose codes the client sends.
     */
    private static JSONObject publicEvents(Store store, JSONObject body) throws JSONException {
        int since = body.optInt("version");
        Set<Integer> privateEvents = eventIds(store, body.optString("events"));
        Set<Integer> visible = new HashSet<>();
        for (JSONObject event : store.rows("PublicEvents")) {
            if (event.optBoolean("isPublic") || privateEvents.contains(event.getInt("_id"))) {
                visible.add(event.getInt("_id"));
            }
        }
        JSONObject changed = store.changedSince(since);
        JSONObject tables = new JSONObject()
                .put("PublicEvents", rowsWith(changed.optJSONArray("PublicEvents"), "_id", visible))
                .put("EventLocalization", rowsWith(changed.optJSONArray("EventLocalization"), "owner", visible));
        JSONObject deleted = store.deletedSince(since);
        JSONObject eventsDeleted = new JSONObject();
        for (String table : EVENT_TABLES) {
            if (deleted.has(table)) {
                eventsDeleted.put(table, deleted.getJSONArray(table));
            }
        }
        return reply(store, tables).put("deleted", eventsDeleted);
    }

    /**
     * Notifications changed since the client's version: common ones (userId -1) or a user's own
     * (rows with is_for_user and that user_id); with only_events just those of the sent events.
     */
    private static JSONObject notifications(Store store, JSONObject body, int userId) throws JSONException {
        JSONObject changed = store.changedSince(body.optInt("version"));
        Set<Integer> events = eventIds(store, body.optString("events"));
        boolean onlyEvents = body.optBoolean("only_events");
        JSONArray notifications = new JSONArray();
        Set<Integer> sent = new HashSet<>();
        JSONArray rows = changed.optJSONArray("PushNotification");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            int eventId = row.optInt("eventId");
            boolean forUser = row.optBoolean("is_for_user");
            if (forUser == (userId != -1) && (!forUser || row.optInt("user_id") == userId)
                    && (eventId == 0 ? !onlyEvents : events.contains(eventId))) {
                notifications.put(row);
                sent.add(row.getInt("_id"));
            }
        }
        JSONObject tables = new JSONObject().put("PushNotification", notifications)
                .put("PushNotificationsLocalization", new JSONArray());
        for (JSONObject localization : store.rows("PushNotificationsLocalization")) {
            if (sent.contains(localization.optInt("owner"))) {
                tables.getJSONArray("PushNotificationsLocalization").put(localization);
            }
        }
        return reply(store, tables);
    }

    /**
     * Ids of the events whose codes a comma separated list names.
     */
    static Set<Integer> eventIds(Store store, String codes) throws JSONException {
        Set<Integer> ids = new HashSet<>();
        for (String code : codes.split(",")) {
            JSONObject event = store.first("PublicEvents", "code", code.trim());
            if (event != null) {
                ids.add(event.getInt("_id"));
            }
        }
        return ids;
    }

    /**
     * Rows of the given events; unless onlyEvents also the common ones (no eventId, or 0).
     */
    private static JSONArray rowsOfEvents(JSONArray rows, Set<Integer> events, boolean onlyEvents) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            int eventId = rows.getJSONObject(i).optInt("eventId");
            if (eventId == 0 ? !onlyEvents : events.contains(eventId)) {
                result.put(rows.getJSONObject(i));
            }
        }
        return result;
    }

    private static JSONArray rowsWith(JSONArray rows, String column, Set<Integer> values) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if (values.contains(rows.getJSONObject(i).optInt(column))) {
                result.put(rows.getJSONObject(i));
            }
        }
        return result;
    }

    /**
     * A content reply: the tables (without empty ones) with the "images" rows they name, and the
     * version the client has then.
     */
    static JSONObject reply(Store store, JSONObject tables) throws JSONException {
        Set<Integer> imageIds = new HashSet<>();
        for (String table : new HashSet<>(tables.keySet())) {
            JSONArray rows = tables.getJSONArray(table);
            if (rows.length() == 0) {
                tables.remove(table);
            }
            for (int i = 0; i < rows.length(); i++) {
                for (String column : IMAGE_COLUMNS) {
                    if (rows.getJSONObject(i).optInt(column) > 0) {
                        imageIds.add(rows.getJSONObject(i).getInt(column));
                    }
                }
            }
        }
        JSONArray images = new JSONArray();
        for (JSONObject image : store.rows("images")) {
            if (imageIds.contains(image.getInt("_id"))) {
                images.put(image);
            }
        }
        if (images.length() > 0) {
            tables.put("images", images);
        }
        return new JSONObject().put("version", store.version()).put("tables", tables);
    }
}
