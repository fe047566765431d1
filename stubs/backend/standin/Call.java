// Part of the backend stand-in (see Backend): one API call, its fields, uploaded files and session.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Call {
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final Map<String, String> fileNames = new LinkedHashMap<>();
    public final JsonObject ext = new JsonObject();
    public final String cmd;
    public final Store store;

    Call(Backend backend, HttpExchange ex) throws IOException {
        store = backend.store;
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            multipart(body, "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        cmd = str("cmd");
    }

    /** A field, or "" when absent. */
    public String str(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    public int num(String name) {
        return num(name, 0);
    }

    public int num(String name, int dflt) {
        try {
            return Integer.parseInt(str(name).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** A field that must be given. */
    public String need(String name) throws Backend.Fail {
        String v = str(name);
        if (v.isEmpty()) throw new Backend.Fail("err.param." + name, "Missing " + name);
        return v;
    }

    /** The signed-in user of this call's SPSSID, or null. */
    public JsonObject user() {
        return store.session(str("SPSSID"));
    }

    /** The signed-in user; refuses the call when there is none. */
    public JsonObject me() throws Backend.Fail {
        JsonObject u = user();
        if (u == null) throw new Backend.Fail("err.auth.loginNeed", "Please sign in first");
        return u;
    }

    public int myId() throws Backend.Fail {
        return me().get("userId").getAsInt();
    }

    private void multipart(byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String data = part.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            // "name=", not the "filename=" that follows it in a file part.
            String name = head.replaceAll("(?s).*?[;\\s]name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) {
                files.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
                fileNames.put(name, head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                params.put(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
