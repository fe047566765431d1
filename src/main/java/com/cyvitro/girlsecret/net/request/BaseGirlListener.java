/*
 * Base ApiListener that sends each API reply either to the subclass's success handler or to a
 * default business-error handler. That handler logs the user out when the reply demands a login,
 * then toasts the server's message or logs it. Connection errors are passed to ResponseHelper, and
 * a cancel flag makes replies be ignored.
 */
package com.cyvitro.girlsecret.net.request;

import android.text.TextUtils;

import com.android.volley.Request;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.ResponseHelper;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.ToastUtil;

public abstract class BaseGirlListener implements ApiListener<ApiResponse> {

	/**
	 * While true, onResponse ignores replies; onError is still handled.
	 */
	private boolean isCanceled = false;

	/**
	 * 设置是否取消处理
	 * 
	 * @param cancel
	 *            true: 取消；false: 不取消。
	 */
	public void setCancel(boolean cancel) {
		isCanceled = cancel;
	}

	@Override
	public void onResponse(Request<ApiResponse> request, ApiResponse data) {
		if (!isCanceled) {
			// A null request skips the error check and goes straight to onResponseSucceed.
			if (request != null && !ResponseHelper.checkAndHandleError(request, data)) {
				onResponseError(request, data);
			} else {
				onResponseSucceed(request, data);
			}
		}
	}

	@Override
	public void onError(Request<ApiResponse> request,
			DescribableException error) {
		ResponseHelper.handleConnectError(request, error);
	}

	/**
	 * 业务层的错误，调用此方法，基类可以重写
	 * 
	 * @param request
	 * @param data
	 */
	protected void onResponseError(Request<ApiResponse> request,
			ApiResponse data) {
		if (data != null) {
			if (data.isNeedLoginErr()) {
				UserManager.logout();
			}
			String err = "";
			// The user-facing message wins over errMsg; if both are null, err stays empty.
			if(data.errUserMsg != null){
				err = data.errUserMsg;
			} else if(data.errMsg != null){
				err = data.errMsg;
			}
			// Toasts only when the application instance exists and the message is non-empty;
			// otherwise the message is logged as an error.
			if (SecretApplication.getInstance()!=null&&!TextUtils.isEmpty(err)) {
				ToastUtil.shortToast(SecretApplication.getInstance(), err);
			}else{
				LogCat.e(err);
			}
		}

	}

	protected void onNeedLoginErr() {

	}

	/**
	 * 请求成功，
	 * 
	 * @param request
	 * @param data
	 */
	protected abstract void onResponseSucceed(Request<ApiResponse> request,
			ApiResponse data);
}
