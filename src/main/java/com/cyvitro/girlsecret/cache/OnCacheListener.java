/*
 * Callback contract for a cache request: one method reports a response object, the other a
 * CacheException, each with message code and request.
 */
package com.cyvitro.girlsecret.cache;

import com.cyvitro.girlsecret.cache.exception.CacheException;

public interface OnCacheListener {
	public void onCacheSuccess(int messageWhat, RequestInfo taskInfo, Object responseObj);

	public void onCacheFailed(int messageWhat, RequestInfo taskInfo, CacheException error);
}
