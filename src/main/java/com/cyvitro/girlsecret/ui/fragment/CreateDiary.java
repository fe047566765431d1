/*
 * Runs the diary-writing screen, where the user enters a title and content and can add a topic
 * marker, pictures, a diary date, a category tag, a location and public or anonymous flags before
 * publishing. Publishing checks the text lengths, then uploads the pictures one at a time through
 * a chained callback; only after the last sign arrives does the handler call sendContentToServer.
 * The picture selection lives in the static Bimp lists, which this screen reads on publish and
 * clears on destroy. Location arrives asynchronously in onReceiveLocation, which stores the city
 * and coordinates and then requests the weather icon. Unsaved text is kept under the "subjectTemp"
 * preferences and restored when the view is created.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.example.testpic.Bimp;
import com.example.testpic.FileUtils;
import com.example.testpic.PhotoActivity;
import com.example.testpic.TestPicActivity;
import com.google.gson.JsonElement;
import com.lidroid.xutils.exception.HttpException;
import com.yixia.camera.util.StringUtils;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.adapter.ImgGVAdapterForCreatSubject;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Image;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiRequest;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.BaseRequestCallBack;
import com.cyvitro.girlsecret.net.request.DummyListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.dialog.PromptDialog;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivity;
import com.cyvitro.girlsecret.ui.widget.ObservableScrollView;
import com.cyvitro.girlsecret.ui.widget.ScrollViewListener;
import com.cyvitro.girlsecret.ui.widget.calendar.roomorama.caldroid.CaldroidFragment;
import com.cyvitro.girlsecret.ui.widget.calendar.roomorama.caldroid.CaldroidListener;
import com.cyvitro.girlsecret.ui.widget.calendar.roomorama.caldroid.CalendarHelper;
import com.cyvitro.girlsecret.ui.widget.emojicon.EmojiconEditText;
import com.cyvitro.girlsecret.ui.widget.emojicon.EmojiconsFragment;
import com.cyvitro.girlsecret.utils.BaiduMapUtils;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.InputUtils;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;
import com.cyvitro.girlsecret.utils.UIUtil;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：写日记
 */
