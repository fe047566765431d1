/*
 * Sends app API calls through one shared Volley queue, first adding common client fields (version,
 * OS, SDK level, channel, model, signature, device id, session id) to every parameter set. When
 * caching is on globally and a nonzero expiry is given, a cached reply stored under the parameter
 * set's cache key is parsed and handed straight to the listener, and null is returned instead of a
 * request. Otherwise a ListenerWrap is bound to a new ApiRequest and the request is queued. Image
 * and sound uploads and CDN downloads go through xUtils HttpUtils instead, with their own smaller
 * parameter sets.
 */
package com.cyvitro.girlsecret.net.request;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.Global;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.cache.disklrucache.DiskLruStringCache;
import com.cyvitro.girlsecret.net.NetCode;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.StringUtil;

import java.io.File;

/**
 * <p>
 * 所有API请求的基类<br />
 * 例如： String url =NetCode.api();<br />
 * ParamBuild param = ParamBuild.create();<br />
 * param.add("cmd", "User.masterGirlsList");<br />
 * startRequest(url, param, new XXListener());
 * </p>
 */
public class BaseApi {

	/**
	 * Every member is static, so instances are never created.
	 */
	private BaseApi() {
	}

	/**
	 * Built when the class is first loaded, so SecretApplication.getInstance() must already return
	 * a context by then.
	 */
	private static RequestQueue requestQueue = Volley
			.newRequestQueue(SecretApplication.getInstance());

	private static void addToQueue(Request<?> request) {
		requestQueue.add(request);
	}

	/**
	 * 默认模式，不用缓存
	 * 
	 * @param url
	 * @param param
	 * @param listener
	 * @return
	 */
	protected static ApiRequest startRequest(String url, ParamBuild param,
			ApiListener<ApiResponse> listener) {
		// An expiry of 0 makes the three-argument overload skip the disk cache lookup entirely.
		return startRequest(url, param, listener, 0);
	}

	/**
	 * 使用缓存模式
	 * 
	 * @param url
	 * @param param
	 * @param listener
	 * @param expireTime
	 *            过期时间
	 * @return
	 */
	protected static ApiRequest startRequest(String url, ParamBuild param,
			ApiListener<ApiResponse> listener, long expireTime) {
		// Requests from the shorter overloads are always sent as POST.
		return startRequest(Request.Method.POST, url, param, listener, expireTime);
	}


	/**
	 * @param url
	 * @param param
	 * @param listener
	 * @param expireTime
	 *            过期时间
	 * @return
	 */
	public static ApiRequest startRequest(int method, String url,
                                          ParamBuild param, ApiListener<ApiResponse> listener,
                                          long expireTime) {

		// A null builder is replaced so the common fields below can still be added.
		if (param == null) {// 如果为空，需要统一拼装公共参数
			param = ParamBuild.create();
		}
		// The session id is read once and used both for the signature and as the SPSSID field.
		String spssid = UserManager.getSPSSID();
		param.add("_version", SecretApplication.getInstance().getVersionName());
		param.add("_sys", "android");
		param.add("_sysVersion", DeviceUtil.getSDKVersion());
		param.add("_channel", SecretApplication.getInstance().getChannel());
		param.add("_api", "");
		param.add("_model", DeviceUtil.getDeviceModel());
		// The signature depends on the "cmd" value already in the builder, so callers must add
		// "cmd" before calling.
		param.add("_sign", PosterUtil.getPosterSign(spssid, param.get("cmd")));
		param.add("_sdid", SecretApplication.getInstance().getSDID());
		param.add("SPSSID", spssid);

		// On the cache path below, the wrapper is never bound to the request; the listener is
		// called directly instead.
		ListenerWrap<ApiResponse> wrap = new ListenerWrap<ApiResponse>(listener);

		ApiRequest req = new ApiRequest(
				method, url, param,
					expireTime, wrap);

		if (Global.isCache()) {
			if (expireTime != 0) {// 如果没有过期时间，缓存没意义
				if (DiskLruStringCache.getInstance() != null) {
					LogCat.i("开始从缓存拿数据");
				}

				// The cache key is taken after the common fields were added to the builder.
				if (DiskLruStringCache.getInstance().containsKey(
						param.getCacheKey())) {
					String cacheString = DiskLruStringCache.getInstance()
							.getString(param.getCacheKey());
					// An empty cached string counts as a miss, and the request goes to the
					// network.
					if (!TextUtils.isEmpty(cacheString)) {
						try {

							ApiResponse parse = ApiResponse.parse(cacheString);
							LogCat.i("从缓存获取到数据");
							// Marks the request so the listener can tell that the reply came from
							// the cache.
							req.setIsCache(true);
							// Runs synchronously on the calling thread, before startRequest
							// returns.
							listener.onResponse(req, parse);
						} catch (Exception e) {
							// A parse failure is only printed; the method still returns null
							// below, so no network request is sent.
							e.printStackTrace();
						}

						// A null return means the reply was served from the cache, so callers must
						// not assume a request object.
						return null;
					}

				}
			}
		}
		LogCat.i("没拿到缓存，直接从网络获取数据");
		wrap.setRequest(req);
		// Volley's own HTTP cache is turned off; caching is handled only by the disk lookup above.
		req.setShouldCache(false);
		addToQueue(req);
		return req;

	}

