/*
 * Adapts Volley's separate success and error callbacks to one ApiListener. It forwards the request
 * set through setRequest and turns each VolleyError into a DescribableException. After release
 * drops the listener, later callbacks do nothing.
 */
package com.cyvitro.girlsecret.net.request;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.cyvitro.girlsecret.exception.DescribableException;

public class ListenerWrap<T> implements RequestListener<T> {

	private ApiListener<T> listener;
	/**
	 * Stays null until setRequest is called; BaseApi binds it just before queueing.
	 */
	private Request<T> request;

	public ListenerWrap(ApiListener<T> listener) {
		this.listener = listener;
	}

	@Override
	public void setRequest(Request<T> request) {
		this.request = request;
	}

	@Override
	public void onResponse(T response) {
		if (listener != null) {
			listener.onResponse(request, response);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (listener != null) {
			listener.onError(request,
					DescribableException.createFromVolleyError(error));
		}
	}

	@Override
	public void release() {
		listener = null;
	}

}
