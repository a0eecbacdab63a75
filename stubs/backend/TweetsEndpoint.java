/*
 * Part of the backend stand-in: the event's tweet feed (GET <base>/tweets, which TwitterFeedActivity
 * names), computed from the server's own _Tweets table, newest first.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class TweetsEndpoint {

    private TweetsEndpoint() {
    }

    static void register(BackendServer server) {
        Store store = server.getStore();
        server.register("/tweets", request -> tweets(store));
    }

    /** Every tweet, newest first, with its time in Twitter's own format ("EEE MMM dd HH:mm:ss Z yyyy"). */
    private static JSONObject tweets(Store store) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<JSONObject> rows = store.rows("_Tweets");
        rows.sort((a, b) -> Long.compare(b.optLong("created_at"), a.optLong("created_at")));
        JSONArray tweets = new JSONArray();
        for (JSONObject row : rows) {
            tweets.put(new JSONObject()
                    .put("createdate", format.format(new Date(row.getLong("created_at"))))
                    .put("user_name", row.getString("screen_name"))
                    .put("display_name", row.getString("name"))
                    .put("message_text", row.getString("text"))
                    .put("profile_img", row.optString("profile_image_url")));
        }
        return new JSONObject().put("tweets", tweets);
    }
}
