// Stand-in for the CCP IM service's wire: the IM server can't be had, so messages and their files go over HTTPS
// to the backend stand-in (https://www.sample-app.example/s/api) with this SDK's own commands IM.connect,
// IM.send, IM.poll and IM.confirm (not app commands); files come back by GET from the URL the relay gives.
package com.hisun.phone.core.voice;

import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class MessageRelay {

    static final String API = "https://www.sample-app.example/s/api";
    /** err of a call made with a token that a later login of the same account has replaced. */
    static final String KICKED_OFF = "err.im.kickedOff";

    private static final int TIMEOUT = 20 * 1000;

    /** The relay answered, but refused the call. */
    static final class Refused extends IOException {
        final String err;

        Refused(String err, String message) {
            super(message);
            this.err = err;
        }
    }

    /** A message as polled: its sequence number on the relay and the SDK's message object. */
    static final class Received {
        final long seq;
        final InstanceMsg msg;

        Received(long seq, InstanceMsg msg) {
            this.seq = seq;
            this.msg = msg;
        }
    }

    private MessageRelay() {
    }

    /** Logs account in and returns the token of this login; an earlier login of the account is ended. */
    static String connect(String account) throws IOException {
        Map<String, String> f = fields("IM.connect", null);
        f.put("account", account);
        return string(call(f, null, null), "token");
    }

    /**
     * Sends a text message (data == null) or a file message and returns what the relay made of it:
     * dateCreated, and fileUrl for a file.
     */
    static JSONObject send(String token, String receiver, String msgId, String text, String userData,
            byte[] data, String ext, boolean chunked) throws IOException {
        Map<String, String> f = fields("IM.send", token);
        String fileName = null;
        put(f, "receiver", receiver);
        f.put("msgId", msgId);
        put(f, "message", text);
        put(f, "userData", userData);
        if (data != null) {
            f.put("ext", ext);
            f.put("chunked", String.valueOf(chunked));
            fileName = ext.length() == 0 ? msgId : msgId + "." + ext;
        }
        try {
            return call(f, data, fileName).getJSONObject("res");
        } catch (JSONException e) {
            throw new IOException("bad answer from the relay: " + e.getMessage());
        }
    }

    /** The messages waiting for this login's account; after = highest seq already taken in. */
    static Received[] poll(String token, long after) throws IOException {
        Map<String, String> f = fields("IM.poll", token);
        f.put("after", String.valueOf(after));
        try {
            JSONArray datas = call(f, null, null).getJSONObject("res").getJSONArray("datas");
            Received[] out = new Received[datas.length()];
            for (int i = 0; i < out.length; i++) {
                JSONObject m = datas.getJSONObject(i);
                out[i] = new Received(m.getLong("seq"), message(m));
            }
            return out;
        } catch (JSONException e) {
            throw new IOException("bad answer from the relay: " + e.getMessage());
        }
    }

    static void confirm(String token, String[] msgIds) throws IOException {
        Map<String, String> f = fields("IM.confirm", token);
        StringBuilder ids = new StringBuilder();
        for (String id : msgIds) {
            ids.append(ids.length() == 0 ? "" : ",").append(id);
        }
        f.put("msgIds", ids.toString());
        call(f, null, null);
    }

    /** Writes the file behind url (a fileUrl the relay gave) to target. */
    static void getFile(String url, File target) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new FileNotFoundException("no such file on the relay: " + url);
            }
            byte[] data = readAll(conn.getInputStream());
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            OutputStream out = new FileOutputStream(target);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    static byte[] read(File file) throws IOException {
        return readAll(new FileInputStream(file));
    }

    private static InstanceMsg message(JSONObject m) throws JSONException {
        String msgId = m.getString("msgId");
        String date = m.getString("dateCreated");
        String sender = m.getString("sender");
        String receiver = m.getString("receiver");
        if (m.has("fileUrl")) {
            return new IMAttachedMsg(msgId, date, sender, receiver, m.getString("fileUrl"), m.optString("ext"),
                    opt(m, "userData"), m.optBoolean("chunked"));
        }
        return new IMTextMsg(msgId, date, sender, receiver, opt(m, "message"), opt(m, "userData"));
    }

    private static String opt(JSONObject m, String key) throws JSONException {
        return m.isNull(key) ? null : m.getString(key);
    }

    private static String string(JSONObject answer, String key) throws IOException {
        try {
            return answer.getJSONObject("res").getString(key);
        } catch (JSONException e) {
            throw new IOException("bad answer from the relay: " + e.getMessage());
        }
    }

    private static Map<String, String> fields(String cmd, String token) {
        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("cmd", cmd);
        put(f, "token", token);
        return f;
    }

    private static void put(Map<String, String> f, String key, String value) {
        if (value != null) {
            f.put(key, value);
        }
    }

    /** Posts the fields (and a file as part "file", then multipart) and returns the answer if its err is "ok". */
    private static JSONObject call(Map<String, String> fields, byte[] file, String fileName) throws IOException {
        byte[] body;
        String type;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (file == null) {
            type = "application/x-www-form-urlencoded; charset=UTF-8";
            for (Map.Entry<String, String> e : fields.entrySet()) {
                out.write((URLEncoder.encode(e.getKey(), "UTF-8") + "=" + URLEncoder.encode(e.getValue(), "UTF-8")
                        + "&").getBytes("UTF-8"));
            }
        } else {
            String boundary = UUID.randomUUID().toString();
            type = "multipart/form-data; boundary=" + boundary;
            for (Map.Entry<String, String> e : fields.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write(file);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        body = out.toByteArray();

        HttpURLConnection conn = (HttpURLConnection) new URL(API).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", type);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("relay answered HTTP " + conn.getResponseCode());
            }
            JSONObject answer = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
            if (!"ok".equals(answer.optString("err"))) {
                throw new Refused(answer.optString("err"), answer.optString("errMsg"));
            }
            return answer;
        } catch (JSONException e) {
            throw new IOException("bad answer from the relay: " + e.getMessage());
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
