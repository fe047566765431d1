// Stand-in for xUtils 2's ResponseInfo: the result of a successful HttpUtils request.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    /** The response body (String) for send, the downloaded file (File) for download. */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
