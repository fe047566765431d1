// Stand-in for xUtils 2's RequestParams: the body of an HttpUtils request. Plain fields are sent as a form,
// with a file among them as multipart/form-data.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RequestParams {

    private final List<String[]> fields = new ArrayList<String[]>();
    private final List<Object[]> files = new ArrayList<Object[]>();

    public void addBodyParameter(String name, String value) {
        fields.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        files.add(new Object[]{name, file});
    }

    /** The plain fields as "a=1&b=2" (URL-encoded, UTF-8). */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        for (String[] field : fields) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(field[0])).append('=').append(encode(field[1]));
        }
        return sb.toString();
    }

    /** Sets the content type on conn and writes the body. */
    public void writeTo(HttpURLConnection conn) throws IOException {
        conn.setDoOutput(true);
        if (files.isEmpty()) {
            byte[] body = toQueryString().getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            return;
        }
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setChunkedStreamingMode(8192);
        OutputStream out = conn.getOutputStream();
        try {
            for (String[] field : fields) {
                write(out, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + field[0] + "\"\r\n"
                        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                write(out, field[1] == null ? "" : field[1]);
                write(out, "\r\n");
            }
            for (Object[] part : files) {
                File file = (File) part[1];
                String type = URLConnection.guessContentTypeFromName(file.getName());
                write(out, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + part[0] + "\"; filename=\""
                        + file.getName() + "\"\r\n"
                        + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                write(out, "\r\n");
            }
            write(out, "--" + boundary + "--\r\n");
        } finally {
            out.close();
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