	public static void stopAll() {
		if (requestQueue != null) {
			// Stopping the queue halts its dispatchers, so queued requests are not processed until
			// it is started again.
			requestQueue.stop();
		}
	}

	/**
	 * 清理该网络队列的所有请求
	 */
	public static void cancelAll() {
		if (requestQueue != null) {
			// A filter that accepts every request cancels all queued and in-flight requests,
			// whatever their tag.
			requestQueue.cancelAll(new RequestQueue.RequestFilter() {

				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
		}
	}

	/**
	 * 请求API的主入口
	 * 
	 * @param param
	 * @param listener
	 * @return
	 */

	public static ApiRequest requestApi(ParamBuild param,

	ApiListener<ApiResponse> listener) {
		return startRequest(NetCode.api(), param, listener, 0);
	}

	public static ApiRequest requestApi(ParamBuild param,
			ApiListener<ApiResponse> listener, long cacheTime) {
		// The cache time is passed on as the expiry, so a nonzero value turns on the disk cache
		// lookup.
		return startRequest(NetCode.api(), param, listener, cacheTime);
	}
	
	public static ApiRequest requestListApi(ParamBuild param, String idCompare,
			BaseGirlListener listener) {
		// The builder must be non-null here, because the field is added before startRequest's null
		// check.
		param.add("idCompare", idCompare);
		return requestApi(param, listener);
	}

	/**
	 * 上传图片
	 * 
	 * @param filePath
	 *            上传的图片路径
	 * @param requestCallBack
	 *            自定义回调函数
	 */
	public static void upImage(String filePath,
			BaseRequestCallBack requestCallBack) {
		// Each upload creates its own HttpUtils and skips the Volley queue and the common fields.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("cmd", "Image.add");
		params.addBodyParameter("SPSSID", UserManager.getSPSSID());
		// The file is sent as a multipart body part named "image".
		params.addBodyParameter("image", new File(filePath));
		http.send(HttpRequest.HttpMethod.POST, NetCode.api(), params,
				requestCallBack);
	}

	/**
	 * 上传声音
	 * 
	 * @param file
	 *            上传的声音文件
	 * @param sentenceId
	 *            所对应的句子id
	 * @param type
	 *            上传声音的类型，规格是：类型+序号 例如 shuo002. 表示是第二句
	 * @param requestCallBack
	 *            自定义回调函数
	 */
	public static void upSound(File file, String sentenceId, String type,
			BaseRequestCallBack requestCallBack) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("cmd", "Sound.add");
		params.addBodyParameter("SPSSID", UserManager.getSPSSID());
		// The sound file is also sent under the part name "image".
		params.addBodyParameter("image", file);
		params.addBodyParameter("ownerUserId",
				String.valueOf(UserManager.getUserId()));
		params.addBodyParameter("sentenceId", sentenceId);
		params.addBodyParameter("type", type);
		http.send(HttpRequest.HttpMethod.POST, NetCode.api(), params,
				requestCallBack);

	}

	public static void upFriendSound(File file, String otherUserId,
			BaseRequestCallBack requestCallBack) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("cmd", "Friend.add");
		params.addBodyParameter("SPSSID", UserManager.getSPSSID());
		params.addBodyParameter("image", file);
		params.addBodyParameter("otherUserId", otherUserId);
		params.addBodyParameter("ownerUserId", UserManager.getUserId() + "");
		http.send(HttpRequest.HttpMethod.POST, NetCode.api(), params,
				requestCallBack);
	}

	/**
	 * 从cdn下载图片
	 * 
	 * @param url
	 * @param localPath
	 * @param autoResume
	 * @param callback
	 */
	public static void downloadFile(String url, String localPath,
			boolean autoResume, RequestCallBack<File> callback) {
		// An empty URL reports failure through the callback and returns, but only if a callback
		// and the application instance exist.
		if (TextUtils.isEmpty(url)) {
			if (null != callback && null != SecretApplication.getInstance()) {
				callback.onFailure(new HttpException(), SecretApplication
						.getInstance().getString(R.string.url_null));
			}
			return;
		}
		if (TextUtils.isEmpty(localPath)) {
			// Fallback path: the download directory plus "/some/" plus the current time in
			// milliseconds.
			localPath = new StringBuilder(Constants.Path.DOWNLOAD).append("/some/")
					.append(System.currentTimeMillis()).toString();
		}
		HttpUtils http = new HttpUtils();
		// Trailing "/" is removed from the CDN host before the URL is appended, so host "h/" and
		// url "/a.jpg" give "h/a.jpg".
		http.download(
				new StringBuilder(StringUtil.rstrip(NetCode.cdnHost(), "/"))
						.append(url).toString(), localPath, true,// 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
				callback);
	}
}
