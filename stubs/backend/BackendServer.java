/*
 * Stand-in for the app's backend server (not available): a small working replacement on the JDK's
 * HTTP server. It serves the endpoints that the app's tasks call from the sample event in data/ and
 * keeps what the app posts, so that later requests see it. Endpoints are listed in README.md.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {

    /** Path of the service on the server, as in the app's backend URL. */
    public static final String SERVICE_PATH = "/meetandmatchsecure.svc";

    /** The backend's named address, which the data's URLs carry; replies carry the server's own. */
    static final String NAMED_URL = "https://api.backend.example" + SERVICE_PATH;

    /** One endpoint: computes the reply from the request and the store. */
    public interface Endpoint {
        JSONObject handle(Request request) throws Exception;
    }

    /** A request: its JSON body (empty for GET) and its query parameters. */
    public static class Request {
        public final JSONObject body;
        public final Map<String, String> query;

        Request(JSONObject body, Map<String, String> query) {
            this.body = body;
            this.query = query;
        }
    }

    /** An error that the reply carries as {"error_id", "text"} with an HTTP status. */
    public static class ApiError extends Exception {
        final int status;
        final int errorId;

        public ApiError(int status, int errorId, String text) {
            super(text);
            this.status = status;
            this.errorId = errorId;
        }
    }

    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Store store;
    private HttpServer server;
    /** NAMED_URL, and the address that replies carry in its place, as they stand in a reply's JSON text. */
    private static final String NAMED_URL_IN_JSON = inJson(NAMED_URL);
    private String urlInJson = NAMED_URL_IN_JSON;

    public BackendServer(File dataDir) throws IOException, JSONException {
        store = new Store(dataDir);
        ContentEndpoints.register(this);
        UserContentEndpoints.register(this);
        UsersEndpoints.register(this);
        TweetsEndpoint.register(this);
    }

    public Store getStore() {
        return store;
    }

    public void register(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Starts on 127.0.0.1 and the given port (0: a free one); returns the service's base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + SERVICE_PATH;
        urlInJson = inJson(url);
        return url;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(SERVICE_PATH)) {
            path = path.substring(SERVICE_PATH.length());
        }
        try {
            if (path.startsWith("/files/")) {
                reply(exchange, 200, Files.readAllBytes(store.file(path.substring("/files/".length())).toPath()));
                return;
            }
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                throw new ApiError(404, 404, "No endpoint " + path);
            }
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            JSONObject result;
            synchronized (store) {
                result = endpoint.handle(new Request(body, query(exchange.getRequestURI().getRawQuery())));
            }
            // every URL on the named address is handed out on this server's own, where it serves the files
            String sent = result.toString().replace(NAMED_URL_IN_JSON, urlInJson);
            reply(exchange, 200, sent.getBytes(StandardCharsets.UTF_8));
        } catch (ApiError e) {
            reply(exchange, e.status, error(e.errorId, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, error(500, String.valueOf(e)));
        }
    }

    /** The text as it stands inside a JSON string (the org.json in use may escape its slashes). */
    private static String inJson(String text) {
        String quoted = JSONObject.quote(text);
        return quoted.substring(1, quoted.length() - 1);
    }

    private static byte[] error(int errorId, String text) {
        return ("{\"error_id\":" + errorId + ",\"text\":" + JSONObject.quote(text) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Runs the stand-in alone: java backend.BackendServer [port] [dataDir]. */
    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(new File(args.length > 1 ? args[1] : "stubs/backend/data"));
        System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
