package com.cyvitro.girlsecret.helper;

import android.content.Context;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

/**
 * <p>
 * 处理返回数据的类
 * </p>
 */
public class ResponseHelper {

	/**
	 * 校验返回码是否合法，若不合法进行弹窗提示
	 * 
	 * @param context
	 * @param code
	 * @param message
	 * @return
	 */
	public static boolean handlerErrorCode(Context context, String code, String message) {
		// Throws NullPointerException when code is null.
		if (!code.equals("ok")) {
			String error;
			error = ResUtil.getString(R.string.link_error);
			ToastUtil.shortToast(context, error);
			// Returns false when the code is not "ok", after showing the toast.
			return false;
		}
		return true;
	}

	/**
	 * 处理不可恢复错误
	 * 
	 * @param request
	 * @param error
	 * @return
	 */
    public static boolean handleConnectError(Request<ApiResponse> request, DescribableException error)
    {
        //接口出错后弹窗
        if(SecretApplication.getInstance() != null)
        ToastUtil.shortToast(SecretApplication.getInstance(), error.errMessage);
        // Logs even when no toast could be shown because the application instance is null.
        LogCat.e("volley error : ", error.code, " : ", error.getMessage());
        return true;
    }

	/**
	 * 校验respone结果是否合法，若不合法进行弹窗提示
	 * 
	 * @param request
	 * @param data
	 * @return
	 */
	public static boolean checkAndHandleError(Request<?> request, ApiResponse data) {
		boolean result = false;

		// A cancelled request reports failure and shows no toast.
		if (request != null && request.isCanceled())
			return false;
		// When data is null and the application instance is also null, the next test dereferences
		// data and throws.
		if (data == null && SecretApplication.getInstance() != null) {
			ToastUtil.shortToast(SecretApplication.getInstance(), R.string.link_error);
		} else if ("ok".equals(data.err)) {
			result = true;
		}
		return result;
	}
}
