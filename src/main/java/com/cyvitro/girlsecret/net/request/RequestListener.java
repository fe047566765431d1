package com.cyvitro.girlsecret.net.request;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 * @param <T>
 */
public interface RequestListener<T> extends Response.Listener<T>, Response.ErrorListener {

	/**
	 * 设置当前的request
	 * 
	 * @param request
	 */
	void setRequest(Request<T> request);

	/**
	 * 释放所有listener，避免内存泄露
	 */
	void release();

}
