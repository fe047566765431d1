/*
 * Sets up the app process: onCreate reads and clears preference flags, configures the response
 * cache, image loading and analytics, tags the push service, starts the messaging daemon for a
 * logged-in user and fetches splash settings into preferences. A static self-reference set in
 * onCreate makes the instance reachable through getInstance. Player state (the current Play, a
 * listener and a service-side engine) lives on the application, and the inner PlayerEngine
 * forwards calls to the registered engine or, while none is registered, to RadioPlayerService as
 * intent actions. Other helpers register push tokens, cache sign-in dates as a comma-joined string
 * and read version, metadata and device identifiers; getVersionName also fills Global.AppMap for
 * getMainVer and getMinorVer.
 */
package com.cyvitro.girlsecret;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.baidu.location.LocationClient;
import com.baidu.mobstat.StatService;
import com.hisun.phone.core.voice.Build;
import com.hisun.phone.core.voice.util.Log4Util;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.cache.CacheManager;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.cyvitro.girlsecret.cache.CacheConfig;
import com.cyvitro.girlsecret.cache.translator.impl.DataTranslatorImpl;
import com.cyvitro.girlsecret.cache.translator.impl.UrlTranslatorImpl;
import com.cyvitro.girlsecret.ccp.CcpDaemonService;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.SignInModel;
import com.cyvitro.girlsecret.model.SplashModel;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.DummyListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.record.Play;
import com.cyvitro.girlsecret.record.PlayerEngine;
import com.cyvitro.girlsecret.record.PlayerEngineListener;
import com.cyvitro.girlsecret.service.RadioPlayerService;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.PreferenceManager;
import com.cyvitro.girlsecret.utils.StringUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;
import com.cyvitro.girlsecret.utils.XGpushTagUtils;

import java.io.File;
import java.util.List;

public class SecretApplication extends Application {
	
	/**
	 * Computed in onCreate: true once the first-start preference has been stored as false.
	 */
	public static boolean isAppStart;
	/**
	 * Assigned at the top of onCreate, so getInstance returns null before the application is
	 * created.
	 */
	private static SecretApplication secretApplication;
	/** True while the gesture password screen (UsePasswordActivity) is showing. */
	public boolean passwordOn;
	/**
	 * Created lazily by getRadioPlayerEngineInterface and then reused.
	 */
	private PlayerEngine mIntentRadioPlayerEngine;
	/**
	 * Set through setServiceRadioPlayerEngine; while it is null the proxy engine falls back to
	 * service intents.
	 */
	private PlayerEngine mServiceRadioPlayerEngine;
	private PlayerEngineListener mRadioPlayerEngineListener;
	/**
	 * Voice file directory, filled lazily by getVoiceStore.
	 */
	private File vStore;
	private Play mPlay;

