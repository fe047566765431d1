package com.cyvitro.girlsecret.cache;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP client of the cache downloader: a DefaultHttpClient with a user agent, 20 s timeouts and
 * gzip transfer; close() shuts its connections down.
 */
public final class MyHttpClient {

    /**
     * The same 20 s applies to connecting and to waiting for data on the socket.
     */
    private static final int TIMEOUT = 20 * 1000;

    private final DefaultHttpClient mClient;

    private MyHttpClient(HttpParams params) {
        mClient = new DefaultHttpClient(params);
    }

    /**
     * @param userAgent sent with every request
     * @param context   not needed by this client; kept for the callers' signature
     */
    public static MyHttpClient newInstance(String userAgent, Context context) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        // Pooled connections are not probed before reuse, which saves a check on every request.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new MyHttpClient(params);
    }

    /**
     * Runs the request, asking for a gzip body; read it with getUngzippedContent.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // An Accept-Encoding the caller already set is left as it is.
        if (!request.containsHeader("Accept-Encoding")) {
            request.addHeader("Accept-Encoding", "gzip");
        }
        return mClient.execute(request);
    }

    public void close() {
        // The client cannot run further requests after its connection manager is shut down.
        mClient.getConnectionManager().shutdown();
    }

    /**
     * The body of the entity, unzipped when it came gzip-encoded; null for a null entity.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        // An entity that yields no stream also gives null.
        InputStream in = entity.getContent();
        if (in == null) {
            return null;
        }
        Header encoding = entity.getContentEncoding();
        // Any Content-Encoding value containing "gzip", in any case, is unzipped, e.g. "GZIP" or
        // "x-gzip".
        if (encoding != null && encoding.getValue() != null
                && encoding.getValue().toLowerCase().contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        return in;
    }
}
