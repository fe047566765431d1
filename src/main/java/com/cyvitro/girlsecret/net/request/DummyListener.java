/*
 * ApiListener that ignores both replies and errors, usable wherever a listener is required but the
 * result is not used.
 */
package com.cyvitro.girlsecret.net.request;

import com.android.volley.Request;
import com.cyvitro.girlsecret.exception.DescribableException;

/**
 * 不做任何处理的监听器
 * 
 * @param <T>
 */
public class DummyListener<T> implements ApiListener<T> {

	@Override
	public void onResponse(Request<T> request, T data) {

	}

	@Override
	public void onError(Request<T> request, DescribableException error) {

	}

}
