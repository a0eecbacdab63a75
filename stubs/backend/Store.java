/*
 * Part of the backend stand-in: the server's data. Tables of rows keyed by the app models' column
 * names, loaded from data/*.json ({"tables": {"Name": [rows]}}), each change stamped with a version
 * so that a diff sends only what changed since the client's version. Tables whose name starts with
 * "_" are the server's own (accounts, codes) and never sent.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    private final File dataDir;
    private final Map<String, LinkedHashMap<String, JSONObject>> tables = new LinkedHashMap<>();
    private final Map<String, Integer> rowVersions = new LinkedHashMap<>();
    private final Map<String, Integer> deletedVersions = new LinkedHashMap<>();
    private int version = 1;

    public Store(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            throw new IOException("No data in " + dataDir.getAbsolutePath());
        }
        Arrays.sort(files);
        for (File file : files) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject loaded = data.getJSONObject("tables");
            for (Iterator<String> names = loaded.keys(); names.hasNext(); ) {
                String table = names.next();
                JSONArray rows = loaded.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++) {
                    put(table, rows.getJSONObject(i));
                }
            }
        }
    }

    /** The version of the newest change. */
    public int version() {
        return version;
    }

    /** A file kept beside the data (images, PDFs), by its name under data/files. */
    public File file(String name) {
        return new File(new File(dataDir, "files"), name.replace("..", ""));
    }

    public List<JSONObject> rows(String table) {
        LinkedHashMap<String, JSONObject> rows = tables.get(table);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    /** Rows of a table whose column equals the value (compared as text). */
    public List<JSONObject> find(String table, String column, Object value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows(table)) {
            if (String.valueOf(row.opt(column)).equals(String.valueOf(value))) {
                found.add(row);
            }
        }
        return found;
    }

    public JSONObject first(String table, String column, Object value) {
        List<JSONObject> found = find(table, column, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The next free _id of a table. */
    public int nextId(String table) {
        int max = 0;
        for (JSONObject row : rows(table)) {
            max = Math.max(max, row.optInt("_id"));
        }
        return max + 1;
    }

    /** Inserts or replaces a row (keyed by its _id, else by all its values) as a new change. */
    public JSONObject put(String table, JSONObject row) {
        String key = key(row);
        tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).put(key, row);
        version++;
        rowVersions.put(table + "\u0000" + key, version);
        deletedVersions.remove(table + "\u0000" + key);
        return row;
    }

    public void delete(String table, JSONObject row) {
        String key = key(row);
        LinkedHashMap<String, JSONObject> rows = tables.get(table);
        if (rows != null && rows.remove(key) != null) {
            version++;
            rowVersions.remove(table + "\u0000" + key);
            deletedVersions.put(table + "\u0000" + key, version);
        }
    }

    /** Rows changed after the given version: {"Name": [rows]}; server tables left out. */
    public JSONObject changedSince(int since) throws JSONException {
        JSONObject changed = new JSONObject();
        for (Map.Entry<String, LinkedHashMap<String, JSONObject>> table : tables.entrySet()) {
            if (table.getKey().startsWith("_")) {
                continue;
            }
            JSONArray rows = new JSONArray();
            for (Map.Entry<String, JSONObject> row : table.getValue().entrySet()) {
                if (rowVersions.get(table.getKey() + "\u0000" + row.getKey()) > since) {
                    rows.put(row.getValue());
                }
            }
            if (rows.length() > 0) {
                changed.put(table.getKey(), rows);
            }
        }
        return changed;
    }

    /** Keys (the _id values) of rows deleted after the given version: {"Name": [ids]}. */
    public JSONObject deletedSince(int since) throws JSONException {
        JSONObject deleted = new JSONObject();
        for (Map.Entry<String, Integer> entry : deletedVersions.entrySet()) {
            if (entry.getValue() > since) {
                String[] parts = entry.getKey().split("\u0000", 2);
                if (!parts[0].startsWith("_")) {
                    if (!deleted.has(parts[0])) {
                        deleted.put(parts[0], new JSONArray());
                    }
                    deleted.getJSONArray(parts[0]).put(parts[1]);
                }
            }
        }
        return deleted;
    }

    private static String key(JSONObject row) {
        return row.has("_id") ? String.valueOf(row.opt("_id")) : row.toString();
    }
}
