/*
 * Part of the backend stand-in: push registrations and statistics. The stand-in sends no pushes;
 * it keeps each device's registration (_PushRegistrations: regId, user_id, events it gets
 * notifications for, downloaded events) and the statistics the app posts (_Statistics).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushEndpoints {

    private static final String REGISTRATIONS = "_PushRegistrations";

    private PushEndpoints() {
    }

    static void register(BackendServer server) {
        Store store = server.getStore();
        server.register("/RegisterUserNotifications", request -> registerUser(store, request.body));
        server.register("/UnRegisterUserNotifications", request -> unregisterUser(store, request.body));
        server.register("/RegisterEventNotifications", request -> registerEvent(store, request.body));
        server.register("/UpdateEventsList", request -> updateEventsList(store, request.body));
        server.register("/Statistic", request -> {
            JSONObject row = new JSONObject(request.body.toString())
                    .put("_id", store.nextId("_Statistics")).put("received", System.currentTimeMillis());
            store.put("_Statistics", row);
            return new JSONObject().put("ok", true).put("id", row.getInt("_id"));
        });
    }

    /**
     * The user the body names (user_id) when its token is that account's token; else 401.
     */
    static int checkUser(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        JSONObject account = store.first("_Accounts", "user_id", body.optInt("user_id", -1));
        if (account == null || !account.optString("token").equals(body.optString("token"))) {
            throw new BackendServer.ApiError(401, 401, "Please log in again.");
        }
        return account.getInt("user_id");
    }

    private static JSONObject registerUser(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        String regId = body.optString("regId");
        if (regId.isEmpty()) {
            throw new BackendServer.ApiError(400, 400, "No registration id.");
        }
        JSONObject row = store.first(REGISTRATIONS, "regId", regId);
        if (row == null) {
            row = new JSONObject().put("_id", store.nextId(REGISTRATIONS)).put("regId", regId)
                    .put("events", new JSONArray()).put("downloaded", new JSONArray());
        }
        row.put("user_id", body.optInt("user_id", -1)).put("language", body.optString("language"))
                .put("platform", body.optString("platform"));
        store.put(REGISTRATIONS, row);
        return new JSONObject().put("ok", true).put("regId", regId);
    }

    /**
     * With "all" the device's registration goes; otherwise only its user (log out). A device
     * without a registration has nothing to take back.
     */
    private static JSONObject unregisterUser(Store store, JSONObject body) throws JSONException {
        JSONObject row = store.first(REGISTRATIONS, "regId", body.optString("regId"));
        if (row != null && body.optBoolean("all")) {
            store.delete(REGISTRATIONS, row);
        } else if (row != null && row.optInt("user_id") == body.optInt("user_id")) {
            store.put(REGISTRATIONS, row.put("user_id", -1));
        }
        return new JSONObject().put("ok", true).put("registered", row != null && !body.optBoolean("all"));
    }

    private static JSONObject registerEvent(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        JSONObject row = store.first(REGISTRATIONS, "regId", body.optString("regId"));
        String code = body.optString("code");
        boolean set = "SET".equals(body.optString("mode"));
        if (set && (row == null || store.first("PublicEvents", "code", code) == null)) {
            throw new BackendServer.ApiError(404, 404, "Unknown device or event.");
        }
        if (row != null) {
            JSONArray events = without(row.getJSONArray("events"), code);
            if (set) {
                events.put(code);
            }
            store.put(REGISTRATIONS, row.put("events", events));
        }
        return new JSONObject().put("ok", true).put("events", row == null ? new JSONArray() : row.get("events"));
    }

    /**
     * Keeps the device's downloaded events; with "push" it then gets notifications for exactly those.
     */
    private static JSONObject updateEventsList(Store store, JSONObject body) throws BackendServer.ApiError, JSONException {
        JSONObject row = store.first(REGISTRATIONS, "regId", body.optString("regId"));
        if (row == null) {
            throw new BackendServer.ApiError(404, 404, "Unknown device.");
        }
        JSONArray downloaded = new JSONArray();
        for (String code : body.optString("events").split(",")) {
            if (!code.trim().isEmpty()) {
                downloaded.put(code.trim());
            }
        }
        row.put("downloaded", downloaded);
        if (body.optBoolean("push")) {
            row.put("events", new JSONArray(downloaded.toString()));
        }
        store.put(REGISTRATIONS, row);
        return new JSONObject().put("ok", true).put("events", row.get("events"));
    }

    private static JSONArray without(JSONArray values, String value) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            if (!value.equals(values.getString(i))) {
                result.put(values.getString(i));
            }
        }
        return result;
    }
}