@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class CreateDiary extends BaseFragment implements BDLocationListener,// 百度地图 定位监听器监听位置
	ScrollViewListener {

	// Root view inflated in onCreateView; onStart gives it its background and onStop removes it.
	private View diaryLayout; // 布局文件
	private EmojiconEditText etContent;
	private EmojiconEditText etTitle;
	private GridView iamgeGridview;
	private ObservableScrollView scrollView; // 视图滚动器声明
	private View ivAnonymous;// 匿名
	private TextView tvOrdinary; // 普通日记
	private TextView tvOrther;// 其它情况日记
	private ImageView ivLocation;// 位置
	private TextView tvLocation;// 位置信息
	private TextView tvTime; // 时间
	private TextView tvWeek; // 周
	private View tvIsOpen; // 是否公开
	private View emojiLayout;

	// Request code for the camera intent from photo(); on RESULT_OK, onActivityResult appends path
	// to Bimp.drr.
	private static final int TAKE_PICTURE = 110;
	// Output file chosen by photo(), read back when the TAKE_PICTURE result arrives.
	private String path;
	private static final int SELECT_TOPIC = 3;// 选择话题
	// Signs of uploaded pictures, appended by imgRequestCallBack in upload order and sent as the
	// JSON "images" value; null means nothing is uploaded for the current selection.
	private ArrayList<Image> mImages;
	private ImgGVAdapterForCreatSubject imageGVAdapter;// 秘密图片表格控件显示适配器声明
	// Topic now shown as "#topic#" at the start of the content; its length sets the offsets used
	// by sendContentToServer, MyTextWatcher and the selection listener.
	private String mTopic;// 创建秘密话题
	private MyTextWatcher mTextWatcher;// 文本编辑监听消息显示器声明

	// True while the content starts with the topic marker; sendContentToServer then strips the
	// marker and sends the topic separately.
	private boolean isHasTopic = false; // 文本内容是否含有话题
	// Blocks a second publish from repeated clicks; every validation failure, upload error,
	// request error and success sets it back to false.
	private boolean isCreating = false;// 是否正在创建秘密
	private boolean isAnonymous = false;// 是否匿名发布秘密
	// Set once every file in imageFilePaths has a sign, so a retried publish with an unchanged
	// Bimp.drr skips the upload.
	private boolean isUploadedImg = false; // 文本中是否上传图片标识
	// Cleared by setNotHideKeyboard and set again by the delayed HIDE_KEYBOARD message;
	// onScrollChanged only schedules that message while it is true.
	private boolean isHideKeyboard = true; // 滚动页面时是否隐藏键盘
	// Mirrored as the Boolean tag of tvIsOpen, which changeDiaryPublicState reads to know the
	// current state.
	private boolean isOpen = true; // 秘密是否公开
	// When true, onResume opens the date calendar again.
	private boolean isWriteDiary = false;

	// "E" formats the short day-of-week name in the default locale.
	private SimpleDateFormat weekDateFormat = new SimpleDateFormat("E"); // 设置日期格式
	// Shared format for the date label; with the dots removed it gives the eight-digit form kept
	// in currentTime.
	public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
	// Zero means no fix or a hidden location; locationHandle resets both to zero.
	private double latitude = 0;// 纬度
	private double longitude = 0;// 经度

	// Local JPEG paths built from Bimp.drr in publishSecret; the upload chain walks this list by
	// currentImgNum.
	private List<String> imageFilePaths;// 图片路径列表
	// When Bimp.drr no longer equals this copy, earlier signs are dropped and the pictures are
	// uploaded again.
	private List<String> uploadedDrr;// Bimp.drr as it was when mImages was uploaded
	// Index of the picture now uploading, also stored as each Image's iindex; reset to 0 when the
	// chain ends or fails.
	private int currentImgNum = 0; // 当前上传图片数目

	// Built on the first showPup call and reused afterwards.
	private PopupWindow popupWindow; // 下拉菜单框
	// Created by mapLocation during initViewData; onDestroy stops its client.
	private BaiduMapUtils baiduMapUtils; // 定位工具类

	// Values carried in Message.arg1 for the handler switch; HIDE_KEYBOARD is a char that widens
	// to int in the case label.
	private final int IMG_UPLOADED = 10;
	private final char HIDE_KEYBOARD = 11;
	// Server key of the chosen category; handTag keeps the previous value for the remove request.
	private String currentTag;// 当前标签类
	// Empty while the location is unknown or hidden, and getWeather does nothing while it is
	// empty.
	private String city = "";// 城市
	// Selected diary date in eight-digit form; sent as dateStr for the weather and compared with
	// today after a publish succeeds.
	private String currentTime;// 当前日期
	// Weather key from the server, looked up in weatherIconMap.
	private String iconName = "";// 天气图标名字
	// Maps the server's weather keys to drawables; a key missing from the map gives null from get.
	public static final Map<String, Integer> weatherIconMap = new HashMap<String, Integer>();
	static {
		weatherIconMap.put("fog", R.drawable.diary_fog);
		weatherIconMap.put("snow", R.drawable.diary_snow);
		weatherIconMap.put("dust", R.drawable.diary_dust);
		weatherIconMap.put("rain", R.drawable.diary_rain);
		weatherIconMap.put("wind", R.drawable.diary_wind);
		weatherIconMap.put("sunny", R.drawable.diary_sunny);
		weatherIconMap.put("sleet", R.drawable.diary_sleet);
		weatherIconMap.put("shower", R.drawable.diary_shower);
		weatherIconMap.put("cloudy", R.drawable.diary_cloudy);
		weatherIconMap.put("overcast", R.drawable.diary_overcast);
		weatherIconMap.put("rain-snow", R.drawable.diary_rain_snow);
		weatherIconMap.put("heavy-snow", R.drawable.diary_heavy_snow);
		weatherIconMap.put("heavy-rain", R.drawable.diary_heavy_rain);
		weatherIconMap.put("thundershowers", R.drawable.diary_thundershowers);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Boolean isTopic = false;// 内容中是否有话题
		// The assignment inside the condition stores the flag and tests it; the arguments bundle
		// must exist or getBoolean fails. The picker result comes back as SELECT_TOPIC in
		// onActivityResult.
		if (isTopic = getArguments().getBoolean("isCreateTopic")) {
			startFragmentForResult(SelectTopic.class, SELECT_TOPIC);
		}

		diaryLayout = inflater.inflate(R.layout.create_diary, container, false);
		return diaryLayout;
	}

	@Override
	public void onStart() {
		// The background is set on every start and cleared in onStop, so the drawable is only
		// attached while the screen is visible.
		diaryLayout.setBackgroundResource(R.drawable.create_subject_diary_bg);
		super.onStart();
	}

	@Override
	public void onResume() {
		if (isWriteDiary) {
			showCalendar();
		}

		// Pictures picked in TestPicActivity are started without a result, so this refresh from
		// Bimp is what shows them on return.
		imageGVAdapter.update();
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// findView must run first because initViewData and setListener use the fields it fills.
		findView(view);
		initViewData();
		setListener(view);
	}

	@Override
	public void onStop() {
		diaryLayout.setBackgroundResource(0);
		System.gc();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Assumes mapLocation has already created baiduMapUtils in initViewData.
		baiduMapUtils.locationClient.stop();
		// Bimp is static and shared, so it is emptied here so the next editor starts with no
		// pictures; the FileUtils directory of converted files is deleted too.
		Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.max = 0;
		FileUtils.deleteDir();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for every request code.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SELECT_TOPIC:// 选择话题
				addTopicSug(data.getStringExtra("TOPIC_KEY"));
				break;
			case TAKE_PICTURE:
				// A camera shot is only added while fewer than 13 paths are listed.
				if (Bimp.drr.size() < 13) {
					Bimp.drr.add(path);
				}
				break;
			// 220 is the request code used when a grid picture is opened in PhotoActivity; the
			// grid is refreshed on return.
			case 220:
				imageGVAdapter.update();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// A fix without a city stops the client and leaves the city, coordinates and label
		// unchanged.
		if (location != null) {
			if (location.getCity() == null) {
				baiduMapUtils.locationClient.stop();
			} else {
				city = location.getCity();
				tvLocation.setText(city);
				if (ivLocation != null) {
					ivLocation.setImageResource(R.drawable.create_subject_location_select);
				}

				longitude = location.getLongitude();
				latitude = location.getLatitude();

				// Zero or Double.MIN_VALUE coordinates count as no fix, and the position is sent
				// only for a logged-in user (id above 0); DummyListener is given the response.
				if (longitude != 0 && latitude != 0 && longitude != Double.MIN_VALUE && latitude != Double.MIN_VALUE
						&& UserManager.getUserId() > 0) {
					BaseApi.requestApi(ParamBuild.create().add("cmd", "UserQQ.updatePosition")
							.add("ownerUserId", UserManager.getUserId()).add("longtitude", longitude)
							.add("latitude", latitude), new DummyListener());
				}
				// Stopping after the first usable fix means each request() gives one update;
				// getWeather then uses the new city with currentTime.
				if (baiduMapUtils.locationClient != null) {
					baiduMapUtils.locationClient.stop();
				}

				getWeather();
			}
		}
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		// Handles every view registered in setListener and the tag items of the popup built in
		// showPup.
		switch (v.getId()) {
		case R.id.iv_back:
			onExit();
			break;
		case R.id.tv_ext:// 发布话题
		case R.id.iv_ext:
			// While isCreating is true, further publish clicks are dropped.
			if (!isCreating) {
				publishSecret();
			}
			break;
		case R.id.tv_time:// 时间显示标签标识
		case R.id.tv_week:// 星期显示标签标识
			showCalendar();
			break;
		case R.id.et_content:// 内容编辑标签标识
		case R.id.et_title:// 标题编辑标签标识
			emojiLayout.setVisibility(View.GONE);
			break;
		case R.id.add_label:// 选择话题按钮
			startFragmentForResult(SelectTopic.class, SELECT_TOPIC);
			break;
		case R.id.tv_ordinary:// 普通日记
		case R.id.tv_other:
			showPup(v);
			break;
		case R.id.iv_select_img:// 选择图片
			getImgFromLocal();
			break;
		case R.id.iv_camera:// 相机
			getImgFromCamera();
			break;
		case R.id.iv_emoji:// emoji 表情
			if (emojiLayout.isShown()) {
				emojiLayout.setVisibility(View.GONE);
			} else {
				emojiLayout.setVisibility(View.VISIBLE);
				InputUtils.HideKeyboard(etContent);
			}
			break;
		case R.id.iv_anonymous: // 匿名按钮标识
			handleAnonymous(v);
			break;
		case R.id.iv_is_open: // 公开标识按钮标识
			changeDiaryPublicState(v);
			break;
		// Scroll-triggered hiding is paused for one second, then the keyboard is hidden on
		// InputUtils's timer.
		case R.id.iv_keyboard:// 键盘隐藏
			setNotHideKeyboard();
			InputUtils.TimerHideKeyboard(etContent);
			break;
		case R.id.lin_location:// 位置
			locationHandle(v);
			break;
		case R.id.tv_yima_come:// 例假到来
		case R.id.tv_yima_out:// 例假离开
		case R.id.tv_reduce_weight:// 减肥标签
		case R.id.tv_hide_love:// 暗恋标签
		case R.id.tv_ordinary_diary:// 日记标签
		case R.id.tv_pregnancy:// 怀孕标签
		case R.id.tv_hot_love:// 热恋标签
		case R.id.hot_love_quarrel:// 热恋争吵标签
		case R.id.tv_split_up:// 分手标签
			// After handTag the case falls into default, which only breaks.
			handTag(v);
		default:
			break;
		}
	}

	/**
	 * 标签选择处理
	 * 
	 * @param v
	 */
	private void handTag(View v) {
		// The previous tag is kept before the reset because the remove request below must name it.
		String lastTag = currentTag;
		currentTag = null;
		Integer imgRes = 0;
		switch (v.getId()) {
		case R.id.tv_yima_come:// 例假到来
			currentTag = "periodCome";
			imgRes = R.drawable.diary_small_auntcome_icon;
			break;
		case R.id.tv_yima_out:// 例假离开
			currentTag = "periodGone";
			imgRes = R.drawable.diary_small_auntgo_icon;
			break;
		case R.id.tv_reduce_weight:// 减肥标签
			currentTag = "diet";
			imgRes = R.drawable.diary_small_lose_weight_icon;
			break;
		case R.id.tv_hide_love:// 暗恋标签
			currentTag = "hiddenLove";
			imgRes = R.drawable.diary_small_hidden_love_icon;
			break;
		case R.id.tv_ordinary_diary:// 日记标签
			currentTag = "common";
			imgRes = R.drawable.diary_small_general;
			break;
		case R.id.tv_pregnancy:// 怀孕标签
			currentTag = "pregnant";
			imgRes = R.drawable.diary_small_pregnancy_icon;
			break;
		case R.id.tv_hot_love:// 热恋标签
			currentTag = "inlove";
			imgRes = R.drawable.diary_small_loving_icon;
			break;
		case R.id.hot_love_quarrel:// 热恋争吵标签
			currentTag = "fight";
			imgRes = R.drawable.diary_small_quarrel;
			break;
		case R.id.tv_split_up:// 分手标签
			currentTag = "breakup";
			imgRes = R.drawable.diary_small_breakheart_icon;
			break;
		default:
			break;
		}

		// Each popup item is a TextView; its label text becomes the text of the other-category
		// view.
		TextView clickTextView = (TextView) v;
		String time = tvTime.getText().toString();
		// The date label has the form YYYY.MM.DD, so characters 0-4, 5-7 and 8 to the end give
		// year, month and day; a shorter label skips both the request and the popup dismissal.
		if (time != null && time.length() >= 9) {
			String year = time.subSequence(0, 4).toString();
			String month = time.subSequence(5, 7).toString();
			String day = time.subSequence(8, time.length()).toString();
			// Any tag except common shows the other-category view with the item text (newlines
			// removed) and icon, and stores the tag for the chosen date; the response is not used.
			if (v.getId() != R.id.tv_ordinary_diary) {
				tvOrdinary.setVisibility(View.GONE);
				tvOrther.setVisibility(View.VISIBLE);
				String text = clickTextView.getText().toString();
				tvOrther.setText(text.replace("\n", ""));
				setTextDrawable(imgRes);
				BaseApi.requestApi(
						ParamBuild.create().add("cmd", "DiaryTag.setOne")
								.add("ownerUserId", UserManager.getUserId()).add("tag", currentTag).add("year", year)
								.add("month", month).add("day", day), new BaseGirlListener() {
							@Override
							protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
							}
						});
			} else {
				// Choosing common returns to the ordinary view; if no tag was set before, nothing
				// is sent.
				tvOrdinary.setVisibility(View.VISIBLE);
				tvOrther.setVisibility(View.GONE);
				// The remove request carries the tag that was set before this pick.
				if (!TextUtils.isEmpty(lastTag)) {
					BaseApi.requestApi(
							ParamBuild.create().add("cmd", "DiaryTag.remove")
									.add("ownerUserId", UserManager.getUserId()).add("tag", lastTag)
									.add("year", year).add("month", month).add("day", day).add("tag", lastTag),
							new BaseGirlListener() {
								@Override
								protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
								}
							});
				}
			}
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		}
	}

	private void setTextDrawable(Integer imgRes) {
		Drawable nav_up = this.getResources().getDrawable(imgRes);
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());// 一定要有这个步骤，不然图标是不显示的
		// The icon goes on the left of the text.
		tvOrther.setCompoundDrawables(nav_up, null, null, null);
	}

	/**
	 * 是否保存当前内容，并退出编辑发布界面
	 * 
	 * @return boolean
	 */
	private boolean onExit() {
		// Returns true when a prompt is shown, so interceptOnBackPressed consumes the back press;
		// false lets it proceed. It prompts when there is text and either a title exists or the
		// content does not end with the topic marker; for example, an empty title with content
		// exactly "#a#" and topic a gives no prompt.
		boolean flag;
		if ((!TextUtils.isEmpty(etContent.getText().toString())
				|| !TextUtils.isEmpty(etTitle.getText().toString()))
				&& (!TextUtils.isEmpty(etTitle.getText()) || !etContent.getText().toString()
						.endsWith("#" + mTopic + "#"))) {
			flag = true;
			DialogUtils.showPromptDialog(getMActivity(), getString(R.string.content_secret_save), "保存", "退出",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Saving stores both texts as a draft that restoreSavedContent reads
							// the next time the editor opens.
							Pref.get("subjectTemp").put("title", etTitle.getText().toString());
							Pref.get("subjectTemp").put("content", etContent.getText().toString());
							finish();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getActivity().onBackPressed();
							// Exiting clears the draft so the next editor opens empty.
							Pref.get("subjectTemp").put("title", "");
							Pref.get("subjectTemp").put("content", "");
							finish();
						}
					});
		} else {
			flag = false;
		}
		return flag;
	}

	@Override
	public boolean interceptOnBackPressed() {
		return onExit();
	}

	/**
	 * 发布秘密
	 */
	private void publishSecret() {
		// Without a login the login flow runs, and publishSecret is called again if it succeeds.
		if (!isLogin()) {
			toLogin(new UserManager.LoginCallback() {
				@Override
				public void onLoginSuccess(UserInfo iUserInfo) {
					publishSecret();
				}

				@Override
				public void onLoginFailed(int errCode, String errMsg) {
				}
			});
		} else {
			// Set before validation, so each failing branch below must reset it.
			isCreating = true;
			String titleStr = etTitle.getText().toString();
			String contentStr = etContent.getText().toString();
			if (!TextUtils.isEmpty(contentStr) && !TextUtils.isEmpty(titleStr)) {// 判断内容和标题是否为空
				// Both checks use trimmed text; the content count includes the topic marker when
				// one is present.
				if (titleStr.trim().length() < 2) {// 判断标题是否小于2个字符
					ToastUtil.shortToast(getContext(), R.string.title_need_more);
					isCreating = false;
				} else if (contentStr.trim().length() < 16) {// 判断内容是否小于16个字符
					ToastUtil.shortToast(getContext(), R.string.content_need_more);
					isCreating = false;
				} else {
					showLoading();
					// On the first publish uploadedDrr is null, so equals is false and a copy is
					// taken; any later change to the picture list discards the earlier signs.
					if (!Bimp.drr.equals(uploadedDrr)) {
						isUploadedImg = false;
						mImages = null;
						uploadedDrr = new ArrayList<String>(Bimp.drr);
					}
					// Uploads only when bitmaps are selected and no signs exist for this
					// selection.
					if (Bimp.bmp.size() != 0 && !isUploadedImg) {
						imageFilePaths = new ArrayList<String>();
						for (int i = 0; i < Bimp.drr.size(); i++) {
							// Each selected path becomes SDPATH plus its base name plus ".JPEG",
							// so ".../abc.jpg" maps to SDPATH + "abc.JPEG".
							String substring = Bimp.drr.get(i).substring(Bimp.drr.get(i).lastIndexOf("/") + 1,
									Bimp.drr.get(i).lastIndexOf("."));
							imageFilePaths.add(FileUtils.SDPATH + substring + ".JPEG");
						}
						// Only the first file is sent here; imgRequestCallBack uploads the rest in
						// order.
						BaseApi.upImage(imageFilePaths.get(0), imgRequestCallBack);
					} else {
						// With no pictures, or with signs already held, the diary is posted at
						// once.
						sendContentToServer(contentStr, titleStr, "最新", "");
					}
				}
			} else {
				ToastUtil.shortToast(getContext(), "标题和内容不能为空");
				isCreating = false;
			}
		}
	}

	/**
	 * 图片上传回调函数
	 */
	private BaseRequestCallBack imgRequestCallBack = new BaseRequestCallBack() {

		@Override
		public void onResponseSucceed(ApiResponse data) {
			// Each success reads "sign" from the response and records it with the current index.
			JsonElement jsonSign = data.getRes().getAsJsonObject().get("sign");
			Image image = new Image();
			image.sign = jsonSign.getAsString();
			image.iindex = currentImgNum;
			if (mImages == null) {
				mImages = new ArrayList<Image>();
			}
			mImages.add(image);

			// With three paths, the first two successes advance the index and upload the next
			// file; the third makes the counts equal and hands off to the handler, which posts the
			// diary.
			if (imageFilePaths.size() == mImages.size()) {
				hideLoading();
				Message msg = Message.obtain();
				msg.arg1 = IMG_UPLOADED;
				handler.sendMessage(msg);
				isUploadedImg = true;
				currentImgNum = 0;
			} else {
				currentImgNum++;
				BaseApi.upImage(imageFilePaths.get(currentImgNum), imgRequestCallBack);
			}
		}

		@Override
		protected void onResponseError(ApiResponse res) {
			// A refused or failed upload ends this publish; the next one uploads every picture
			// again.
			mImages = null;
			// isUploadedImg stays false, so the next publish starts the chain again from index 0.
			currentImgNum = 0;
			isCreating = false;
			hideLoading();
			ToastUtil.shortToast(getContext(), R.string.publish_failed);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// A network failure gets the same reset and toast; the null argument is not read.
			onResponseError(null);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case IMG_UPLOADED:// 上传图片
				// Posts the current field texts, read when the message runs.
				if (etContent != null && etTitle != null) {
					sendContentToServer(etContent.getText().toString(), etTitle.getText().toString(), "最新", "");
				}
				break;
			case HIDE_KEYBOARD:// 隐藏键盘
				isHideKeyboard = true;
				break;
			}
		}
	};

	/**
	 * 发布秘密内容到服务器端
	 * 
	 * @param content
	 *            秘密内容
	 * @param title
	 *            秘密标题
	 * @param tagName
	 * @param cityNum
	 */
	public void sendContentToServer(String content, String title, String tagName, String cityNum) {
		// The answers value is always sent empty.
		String answersJson = "";// 答案列表转换的json字符串

		char anthor;
		// anonymous is only 'Y' when the diary is public and the anonymous toggle is on. A private
		// diary always sends 'N'.
		if (!isOpen) {
			// Private diaries send 'N' whatever the anonymous toggle says, so leaving it on when
			// going private has no effect.
			anthor = 'N';
		} else {
			if (isAnonymous) {
				anthor = 'Y';
			} else {
				anthor = 'N';
			}
		}

		String imageJson = "";
		// No signs send an empty images string.
		if (mImages != null && mImages.size() > 0) {
			imageJson = GsonUtil.toJson(mImages);
		}

		char auth;
		if (isOpen) {
			// auth is 'O' for a public diary and 'P' for a private one.
			auth = 'O';
		} else {
			auth = 'P';
		}

		ParamBuild paramBuild = ParamBuild.create();
		// The title is read from the field, not from the title parameter.
		paramBuild.add("ownerUserId", UserManager.getUserId())
				.add("title", etTitle.getText().toString())
				.add("images", imageJson)
				.add("auth", auth)
				.add("longtitude", longitude)
				.add("latitude", latitude)
				.add("cityName", city)
				.add("anonymous", anthor);
		if (isHasTopic) {
			// Dropping length + 2 characters removes "#topic#": topic "abc" and content
			// "#abc#hello" give "hello". This relies on isHasTopic being true only while the
			// marker is still at the start.
			paramBuild.add("content", content.subSequence(mTopic.length() + 2, content.length()).toString()).add(
					"topicName", mTopic);// 话题
		} else {
			// Without a topic the content is read from the field, not from the content parameter.
			paramBuild.add("content", etContent.getText().toString());// 内容
		}
		paramBuild.add("cmd", "Secret.addSecret").add("tagName", tagName).add("bottle", 'A').add("answers", answersJson);
		// The fragment is the listener, so the outcome arrives in onError, onResponseError or
		// onResponseSucceed below.
		BaseApi.requestApi(paramBuild, this);
	}

	@Override
	public void onError(Request<ApiResponse> request, DescribableException error) {
		// A failed post ends the publish and re-enables the publish button.
		isCreating = false;
		hideLoading();
		ToastUtil.shortToast(getContext(), R.string.publish_failed);
		super.onError(request, error);
	}

	@Override
	protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
		// A refused post gets the same reset as a network error.
		isCreating = false;
		hideLoading();
		ToastUtil.shortToast(getContext(), R.string.publish_failed);
		super.onResponseError(request, data);
	}

	@Override
	protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
		// A successful post clears the saved draft.
		Pref.get("subjectTemp").put("title", "");
		Pref.get("subjectTemp").put("content", "");
		ApiRequest apiRequest = (ApiRequest) request;

		Date date = new Date();
		// Today in the same eight-digit form as currentTime; the flag is stored only when the
		// diary was written for today, under a key that includes the user id.
		String today = formatter.format(date).replace(".", "");

		if (today.equals(currentTime)) {
			Pref.get("diary" + UserManager.getUserId()).put("isTodayWrite", today);
		}

		if (isHasTopic) {
			ToastUtil.shortToast(getContext(), R.string.topic_master);
		}
		hideLoading();
		isCreating = false;

		// The reward dialog's return value decides later whether the success toast is also shown.
		final boolean showDialog = DialogUtils.showGainRainOrGoldDialog(getMActivity(), data.getExtReward());
		// After 2000 ms the screen moves to the home page; ticks do nothing.
		CountDownTimer timer = new CountDownTimer(2000, 500) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				sendPublishSucceedBroadcast(!showDialog);
			}
		};
		timer.start();
		super.onResponseSucceed(request, data);

	}

	private void sendPublishSucceedBroadcast(boolean showToast) {
		// Only public diaries move to the home tab; a private publish does nothing here, and a
		// detached fragment is skipped.
		if (getActivity() != null && isOpen) {
			// 切换到首页，并显示未读数据
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TAB_TYPE", 0);
			startActivity(intent);

			// The "switchTag" broadcast with pos 1 goes out after MainActivity is started with tab
			// 0.
			Intent mIntent = new Intent("switchTag");
			mIntent.putExtra("pos", 1);
			getActivity().sendBroadcast(mIntent);

			if (showToast) {
				ToastUtil.shortToast(getActivity(), R.string.publish_success);
			}
		}
	}

	/**
	 * 显示日历，选择日记日期
	 */
	@SuppressLint("SimpleDateFormat")
	private void showCalendar() {
		final CaldroidFragment caldroidFragment = new CaldroidFragment();
		final CaldroidListener listener = new CaldroidListener() {
			@Override
			public void onSelectDate(Date date, View view) {
				// A day view tagged with a diary id opens that diary in DiaryPager instead of
				// changing the date.
				String diaryId = (String) view.getTag();
				if (diaryId != null) {
					caldroidFragment.dismiss();
					Bundle bd = new Bundle();
					bd.putString("diaryId", diaryId);
					startFragment(DiaryPager.class, bd);
				} else {
					// Today is passed through CalendarHelper's DateTime conversion so it can be
					// compared with the dates the calendar gives.
					DateTime convertDateToDateTime = CalendarHelper.convertDateToDateTime(new Date());
					Date today = CalendarHelper.convertDateTimeToDate(convertDateToDateTime);// 今天
					// Dates after today are refused with a toast, and the dialog stays open.
					if (!date.before(today) && !today.equals(date)) {
						ToastUtil.shortToast(getContext(), R.string.diary_future_ban);
						return;
					}
					caldroidFragment.dismiss();
					// A valid date updates both labels and currentTime, then fetches the weather
					// for the new date.
					String format = formatter.format(date);
					String week = weekDateFormat.format(date);
					tvWeek.setText(week);
					tvTime.setText(format);
					currentTime = format.replace(".", "");
					getWeather();

				}

			}

			@Override
			public void onLongClickDate(Date date, View view) {
				super.onLongClickDate(date, view);
			}

		};
		caldroidFragment.setCaldroidListener(listener);
		Bundle bundle = new Bundle();
		caldroidFragment.setArguments(bundle);
		caldroidFragment.show(getActivity().getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
	}

	/**
	 * 位置处理方法
	 * 
	 * @param v
	 */
	private void locationHandle(View v) {
		// The label text is the state: the hide branch writes this text, and clicking it again
		// restarts location.
		if (tvLocation.getText().toString().equals("未开启")) {
			ToastUtil.shortToast(getContext(), "重新开始定位您的位置");
			mapLocation();// 定位
		} else {
			DialogUtils.showPromptDialog(getMActivity(), "是否隐藏您的位置", "是", "否", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hiding clears the city and coordinates, so a publish sends zeros and an
					// empty city, and getWeather stops sending requests.
					tvLocation.setText("未开启");
					city = "";
					latitude = 0;
					longitude = 0;
					if (ivLocation != null) {
						ivLocation.setImageResource(R.drawable.create_subject_location_unselect);
					}
				}
			}, null);
		}

	}

	/**
	 * 地址定位
	 */
	private void mapLocation() {
		// One instance is reused; each request delivers its result to onReceiveLocation.
		if (baiduMapUtils == null) {
			baiduMapUtils = new BaiduMapUtils(SecretApplication.getInstance(), this);
		}
		baiduMapUtils.request();
	}

	/**
	 * 显示下拉菜单
	 * 
	 * @param v
	 *            控件视图
	 */
	public void showPup(View v) {
		// The keyboard is hidden before the popup opens.
		InputUtils.HideKeyboard(etContent);

		if (popupWindow != null) {
			showPupAdapter(v);
		} else {
			// Every item uses this fragment as its click listener, so picks go through onClick to
			// handTag.
			View pupView = View.inflate(getContext(), R.layout.diary_tag, null);
			pupView.findViewById(R.id.tv_yima_come).setOnClickListener(this);
			pupView.findViewById(R.id.tv_yima_out).setOnClickListener(this);
			pupView.findViewById(R.id.tv_reduce_weight).setOnClickListener(this);
			pupView.findViewById(R.id.tv_hide_love).setOnClickListener(this);
			pupView.findViewById(R.id.tv_ordinary_diary).setOnClickListener(this);
			pupView.findViewById(R.id.tv_pregnancy).setOnClickListener(this);
			pupView.findViewById(R.id.hot_love_quarrel).setOnClickListener(this);
			pupView.findViewById(R.id.tv_split_up).setOnClickListener(this);
			pupView.findViewById(R.id.tv_hot_love).setOnClickListener(this);
			popupWindow = new PopupWindow(getContext());
			popupWindow.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setContentView(pupView);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.update();
			// A background drawable lets the popup close on an outside touch.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			showPupAdapter(v);
		}
	}

	/**
	 * 按屏幕尺寸选择下拉菜单的显示位置
	 * 
	 * @param v
	 */
	private void showPupAdapter(View v) {
		int width = DeviceUtil.getScreenWidth(SecretApplication.getInstance());
		int height = DeviceUtil.getScreenHeight(SecretApplication.getInstance());
		String string = width + "x" + height;
		// Any screen 1080 pixels wide takes the larger offsets, which includes 1080x1800; all
		// others use 125 and 260 dp.
		if (string.equals("1080x1800") || DeviceUtil.getScreenWidth(SecretApplication.getInstance()) == 1080) {
			showPupAtPosition(v, 140, 290);
		} else {
			showPupAtPosition(v, 125, 260);
		}
	}

	/**
	 * 在指定偏移处显示下拉菜单
	 * 
	 * @param v
	 *            控件视图
	 * @param x
	 *            X偏移
	 * @param y
	 *            Y偏移
	 */
	private void showPupAtPosition(View v, int x, int y) {
		// The offsets are in dp, converted to pixels and negated, so the popup opens above and
		// left of the anchor.
		popupWindow.showAsDropDown(v, -DensityUtil.dip2px(getContext(), x), -DensityUtil.dip2px(getContext(), y));
	}

	/**
	 * 从本地获取图片
	 */
	private void getImgFromLocal() {
		// When GIRL_CREATE_RIGHT is on, only users whose info isGirl may add pictures.
		if (Constants.GIRL_CREATE_RIGHT && !UserManager.getUserInfo().isGirl()) {
			ToastUtil.shortToast(getContext(), R.string.image_just_for_girl);
		} else {
			Intent intent = null;
			// The limit counts uploaded signs; the picker starts without a result, and onResume
			// refreshes the grid.
			if (mImages == null || mImages.size() < 12) {
				intent = new Intent(getContext(), TestPicActivity.class);
				getContext().startActivity(intent);
			} else {
				ToastUtil.shortToast(getContext(), "亲爱的，只可以上传12张哦");
			}
		}
	}

	/**
	 * 从照相机获取图片
	 */
	private void getImgFromCamera() {

		if (Constants.GIRL_CREATE_RIGHT && !UserManager.getUserInfo().isGirl()) {
			ToastUtil.shortToast(getContext(), R.string.image_just_for_girl);
		} else {
			// The camera limit counts the selected bitmaps in Bimp.bmp.
			if (Bimp.bmp.size() < 12) {
				photo();
			} else {
				ToastUtil.shortToast(getContext(), "亲爱的，只可以上传12张哦");
			}
		}
	}

	public void photo() {
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file is named by the current time in milliseconds inside a myimage folder on
		// external storage.
		File file = new File(Environment.getExternalStorageDirectory() + "/myimage/", String.valueOf(System.currentTimeMillis()) + ".jpg");
		path = file.getPath();
		Uri imageUri = Uri.fromFile(file);
		// EXTRA_OUTPUT makes the camera write the full image to that file, whose path
		// onActivityResult adds.
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	/**
	 * 是否匿名发布
	 * 
	 * @param v
	 *            控件视图
	 */
	private void handleAnonymous(View v) {
		// The flag is flipped first; turning it on asks for confirmation, where yes shows the
		// focused icon and no sets the flag back.
		isAnonymous = !isAnonymous;
		final ImageView iv = (ImageView) v;
		if (isAnonymous) {
			DialogUtils.showPromptDialog(getMActivity(), ResUtil.getString(R.string.secret_hide_nickname), "是", "否",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							iv.setImageResource(R.drawable.create_subject_anonymous_focus);
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							isAnonymous = false;
						}
					});
		} else {
			// Turning it off resets the icon without a prompt.
			iv.setImageResource(R.drawable.create_subject_anonymous);
		}
	}

	/**
	 * 变更当前日记公开发布状态
	 * 
	 * @param v
	 */
	private void changeDiaryPublicState(final View v) {
		// The tag holds the current state as a Boolean, first set in initViewData; this local name
		// hides the field.
		final boolean isOpen = (Boolean) v.getTag();
		final ImageView openImage = (ImageView) v;
		String content = getString(isOpen ? R.string.confirm_makeit_private : R.string.confirm_makeit_public);
		DialogUtils.showPromptDialog(getMActivity(), content, "是", "否", new View.OnClickListener() {
			@Override
			public void onClick(View v2) {
				// Going private shows the plain icon and hides the anonymous button; going public
				// shows the focused icon and shows it again.
				if (isOpen) {
					openImage.setImageResource(R.drawable.bullhorn);
					ivAnonymous.setVisibility(View.GONE);
				} else {
					openImage.setImageResource(R.drawable.bullhorn_focus);
					ivAnonymous.setVisibility(View.VISIBLE);
				}
				// The field is flipped and written back to the tag so the next click reads the new
				// state.
				CreateDiary.this.isOpen = !isOpen ? true : false;
				v.setTag(CreateDiary.this.isOpen);
			}
		}, null);
	}

	/**
	 * 暂不隐藏键盘，一秒后恢复
	 */
	private void setNotHideKeyboard() {
		// Each call queues its own message, which restores the flag after 1000 ms.
		isHideKeyboard = false;
		Message msg = Message.obtain();
		msg.arg1 = HIDE_KEYBOARD;
		handler.sendMessageDelayed(msg, 1000);
	}

	/**
	 * 获取天气
	 */
	private void getWeather() {
		// No request is made while the city is empty.
		if (!TextUtils.isEmpty(city)) {
			BaseApi.requestApi(ParamBuild.create().add("cmd", "Weather.get").add("city", city)
					.add("dateStr", currentTime), new BaseGirlListener() {
				@Override
				protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
					try {
						// The "icon" key selects a drawable from weatherIconMap, drawn on the
						// location label with the location icon; any exception while reading or
						// applying it is printed and the label left as it is.
						iconName = data.res.getAsJsonObject().get("icon").getAsString();

						UIUtil.setTextViewDrawable(tvLocation, R.drawable.diary_location, 0,
								weatherIconMap.get(iconName), 0);
						if (ivLocation != null) {
							ivLocation.setImageResource(R.drawable.create_subject_location_select);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 添加话题
	 * 
	 * @param topicName
	 */
	private void addTopicSug(String topicName) {
		// An empty topic name is ignored.
		if (!StringUtils.isEmpty(topicName)) {
			if (mTextWatcher == null) {
				mTextWatcher = new MyTextWatcher();
			}
			// The old marker is removed with the watcher detached so this edit cannot trigger it.
			if (!StringUtils.isEmpty(mTopic)) {
				etContent.removeTextChangedListener(mTextWatcher);
				etContent.setText(etContent.getText().toString().replace("#" + mTopic + "#", ""));
			}
			isHasTopic = true;
			mTopic = topicName;
			// The new marker is put in front of the content and coloured over its length + 2
			// characters; the watcher is attached after setText so this text does not trigger it,
			// and the cursor moves to the end.
			String tmp = "#" + mTopic + "#" + etContent.getText();
			SpannableString ss = new SpannableString(tmp);
			ss.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.orange_topic)), 0,
					topicName.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			etContent.setText(ss);
			etContent.addTextChangedListener(mTextWatcher);
			etContent.setSelection(etContent.getText().length());
		}
	}

	// Watches the content after a topic is added and drops the topic when an edit happens with the
	// cursor inside the marker.
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// For topic "ab" the marker "#ab#" fills indices 0-3, so a cursor at 3 or less means
			// the edit touched it; deleting the closing '#' leaves the cursor at 3.
			if (etContent.getSelectionStart() <= mTopic.length() + 1) {
				// Detached before setMyText so its setText does not call this watcher again.
				etContent.removeTextChangedListener(this);
				setMyText();
			}
		}

		private void setMyText() {
			// From here on sendContentToServer sends the content without a topic.
			isHasTopic = false;
			try {
				String etContentStr = etContent.getText().toString();
				if (etContentStr.equals("#" + mTopic + "#")) {
					etContent.setText("");
				} else {
					// Drops the first length + 1 characters: "#ab#hi" with the closing '#' deleted
					// becomes "#abhi", which leaves "hi".
					etContent.setText(etContentStr.subSequence(mTopic.length() + 1, etContentStr.toString().length()));
				}
			} catch (Exception e) {
				LogCat.e("CreateDiary$setMyText", e.toString());
			}
		}
	};

	/**
	 * 查找UI视图
	 * 
	 * @param view
	 */
	private void findView(View view) {
		iamgeGridview = (GridView) view.findViewById(R.id.noScrollgridview); // 秘密图片显示器
		etContent = (EmojiconEditText) view.findViewById(R.id.et_content); // 获取秘密编辑框
		etTitle = (EmojiconEditText) view.findViewById(R.id.et_title); // 获取标题编辑框
		scrollView = (ObservableScrollView) view.findViewById(R.id.scrollView); // 设置视图滚动器
		ivAnonymous = view.findViewById(R.id.iv_anonymous); // 获取匿名标记
		tvOrdinary = (TextView) view.findViewById(R.id.tv_ordinary); // 获取普通日记标记
		tvOrther = (TextView) view.findViewById(R.id.tv_other); // 获取其它日记标记
		tvLocation = (TextView) view.findViewById(R.id.tv_location);
		tvTime = (TextView) view.findViewById(R.id.tv_time);
		tvWeek = (TextView) view.findViewById(R.id.tv_week);
		tvIsOpen = view.findViewById(R.id.iv_is_open); // 获取公开按钮
		emojiLayout = view.findViewById(R.id.emojicons);
		// The right-hand publish icon is shown; setListener routes its click to publishSecret.
		view.findViewById(R.id.iv_ext).setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化数据
	 */
	private void initViewData() {
		// Seeds the tag that changeDiaryPublicState reads.
		tvIsOpen.setTag(isOpen);
		// Location starts as the screen opens; the result arrives in onReceiveLocation.
		mapLocation();// 获取位置信息
		setTitleName("写日记");// 标题栏显示标题
		setTitleRightName(ResUtil.getString(R.string.publish));// 获取标题栏右边按钮：发布
		setEmojiconFragment(false);// EMoji表情框实例化
		// A saved draft is restored before any topic is added, so the topic is placed in front of
		// the restored content.
		restoreSavedContent();// 恢复保存的内容
		// A topic passed in the arguments is added the same way as one picked in SelectTopic.
		String topicName = getArguments().getString("topicName");
		if (!StringUtils.isEmpty(topicName)) {
			addTopicSug(topicName);
		}
		iamgeGridview.setSelector(new ColorDrawable(Color.TRANSPARENT));// 设置图标表格控件透明
		// Must exist before onResume, which calls update on it.
		imageGVAdapter = new ImgGVAdapterForCreatSubject(getContext(), false);// 初始化图片显示的适配器
		iamgeGridview.setAdapter(imageGVAdapter);// 将图片适配器和秘密图片表格控件绑定

		// An optional "Date" argument preselects the diary date; today is used when it is missing.
		Date date = (Date) getArguments().getSerializable("Date");// 获取传入的日期

		if (date == null) {
			date = new Date();
		}
		String format = formatter.format(date);// 设置时间格式
		String week = weekDateFormat.format(date);// 设置星期格式
		tvWeek.setText(week);
		tvTime.setText(format);
		currentTime = format.replace(".", "");// 赋值当前时间

		// Shown once: the flag is written false right after the prompt whatever the user picks.
		boolean isFirstWrite = Pref.get("diary").getBoolean("isFirstWrite", true);
		if (isFirstWrite) {
			final PromptDialog dialog = DialogUtils.getPromptDialog(getMActivity(), R.string.diary_public_tip);
			if (dialog != null) {
				dialog.setPositiveBtn(R.string.diary_public, null);
				// Choosing private flips the state with the same steps as changeDiaryPublicState;
				// the public button leaves it unchanged.
				dialog.setNegativeBtn(R.string.diary_private, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ImageView openImage = (ImageView) tvIsOpen;
						if (isOpen) {
							openImage.setImageResource(R.drawable.bullhorn);
							ivAnonymous.setVisibility(View.GONE);
						} else {
							openImage.setImageResource(R.drawable.bullhorn_focus);
							ivAnonymous.setVisibility(View.VISIBLE);
						}
						CreateDiary.this.isOpen = !isOpen ? true : false;
						openImage.setTag(CreateDiary.this.isOpen);
					}
				});
				dialog.show();
			}
			Pref.get("diary").put("isFirstWrite", false);
		}
	}

	/**
	 * 绑定点击等事件监听
	 * 
	 * @param view
	 */
	private void setListener(View view) {
		view.findViewById(R.id.iv_ext).setOnClickListener(this);

		view.findViewById(R.id.iv_emoji).setOnClickListener(this); // 添加Emoji点击事件
		view.findViewById(R.id.add_label).setOnClickListener(this); // 添加“+”按钮的监听处理
		view.findViewById(R.id.iv_camera).setOnClickListener(this); // 添加照相机按钮的点击事件
		view.findViewById(R.id.iv_keyboard).setOnClickListener(this); // 关闭键盘的点击事件实现对象
		view.findViewById(R.id.iv_select_img).setOnClickListener(this); // 获取本地图片
		view.findViewById(R.id.tv_add_option).setOnClickListener(this); // 添加选项
		tvTime.setOnClickListener(this); // 当前日期显示标签
		tvWeek.setOnClickListener(this); // 星期
		etTitle.setOnClickListener(this); // 设置标题编辑框的点击事件
		tvOrther.setOnClickListener(this); // 其它情况日记标签
		tvIsOpen.setOnClickListener(this); // 设置日记公开按钮事件监听器
		etContent.setOnClickListener(this); // 设置内容编辑框的点击事件
		tvOrdinary.setOnClickListener(this); // 设置普通日记标记的点击事件
		ivAnonymous.setOnClickListener(this); // 隐藏昵称
		scrollView.setScrollViewListener(this); // 实现滚动视图
		etTitle.setOnFocusChangeListener(new EmojiFocusChangeListener(etTitle)); // 编辑标题焦点变换监听器
		etContent.setOnFocusChangeListener(new EmojiFocusChangeListener(etContent)); // 编辑日记内容焦点变换监听器

		/** 光标不能落在话题内 */
		etContent.setOnSelectionListener(new EmojiconEditText.onSelectionChangeListener() {
			@Override
			public void onSelectionChange(int pos) {
				// A cursor inside the marker is moved just past it, limited to the text length.
				if (isHasTopic && pos <= mTopic.length() + 1) {
					etContent.setSelection(Math.min(mTopic.length() + 2, etContent.length()));
				}
			}
		});

		/** 点击图片进入预览 */
		iamgeGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getContext(), PhotoActivity.class);
				// The grid position goes as "ID", and request code 220 refreshes the grid in
				// onActivityResult.
				intent.putExtra("ID", position);
				startActivityForResult(intent, 220);
			}
		});
	}

	/**
	 * 在屏幕下方嵌入Emoji 表情框
	 * 
	 * @param useSystemDefault
	 */
	private void setEmojiconFragment(boolean useSystemDefault) {
		// Puts the emoji panel fragment into the emojicons container; onClick and the focus
		// listener toggle that container's visibility.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.emojicons, EmojiconsFragment.newInstance(useSystemDefault)).commit();
	}

	/**
	 * 恢复保存的标题和内容
	 */
	private void restoreSavedContent() {
		String title = Pref.get("subjectTemp").getString("title", "");
		String content = Pref.get("subjectTemp").getString("content", "");
		// Empty saved values leave the fields untouched.
		if (!TextUtils.isEmpty(title)) {
			etTitle.setText(title);
		}
		if (!TextUtils.isEmpty(content)) {
			etContent.setText(content);
		}
	}

	@Override
	public boolean isLoadingShow() {
		return false;
	}

	/**
	 * 滚动时暂不隐藏键盘
	 * 
	 * @param scrollView
	 * @param x
	 * @param y
	 * @param oldx
	 * @param oldy
	 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		// Only schedules while hiding is on, so a continuous scroll queues one message per second
		// rather than one per event.
		if (isHideKeyboard) {
			setNotHideKeyboard();
		}
	}

	/**
	 * 焦点变化时的监听事件
	 * 
	 */
	class EmojiFocusChangeListener implements View.OnFocusChangeListener {

		/**
		 * Field that ReusingActivity is told to insert emoji into while it has focus.
		 */
		private EmojiconEditText emojiconEditText;

		public EmojiFocusChangeListener(EmojiconEditText emojiconEditText) {
			this.emojiconEditText = emojiconEditText;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// On gaining focus, scroll-hiding is paused, the emoji panel is closed, and a
			// ReusingActivity host is given this field as the emoji target.
			if (hasFocus) {
				setNotHideKeyboard();
				emojiLayout.setVisibility(View.GONE);
				if (getContext() instanceof ReusingActivity) {
					if (emojiconEditText != null) {
						ReusingActivity activity = (ReusingActivity) getContext();
						activity.setEditEmoji(emojiconEditText);
					}
				}
			}
		}
	}

}
