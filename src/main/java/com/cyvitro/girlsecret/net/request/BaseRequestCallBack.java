/*
 * xUtils string callback used by the uploads that parses the reply body as an ApiResponse. It
 * calls onResponseSucceed only when err equals "ok". Other replies, null parses and parse
 * exceptions go to onResponseError, which does nothing by default, and transport failures are
 * ignored by default.
 */
package com.cyvitro.girlsecret.net.request;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

/**
 * 网络请求类请求回调类
 * 
 * 继承此类后，onResponseSucceed 会被回调，使用者可以自定义请求成功后的执行方法，
 * 不必考虑网络状态，网络状态被统一处理
 */
public abstract class BaseRequestCallBack extends RequestCallBack<String> {

	@Override
	public void onFailure(HttpException error, String msg) {

	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		String jsonString = responseInfo.result;
		ApiResponse res;
		try {
			res = ApiResponse.parse(jsonString);
			// Putting the literal first keeps the comparison from throwing when err is null.
			if (res != null && "ok".equals(res.err)) {
				onResponseSucceed(res);
			} else {
				onResponseError(res);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Passes null on a parse exception, so overrides of onResponseError must accept null.
			onResponseError(null);
		}

	}

	protected abstract void onResponseSucceed(ApiResponse res);

	protected void onResponseError(ApiResponse res) {

	}

}
