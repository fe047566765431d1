// Part of the backend stand-in (see Backend): what the app stored, in memory. Each table is a list
// of JSON objects in insertion order with a numeric id under the table's id field.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Store {
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    public List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds a row under the next id (in field idField) and stamps its time in seconds. */
    public JsonObject insert(String table, String idField, JsonObject row) {
        int id = lastIds.merge(table, 1, Integer::sum);
        row.addProperty(idField, id);
        if (!row.has("createTime")) row.addProperty("createTime", now());
        table(table).add(0, row);
        return row;
    }

    public JsonObject find(String table, String idField, Object id) {
        String want = String.valueOf(id);
        for (JsonObject o : table(table)) {
            JsonElement v = o.get(idField);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(want)) return o;
        }
        return null;
    }

    public List<JsonObject> where(String table, Predicate<JsonObject> p) {
        return table(table).stream().filter(p).collect(Collectors.toList());
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A new session for the user; the SPSSID is what the app sends back on every call. */
    public String login(JsonObject user) {
        String spssid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(spssid, user.get("userId").getAsInt());
        return spssid;
    }

    public void logout(String spssid) {
        sessions.remove(spssid);
    }

    public JsonObject session(String spssid) {
        Integer id = sessions.get(spssid);
        return id == null ? null : find("user", "userId", id);
    }

    public void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    public byte[] file(String path) {
        return files.get(path);
    }

    static String mime(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.endsWith(".zip")) return "application/zip";
        if (p.endsWith(".amr") || p.endsWith(".mp3") || p.endsWith(".aac")) return "audio/*";
        return "application/octet-stream";
    }

    /** res of a list: {"datas":[...], "count": n}. */
    public static JsonObject list(List<JsonObject> rows) {
        JsonObject res = new JsonObject();
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        res.add("datas", a);
        res.addProperty("count", rows.size());
        return res;
    }

    /** One page of rows: from the row after id "lastId" (idField), at most "size" rows. */
    public static List<JsonObject> page(List<JsonObject> rows, String idField, Call c, int dfltSize) {
        int size = c.num("pageSize", c.num("size", dfltSize));
        String after = c.str("lastId").isEmpty() ? c.str("maxId") : c.str("lastId");
        int start = 0;
        if (!after.isEmpty() && !"0".equals(after)) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).get(idField).getAsString().equals(after)) { start = i + 1; break; }
            }
        }
        return new ArrayList<>(rows.subList(Math.min(start, rows.size()), Math.min(start + size, rows.size())));
    }
}
