/*
 * Wraps HttpURLConnection for the app's HTTP traffic. doRequest appends query parameters to the
 * URL, copies headers, sets the method and writes a body for POST and PUT, then hands the unsent
 * connection to NetworkResponse. callBackend builds a JSON POST to Global.API_URL on top of it,
 * and downloadImage and downloadFile stream a response body into a file. handleAndShowError turns
 * a backend error reply into a dialog, and sendGoogleAnalytics reports a screen view through the
 * application's tracker. The class keeps no state of its own and only reads Global fields.
 */
package com.zalsano.emerceupdate2voice.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.CoreApplication;
import com.zalsano.emerceupdate2voice.core.Global;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Network {
    public Network() {

    }

    /**
     * Only a connect timeout is set; reads use the connection's default timeout. Request
     * parameters always go into the query string, even for POST and PUT.
     */
    public static NetworkResponse doRequest(NetworkRequest requestData) throws IOException {
        URL url = new URL(appendParamsToUrl(requestData.getUrl(), requestData.getParams()));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(60000); // 60 секунд
        connection.setDoInput(true);

        if (requestData.getHeaders() != null) {
            for (String key : requestData.getHeaders().keySet()) {
                connection.addRequestProperty(key, requestData.getHeaders().get(key));
            }
        }

        NetworkRequest.Method method = requestData.getMethod();
        // setRequestMethod accepts only the names in isMethodPermitted and throws
        // ProtocolException for others. If reflection fails, the stack trace is printed and the
        // connection keeps its default method, GET.
        if (isMethodPermitted(method.name())) {
            connection.setRequestMethod(method.name());
        } else {
            // Нестандартный метод задаётся напрямую через поле HttpURLConnection
            try {
                Field methodField = HttpURLConnection.class.getDeclaredField("method");
                methodField.setAccessible(true);
                methodField.set(connection, method.name());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        // Only POST and PUT carry a body. With null or empty data no output stream is opened, and
        // an explicit zero Content-Length is declared instead.
        if (method == NetworkRequest.Method.POST || method == NetworkRequest.Method.PUT) {
            if (requestData.getData() == null || requestData.getData().length == 0) {
                connection.addRequestProperty("Content-Length", "0");

            } else {
                // getOutputStream throws unless doOutput is set first, so the order of these two
                // lines matters.
                connection.setDoOutput(true);
                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(requestData.getData());
                out.flush();
                out.close();
            }
        }

        // The response is not read here; status and body are read later through the
        // NetworkResponse that wraps this connection.
        return new NetworkResponse(connection);
    }

    /**
     * POSTs a JSON body to a path of the backend (Global.API_URL + path) and returns its JSON reply.
     * An error reply carries "error_id" and "text" (see handleAndShowError); no connection throws.
     */
    public static JSONObject callBackend(String path, JSONObject body) throws IOException, JSONException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept-Language", getAcceptLanguageHeader(Global.currentLanguage));
        // Passing null params leaves the URL without a query string. The body is encoded as UTF-8
        // to match the charset in Content-Type.
        NetworkRequest request = new NetworkRequest(Global.API_URL + path, null, NetworkRequest.Method.POST, headers)
                .setData(body.toString().getBytes("UTF-8"));
        // A reply body that is not a JSON object makes the constructor throw JSONException to the
        // caller.
        return new JSONObject(doRequest(request).readResponse());
    }

    /**
     * An Activity is swapped for its Application so the tracker can be looked up on
     * CoreApplication. Any other context type, or a null tracker, sends nothing. The hit is an app
     * view whose screen name is errorUrl.
     */
    public static void sendGoogleAnalytics(final Context context, String errorUrl) {
        if (TextUtils.isEmpty(errorUrl)) {
            return;
        }

        Context activityContext = context;
        if (context instanceof Activity) {
            activityContext = ((Activity)context).getApplication();
        }
        Tracker tracker = null;

        if (activityContext instanceof CoreApplication) {
            tracker = ((CoreApplication) activityContext).getTracker(CoreApplication.TrackerName.APP_TRACKER);
        }

        if (tracker != null) {
            tracker.setScreenName(errorUrl);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Builds form-urlencoded data, encoding both keys and values, in the map's iteration order.
     * For example, {"a":"x y","b":""} gives "a=x+y&b=", because an empty value encodes to "".
     */
    public static String getParamsAsEncodedData(Map<String, String> params) {
        String encoding = "utf-8";
        if (params == null || params.size() == 0) {
            return "";
        }

        StringBuilder encodedData = new StringBuilder();

        for (String key : params.keySet()) {
            if (encodedData.length() > 0) {
                encodedData.append('&');
            }

            encodedData.append(encodeString(key, encoding));
            encodedData.append('=');
            encodedData.append(encodeString(params.get(key), encoding));
        }
        return encodedData.toString();
    }

    public static String appendParamsToUrl(String baseUrl, Map<String, String> params) {
        String encoding = "utf-8";
        if (params == null || params.size() == 0) {
            return baseUrl;
        }

        StringBuilder url = new StringBuilder();
        url.append(baseUrl);

        int index = 0;
        for (String key : params.keySet()) {
            url.append(index == 0 ? "?" : "&");
            url.append(key);
            url.append("=");
            url.append(encodeString(params.get(key), encoding));
            index++;
        }

        return url.toString();
    }

    /**
     * Null or empty input returns "". An unknown encoding name falls back to the one-argument
     * URLEncoder.encode, which uses the platform default charset.
     */
    public static String encodeString(String toEncode, String encoding) {
        if (TextUtils.isEmpty(toEncode)) {
            return "";
        }

        try {
            return URLEncoder.encode(toEncode, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return URLEncoder.encode(toEncode);
        }
    }

    public static void downloadImage(File toSaveTo, NetworkRequest params) throws IOException {
        downloadImage(false, toSaveTo, params);
    }

    /**
     * An existing file is kept and no request is made unless overwrite is true. Parent directories
     * are not created, so FileOutputStream throws if they are absent.
     */
    public static void downloadImage(boolean overwrite, File toSaveTo, NetworkRequest params) throws IOException {
        if (toSaveTo.exists()) {
            if (overwrite) {
                toSaveTo.delete();
            } else {
                return;
            }
        }
        
        // The stream is obtained before the try, so if doRequest or getInputStream throws, there
        // is nothing to close.
        InputStream is = Network.doRequest(params).getInputStream();
        OutputStream os = null;
        try {
            os = new FileOutputStream(toSaveTo);
            int oneByte = 0;
            byte[] buffer = new byte[2048];
            // The response is copied in chunks of up to 2048 bytes; read returns -1 at the end of
            // the stream.
            while (-1 != (oneByte = is.read(buffer)) ) {
                os.write(buffer, 0, oneByte);
            }
            os.flush();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike downloadImage, an existing file is always replaced. Parent directories are created
     * only when the file does not exist yet.
     */
    public static void downloadFile(File toSaveTo, NetworkRequest params) throws IOException {
        if (toSaveTo.exists()) {
            toSaveTo.delete();
        } else if (toSaveTo.getParentFile() != null){
            toSaveTo.getParentFile().mkdirs();
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            is = Network.doRequest(params).getInputStream();
            os = new FileOutputStream(toSaveTo);
            int oneByte = 0;
            byte[] buffer = new byte[2048];
            while (-1 != (oneByte = is.read(buffer))) {
                os.write(buffer, 0, oneByte);
            }
            os.flush();
            // The streams are closed here and again in finally; the later close calls are wrapped
            // so their IOException is only printed.
            os.close();
            is.close();

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false when there is no active network or it is not connected. getActiveNetworkInfo
     * needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * These are the method names HttpURLConnection.setRequestMethod accepts. The comparison is
     * case-sensitive, so "get" takes the reflection path.
     */
    private static boolean isMethodPermitted(String name) {
        String[] loadPermitted = new String[] {"OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE"};
        for (String item : loadPermitted) {
            if (item.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the reply's "text" only when "error_id" is present and non-null; "text" becomes "" if
     * it is missing. Any other reply, or a null jsonObject (caught as an exception), shows the
     * generic connection-failed message.
     */
    public static void handleAndShowError(final Context context, JSONObject jsonObject) {
        String error;
        try {
            if (!jsonObject.isNull("error_id")) {
                error = jsonObject.optString("text");
            } else {
                error = context.getString(R.string.error_connection_failed);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = context.getString(R.string.error_connection_failed);
        }
        final String message = error;

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.error_dialog_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Returns the language value unchanged, so the header carries Global.currentLanguage exactly
     * as stored.
     */
    public static String getAcceptLanguageHeader(final String language) {
        return language;
    }
}
