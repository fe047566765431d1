// Stand-in for xUtils 2's HttpRequest: holds the HTTP methods HttpUtils.send takes.
package com.lidroid.xutils.http.client;

public final class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }

    private HttpRequest() {
    }
}
