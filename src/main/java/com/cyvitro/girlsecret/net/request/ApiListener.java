/*
 * Callback pair for a Volley request: the typed response on success, or a DescribableException on
 * failure.
 */
package com.cyvitro.girlsecret.net.request;

import com.android.volley.Request;
import com.cyvitro.girlsecret.exception.DescribableException;

public interface ApiListener<T> {

	void onResponse(Request<T> request, T response);

	void onError(Request<T> request, DescribableException e);
	
}