	@Override
	public void onCreate() {
		// Assigned before super.onCreate so that anything reached from here through getInstance
		// sees this instance.
		secretApplication = this;
		super.onCreate();
		// A missing flag defaults to true, meaning first start, which leaves isAppStart false.
		isAppStart = !Pref.get().getBoolean("IsFirstStartApp_2.1.0", true);
		Pref.getUser().remove(Constants.Key.LAST_PAUSED_TIME);

		setupCache();
		// Drops a kick-off flag left from an earlier run; initCCP clears it too.
		PreferenceManager.getInstance(this).removeShare("is_kick_off");
		
		ScaleCalculator.init(this);
		initImageLoader(this);

		initStat();
		XGpushTagUtils.setPushDateTag("active");
		// Only a logged-in user gets the daemon at startup; initCCP launches it after sign-in.
		if(UserManager.isLogin()) {
			CcpDaemonService.launch(this);
		}
		
		BaseApi.requestApi(ParamBuild.create().add("cmd", "Secret.getSplash"), new BaseGirlListener() {
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request,
					ApiResponse data) {
				SplashModel splashModel = GsonUtil.fromJson(data.getRes(),
						SplashModel.class);
				String imgUrl = splashModel.getImage();
				// Only an http or https address turns the image splash on; an empty or relative
				// image sets the flag false and leaves older IMAGE_SPLASH_* values as they were.
				if(!StringUtil.isEmpty(imgUrl) && imgUrl.startsWith("http")) {
					Pref.get().put("IS_SHOW_IMG_SPLASH", true);
					Pref.get().put("IMAGE_SPLASH_IMG", imgUrl);
					Pref.get().put("IMAGE_SPLASH_URL", splashModel.getUrl());
					Pref.get().put("IMAGE_SPLASH_DURATION", splashModel.getDuration());
				} else {
					Pref.get().put("IS_SHOW_IMG_SPLASH", false);
				}
			}

			@Override
			protected void onResponseError(Request<ApiResponse> request,
					ApiResponse data) {
				// Both failure callbacks also force the splash flag false, so a failed request
				// never leaves it true.
				super.onResponseError(request, data);
				Pref.get().put("IS_SHOW_IMG_SPLASH", false);
			}

			@Override
			public void onError(Request<ApiResponse> request,
					DescribableException error) {
				super.onError(request, error);
				Pref.get().put("IS_SHOW_IMG_SPLASH", false);
			}
			
		});
	}
	
	private void initStat() {
		String channel = getChannel();
		AnalyticsConfig.enableEncrypt(true);
		MobclickAgent.openActivityDurationTrack(false);
		// The channel comes from manifest metadata; when the entry is missing it arrives as the
		// text "null" (see getChannel).
		StatService.setAppChannel(getInstance(), channel, true);
	}

	public void appStart() {
		// A missing count reads as 0, so the first call stores 1; every call increments it,
		// whether or not the request succeeds.
		int sc = Pref.get().getInt("App::startCount", 0);
		Pref.get().put("App::startCount", ++sc);
		
		// udid and idfa are sent empty; any response goes to DummyListener.
		BaseApi.requestApi(ParamBuild.create().add("cmd", "MobActivate.appStart").add("appId", "Girltalk").add("sys", "android").
				add("sysVer", getVersionName()).add("udid", "").add("mac", getMacAddress()).add("idfa", ""), new DummyListener());
	}
	
	public void registerXg(String account) {
		XGPushManager.registerPush(getApplicationContext(), account,
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {
						LogCat.d("+++ register push sucess. token:" + data);
						CacheManager
								.getRegisterInfo(SecretApplication.this
										.getApplicationContext());
						// Runs only after the push service returns a token; the current user id
						// fills both userId and xgUserId.
						BaseApi.requestApi(
						
						ParamBuild
								.create()
								.add("cmd", "UserPush.addxg")
								.add("userId", Integer.valueOf(UserManager.getUserId()))
								.add("xgUserId", Integer.valueOf(UserManager.getUserId()))
								.add("xgTags", "")
								.add("xgToken", data.toString())
								.add("deviceType", "android")
								.add("version", getVersionName()),
								
								new DummyListener());
					}

					@Override
					public void onFail(Object data, int errCode, String msg) {
						// Failure is only logged; nothing retries the registration.
						LogCat.w("+++ register push fail. token:" + data
								+ ", errCode:" + errCode + ",msg:" + msg);
					}
				});
	}

	/**
	 * Order: store the sub-account, clear the kick-off flag, start the daemon, then record the
	 * user as current.
	 */
	public void initCCP(UserInfo userInfo) {
		/**重新设置默认的子帐号*/
		Account.getInstance(this).saveSubAccount(userInfo.getCcpAccount(), false);
		PreferenceManager.getInstance(this).removeShare("is_kick_off");
		CcpDaemonService.launch(this);
		Account.getInstance(getApplicationContext()).setCurrentUser(userInfo);
	}

	/**
	 * Called only after the sign-in dates have been written to preferences.
	 */
	public static interface SendApiForSignListener {
		void onResponseSucceed();
	}

	public static void sendApiForSign(String pOwnerUserId,
			final SendApiForSignListener listener) {
		// "-1" means nothing is cached; any other stored value, even an empty string, makes this
		// overload return with no request and no callback.
		String mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");
		if (!"-1".equals(mAllSignInData)) {
			return;
		}

		BaseApi.requestApi(ParamBuild.create().add("cmd", "Secret.getUserSignList")
						.add("ownerUserId", pOwnerUserId)
						.add("startDate", PosterUtil.lastQuarter())
						.add("endDate", PosterUtil.today()), new BaseGirlListener() {
					@Override
					protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
						// Builds one "date," entry per sign-in, for example "a,b,"; an empty list
						// stores "", which then counts as cached.
						List<SignInModel> signList = SignInModel
								.parseList(data.res);
						StringBuilder sb = new StringBuilder();
						int len = signList.size();
						for (int i = 0; i < len; ++i) {
							sb.append(signList.get(i).signDate).append(",");
						}
						Pref.getUser().put("AllSignInData", sb.toString());
						if (listener != null) {
							listener.onResponseSucceed();
						}
					}
				});

	}

	/**
	 * Unlike the overload above, this always sends a request, from startDate (default: the last
	 * quarter) to today, and merges the result into the cache.
	 */
	public static void sendApiForSign(String pOwnerUserId, String startDate, final SendApiForSignListener listener) {
		if (TextUtils.isEmpty(startDate)) {
			startDate = PosterUtil.lastQuarter();
		}

		BaseApi.requestApi(ParamBuild.create()
						.add("cmd", "Secret.getUserSignList")
						.add("ownerUserId", pOwnerUserId)
						.add("startDate", startDate)
						.add("endDate", PosterUtil.today()), new BaseGirlListener() {

					@Override
					protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
						String mAllSignInData;
						List<SignInModel> signList = SignInModel.parseList(data.res);

						// A null or empty list leaves the cache untouched, and the listener is not
						// called.
						if (signList != null && signList.size() != 0) {
							StringBuilder sb = new StringBuilder();
							mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");
							if ("-1".equals(mAllSignInData)) {
								mAllSignInData = "";
							} else {
								// Keeps the cached text before the first returned date and appends
								// the new list, replacing the overlap: cache "a,b,c," plus
								// response [b,d] gives "a," + "b,d," = "a,b,d,". If that date is
								// not cached, the whole cache is kept and the new dates are
								// appended.
								int indexOf = mAllSignInData.indexOf(signList.get(0).signDate);
								if (indexOf != -1) {
									mAllSignInData = mAllSignInData.substring(0, indexOf);
								}
							}
							sb.append(mAllSignInData);
							int len = signList.size();
							for (int i = 0; i < len; ++i) {
								sb.append(signList.get(i).signDate).append(",");
							}
							Pref.getUser().put("AllSignInData", sb.toString());
							if (listener != null) {
								listener.onResponseSucceed();
							}
						}
					}
				});
	}
	
	/**
	 * The Play and listener are kept on the application, where fetchRadioPlay and
	 * fetchRadioPlayEngineListener expose them.
	 */
	private class IntentPlayerEngine implements PlayerEngine {

		public IntentPlayerEngine() {
		}

		@Override
		public boolean isPlaying() {
			// Reports false until a service engine has been registered.
			return (mServiceRadioPlayerEngine == null) ? false
					: mServiceRadioPlayerEngine.isPlaying();
		}

		@Override
		public Play getPlay() {
			return mPlay;
		}

		@Override
		public void openPlay(Play play) {
			 // Stored even with no engine, so a later play can hand it over through updatePlay.
			 mPlay = play;
			 if (mServiceRadioPlayerEngine != null) {
				 mServiceRadioPlayerEngine.openPlay(play);
			 }
		}

		@Override
		public void pause() {
			if (mServiceRadioPlayerEngine != null) {
				mServiceRadioPlayerEngine.pause();
			}
		}

		@Override
		public void play() {
			if (mServiceRadioPlayerEngine != null) {
				// Reopens the current Play on the service engine first if it holds a different
				// one.
				updatePlay();
				mServiceRadioPlayerEngine.play();
			} else {
				// With no engine yet, the service is asked to play through the "play" intent
				// action.
				startAction("play");
			}
		}

		@Override
		public void setListener(PlayerEngineListener playerEngineListener) {
			mRadioPlayerEngineListener = playerEngineListener;
			// Sends "bind_listener" when an engine exists or the listener is non-null; a null
			// listener with no engine sends nothing.
			if ((mServiceRadioPlayerEngine != null)
					|| (mRadioPlayerEngineListener != null)) {
				startAction("bind_listener");
			}
		}

		@Override
		public void stop() {
			// Stop always goes through the service intent, even when an engine is registered.
			startAction("stop");
		}

		private void updatePlay() {
			if ((mServiceRadioPlayerEngine != null)
					&& (mServiceRadioPlayerEngine.getPlay() != this.getPlay())) {
				mServiceRadioPlayerEngine.openPlay(this.getPlay());
			}
		}

		private void startAction(String action) {
			Intent intent = new Intent(SecretApplication.this,
					RadioPlayerService.class);
			intent.setAction(action);
			startService(intent);
		}
	}

	/**
	 * Synchronized so that concurrent first callers share one proxy instance.
	 */
	public synchronized PlayerEngine getRadioPlayerEngineInterface(
			) {
		if (mIntentRadioPlayerEngine == null) {
			mIntentRadioPlayerEngine = new IntentPlayerEngine();
		}
		return mIntentRadioPlayerEngine;
	}
	
	private LocationClient mLocationClient = null;
	public LocationClient getLocationClient(){
		return mLocationClient;
	}
	
	/**
	 * 获取单例
	 */
	public static SecretApplication getInstance(){
		return secretApplication;
	}
	
	public void setPlay(Play play) {
		mPlay = play;
	}

	public void setRadioPlayerEngineListener(PlayerEngineListener listener) {
		mRadioPlayerEngineListener = listener;
	}

	public void setServiceRadioPlayerEngine(PlayerEngine serviceRadioPlayerEngine) {
		mServiceRadioPlayerEngine = serviceRadioPlayerEngine;
	}

	public PlayerEngineListener fetchRadioPlayerEngineListener() {
		return mRadioPlayerEngineListener;
	}

	public Play fetchRadioPlay() {
		return mPlay;
	}
	
	public String getMainVer() {
		// A missing or empty entry triggers getVersionName, which fills the map as a side effect;
		// if the package lookup fails, the entry stays missing and null is returned.
		if (!Global.AppMap.containsKey("mainVer")
				|| TextUtils.isEmpty(Global.AppMap.get("mainVer"))) {
			getVersionName();
		}
		return Global.AppMap.get("mainVer");
	}

	public String getMinorVer() {
		if (!Global.AppMap.containsKey("minorVer")
				|| TextUtils.isEmpty(Global.AppMap.get("minorVer"))) {
			getVersionName();
		}
		return Global.AppMap.get("minorVer");
	}

	/**
	 * Splits the version on dots: "2.1.3" gives mainVer "2" and minorVer 1*10+3 = 13, while "2.1"
	 * gives 10. The parts must be numeric, because only NameNotFoundException is caught around
	 * Integer.parseInt.
	 */
	public String getVersionName() {
		String versionName = "";
		PackageManager pm = getPackageManager();

		// With no package manager this returns "" and leaves Global.AppMap untouched.
		if (pm == null)
			return versionName;

		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;

			Global.AppMap.put("version", versionName);
			String[] ver = StringUtil.split(versionName, ".");
			if (ver.length > 0) {
				Global.AppMap.put("mainVer", ver[0]);
			}
			int minor = 0;
			if (ver.length > 1) {
				minor += Integer.parseInt(ver[1]) * 10;
			}
			if (ver.length > 2) {
				minor += Integer.parseInt(ver[2]);
			}
			Global.AppMap.put("minorVer", String.valueOf(minor));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public int getVersionCode() {
		// If the package lookup fails, this returns 1.
		int code = 1;
		try {
			PackageInfo pi;
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			code = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return code;
	}

	public Object getMetaData(String key) {
		Object metaData = null;
		// Returns null for a null or empty key, a missing package manager, or an absent metadata
		// bundle.
		if (TextUtils.isEmpty(key))
			return metaData;

		try {
			PackageManager pm = getPackageManager();
			if (pm == null)
				return metaData;
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai == null)
				return metaData;
			if (ai.metaData == null)
				return metaData;
			metaData = ai.metaData.get(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return metaData;
	}

	public String getChannel() {
		Object channel = getMetaData("channel");
		// String.valueOf on a null Object gives the four-letter text "null", never a null
		// reference.
		return String.valueOf(channel);
	}

	public String getMacAddress() {
		return DeviceUtil.getMacAddress(this);
	}

	public String getSDID() {
		return UserManager.getSdid(this);
	}

	public String getUser_Agent() {
		// Semicolon-separated fields: OS release, fixed client version, library version,
		// brand-model, device number and the current time in milliseconds, so the value differs on
		// each call.
		String ua = "Android;" + this.getOSVersion() + ";" + "3.6.4" + ";"
				+ Build.LIBVERSION.FULL_VERSION + ";" + this.getVendor() + "-"
				+ this.getDevice() + ";";
		ua += (this.getDevicNO() + ";" + System.currentTimeMillis() + ";");
		Log4Util.d("AlarmApplication", "User_Agent : " + ua);
		return ua;

	}

	public String getDevicNO() {
		// Prefers the telephony device id, then the MAC address, then a single space, so the
		// result is never empty.
		if (!TextUtils.isEmpty(getDeviceId_2())) {
			return getDeviceId_2();
		}
		if (!TextUtils.isEmpty(getMacAddress())) {
			return getMacAddress();
		}
		return " ";
	}

	/**
	 * 获取手机唯一标识码
	 */
	public String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (null == tm) {
			return null;
		} else {
			// On the platform, getDeviceId requires the phone-state permission.
			return tm.getDeviceId();
		}
	}

	public String getDevice() {
		return android.os.Build.MODEL;
	}

	public String getVendor() {
		return android.os.Build.BRAND;
	}

	public String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	private void initFileStore() {
		// Without external storage this only shows a toast, so vStore keeps its previous value,
		// possibly null.
		if (!CCPUtil.isExistExternalStore()) {
			ToastUtil.longToast(getApplicationContext(), R.string.media_ejected);
		} else {
			File file = new File(Constants.Path.CCP);
			// Used if the directory already exists or mkdirs creates it; otherwise vStore is left
			// unchanged.
			if (file.exists() || file.mkdirs()) {
				vStore = file;
			}
		}
	}

	public File getVoiceStore() {
		// Checks existence on every call, so a deleted directory is created again.
		if (vStore == null || !vStore.exists()) {
			initFileStore();
		}
		return vStore;
	}
	
	private void setupCache() {
		// Both lifetimes are one hour in milliseconds: 60*60*1000 = 3,600,000.
		CacheConfig.setAuthority("com.cyvitro.girlsecret.cache");
		//URL响应缓存时间一小时
		CacheConfig.setCacheTimeForApi(1 * 60 * 60 * 1000L);
		
		//图片缓存时间一小时
		CacheConfig.setCacheTimeForImg(1 * 60 * 60 * 1000L);
		
		// This is the app's own cache manager singleton, not the push library's CacheManager
		// imported above.
		com.cyvitro.girlsecret.cache.CacheManager.getInstance(this).setUrlTranslator(new UrlTranslatorImpl());
		com.cyvitro.girlsecret.cache.CacheManager.getInstance(this).setDataTranslator(new DataTranslatorImpl());
	}
	
	public static void initImageLoader(Context context) {

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)//设置下载的图片是否缓存在内存中
				.imageScaleType(ImageScaleType.EXACTLY) //设置图片以如何的编码方式显示
				.cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
				.build();
		// Three loader threads at below-normal priority, and a LIFO queue so that the newest
		// requests load first; the disk cache is capped at 100 MB or 10,000 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())     //将保存的时候的URI名称用MD5加密
				.tasksProcessingOrder(QueueProcessingType.LIFO)             //设置图片下载和显示的工作队列排序
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(6 * 1024 * 1024))           //你可以通过自己的内存缓存实现
				.memoryCache(new WeakMemoryCache())
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.diskCacheSize(100 * 1024 * 1024)	                        //缓存到文件的最大空间
				.diskCacheFileCount(10000)			                        //文件数量
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator()) //将保存的时候的URI名称用HASHCODE加密
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		// Must run before any ImageLoader use; onCreate calls it early for that reason.
		ImageLoader.getInstance().init(config);
	}
}
