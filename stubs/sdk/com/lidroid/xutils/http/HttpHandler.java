// Stand-in for xUtils 2's HttpHandler: a running HttpUtils request.
package com.lidroid.xutils.http;

public class HttpHandler<T> {

    private volatile boolean cancelled;

    /** After this the request's callback is not called. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
