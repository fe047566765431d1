/*
 * Volley request that takes its parameters from a ParamBuild and parses replies into ApiResponse.
 * GET and DELETE put the parameters in the query string in getUrl; other methods supply them
 * through getParams, which Volley encodes into the body. The ParamBuild also provides Volley's
 * cache key and the disk-cache key. Parsing runs off the main thread: the body is decoded and
 * parsed, then written to the disk string cache when cacheTime is non-zero and err is "ok".
 * deliverResponse then hands the result to the listener and releases it.
 */
package com.cyvitro.girlsecret.net.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cyvitro.girlsecret.cache.disklrucache.DiskLruStringCache;
import com.cyvitro.girlsecret.utils.LogCat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ApiRequest extends Request<ApiResponse> {

	private final RequestListener<ApiResponse> listener;


	/**
	 * getCacheKey and the disk-cache write need this non-null; getParams returns null params when
	 * it is absent.
	 */
	public final ParamBuild paramBuild;

    /**
     * Lifetime passed to DiskLruStringCache; 0 turns off the disk write in parseNetworkResponse.
     */
    private long cacheTime;

    /**
     * Only stored and returned by this class.
     */
    private boolean isCache;

	public ParamBuild getParamBuild() {
		return paramBuild;
	}

	public ApiRequest(String url, ParamBuild paramBuild, RequestListener<ApiResponse> listener) {
		// Method 1 is Volley's Method.POST, so this form sends its params in the body.
		this(1, url, paramBuild, listener);
	}

	public ApiRequest(int method, String url, ParamBuild paramBuild,
					  RequestListener<ApiResponse> listener) {
		super(method, url, listener);
		this.listener = listener;
		this.paramBuild = paramBuild;
		cacheTime = 0;
		// Initial timeout 10*1000 = 10000 ms, with Volley's default retry count and backoff; the
		// other constructors use the same policy.
		setRetryPolicy(new DefaultRetryPolicy(
				10*1000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	public ApiRequest(int method, String url, ParamBuild paramBuild, long cacheTime,
					  RequestListener<ApiResponse> listener) {
		super(method, url, listener);
		this.listener = listener;
		this.paramBuild = paramBuild;
		this.cacheTime = cacheTime;
		setRetryPolicy(new DefaultRetryPolicy(
				10*1000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

    public ApiRequest(int method, String url, ParamBuild paramBuild, long cacheTime, boolean isCache,
                      RequestListener<ApiResponse> listener) {
        super(method, url, listener);
        this.listener = listener;
        this.paramBuild = paramBuild;
        this.cacheTime = cacheTime;
        this.isCache = isCache;
        setRetryPolicy(new DefaultRetryPolicy(
                10*1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Any builder error becomes AuthFailureError, the only checked exception Volley lets
		// getParams throw.
		try {
			return paramBuild == null ? null : paramBuild.get();
		} catch (Exception e) {
			LogCat.e(e);
			throw new AuthFailureError();
		}
	}

	@Override
	protected Response<ApiResponse> parseNetworkResponse(NetworkResponse response) {
		Response<ApiResponse> result;
		try {
			// The charset comes from the Content-Type header, with Volley's default when none is
			// named.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			LogCat.i("request url : " , getUrl() , "\n" , jsonString);
			ApiResponse res = ApiResponse.parse(jsonString);

			// This branch only logs; shouldCache is Volley's own HTTP-cache flag, separate from
			// the disk write below.
			if (res != null && res.err.equals("ok") && shouldCache()) {
				LogCat.i("cache request url : " , getUrl());
			}

            // Stores the raw JSON text under the ParamBuild key for cacheTime; a reply with any
            // err other than "ok" is never stored.
            if(cacheTime != 0 && res != null && "ok".equals(res.err)) {
                DiskLruStringCache.getInstance().putString(getParamBuild().getCacheKey(), jsonString, cacheTime);
            }
			// Volley's cache entry comes from the HTTP headers, not from cacheTime.
			result = Response.success(res, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (Exception e) {
			result = Response.error(new ParseError(e));
		}

		return result;
	}

	@Override
	protected void deliverResponse(ApiResponse response) {
		// release is called only after onResponse returns; if onResponse throws, release is not
		// reached.
		listener.onResponse(response);
		listener.release();
	}

	@Override
	public String getCacheKey() {
		// Volley keys its response cache by this value instead of by the URL.
		return paramBuild.getCacheKey();
	}

	@Override
	public String getUrl() {
		// Parameters are encoded for every method, but only GET and DELETE use the result.
		String paramString = this.encodeParameters(paramBuild, getParamsEncoding());
		String url;
		switch (this.getMethod()) {
			case Method.GET:
			case Method.DELETE:
				// Example: a GET with params {q:"a b"} gets "?q=a+b" appended, because URLEncoder
				// turns a space into "+"; no params leaves the URL unchanged.
				url = TextUtils.isEmpty(paramString) ?
					super.getUrl() : String.format("%s?%s", super.getUrl(), paramString);
				break;
			default: 
				url = super.getUrl();
				break;
		}
		return url;
	}

	private String encodeParameters(ParamBuild paramBuilder, String paramsEncoding) {
		Map<String, String> params;
		try {
			// A null builder or a failing get() gives null, which getUrl treats as no parameters.
			params = paramBuilder.get();
		} catch (Exception e) {
			return null;
		}

		try {
			StringBuilder encodedParams = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Entries with a null or empty key or value are left out of the query string.
				if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) continue;

				encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
				encodedParams.append('=');
				encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
				encodedParams.append('&');
			}
			return encodedParams.toString();
		} catch (UnsupportedEncodingException uee) {
			// Volley's default params encoding is UTF-8, so this is reached only with another
			// encoding name.
			throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A new empty map on each call, so this request adds no headers of its own.
		Map<String,String> header = new HashMap<String,String>();
		return header;
	}

    public boolean isCache() {
        return isCache;
    }

    public void setIsCache(boolean isCache) {
        this.isCache = isCache;
    }

}
