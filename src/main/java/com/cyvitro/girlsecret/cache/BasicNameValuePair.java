package com.cyvitro.girlsecret.cache;

/**
 * A request field for the cache downloader; httpcore's pair under this package's name.
 */
public class BasicNameValuePair extends org.apache.http.message.BasicNameValuePair {

    /**
     * A fixed value keeps serialized pairs readable across builds.
     */
    private static final long serialVersionUID = 1L;

    public BasicNameValuePair(String name, String value) {
        super(name, value);
    }
}
