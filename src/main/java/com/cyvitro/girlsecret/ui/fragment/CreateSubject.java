/*
 * Lets a user compose and publish either a secret post or a diary entry, chosen by the "isDiary"
 * argument. A post has a title, content that may start with a "#topic#" marker, pictures, vote
 * options, location, weather and open or anonymous flags. Picture paths in the shared Bimp lists
 * are decoded into bitmaps by GridAdapter.loading. On publish, addSecret uploads them one at a
 * time through requestCallBack, collecting server signs in mImages. handleCreateSubject then
 * checks the vote options, and startAddSecret sends the post, whose reply comes back to this
 * fragment's own response callbacks. The isCreating flag is set while a publish runs and is
 * cleared again by the error callbacks, validation failures and dialog cancels. Drafts are kept in
 * the "subjectTemp" preferences by handleBack, and onDestroy empties the shared Bimp state.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.example.testpic.Bimp;
import com.example.testpic.FileUtils;
import com.example.testpic.PhotoActivity;
import com.example.testpic.TestPicActivity;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.lidroid.xutils.exception.HttpException;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.yixia.camera.util.DeviceUtils;
import com.yixia.camera.util.StringUtils;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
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
import com.cyvitro.girlsecret.ui.dialog.GuideDialog;
import com.cyvitro.girlsecret.ui.dialog.PromptDialog;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivity;
import com.cyvitro.girlsecret.ui.widget.ObservableScrollView;
import com.cyvitro.girlsecret.ui.widget.ScrollViewListener;
import com.cyvitro.girlsecret.ui.widget.SelectableRoundedImageView;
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
import com.cyvitro.girlsecret.utils.XGpushTagUtils;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the Baidu location listener, via BaiduMapUtils in mapLocation, and as the
 * scroll listener of the editor's ObservableScrollView.
 */
@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class CreateSubject extends BaseFragment implements BDLocationListener,ScrollViewListener{	
	// Holds the post body; while isHasTopic is true its text starts with "#" + mTopic + "#", and
	// that prefix is kept out of the content sent to the server.
	private EmojiconEditText etContent;
	// 无编号时序列化图片，跳过以i开头的字段
	public ExclusionStrategy myExclusionStrategy = new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes fa) {
			return fa.getName().startsWith("i");
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	};
	private EmojiconEditText etTitle;
	// Three rows of picture cells; deleteImg, switchImage, removeBitmap and sortImageNum move
	// cells between them and renumber their close-button tags.
	private LinearLayout LinImg,LinImg2,LinImg3;//图片的父类 
	private ImageView ivLocation;
	private GridAdapter adapter;//gridView的adapter
	private LinearLayout linOptions;//投票选项的父类
	private GridView noScrollgridview;//gridView
	// Carried in Message.arg1, not Message.what, and tells mHandler that every picture has a sign
	// so the post can be built.
	private final int IMG_UPLOAD=10;//上传图片
	// True once every path in imageFilePaths has been uploaded; addSecret then skips the upload if
	// Bimp.drr still equals that snapshot.
	private boolean isUploadImg=false;//是否上传了图片
	private BaiduMapUtils baiduMapUtils;
	private View diaryLayout;

	// Request code for the camera intent from photo(); path keeps the target file between that
	// call and onActivityResult.
	private final static int TAKE_PICTURE = 110;
	private final static int SELECT_TOPIC = 3;//选择话题
	private String path;
	
	// Maps the "icon" name returned by Weather.get to the drawable drawn next to the location
	// text; filled once in the static block below.
	public static final Map<String, Integer> weatherIconMap = new HashMap<String, Integer>();
	//匿名
	private boolean isAnonymous = false; 
	private View ivAnonymous;
	private String mTopic;       //话题
	// True from the moment addSecret passes validation until the publish fails, is cancelled in a
	// dialog or succeeds; the publish button does nothing while it is set.
	private boolean isCreating;
	// Set by the topic-name check in onActivityResult; false means the server reported the name as
	// unused, and a successful publish then shows the topic_master toast.
	private boolean isTopicSugUsed = true;
	// Location values sent with the post; locationHandle resets them to "" and 0 when the user
	// hides the location, and onReceiveLocation fills them.
	private String city = "";         //城市
	private double longitude = 0.0;    //经度
	private double latitude = 0.0;     //纬度
	private String iconName = "";     //天气
	// Copy of Bimp.drr taken when an upload run starts; requestCallBack compares its size with
	// mImages to know when the last picture is done.
	private List<String> imageFilePaths;//首界面选择图片的路径
	// Signs returned by the server, one per uploaded picture, each tagged with its upload index;
	// null when there are no pictures or a new upload run starts.
	private ArrayList<Image> mImages;//已传图片的标记
	// Makes the add_number toast in addOption appear only once per fragment instance.
	private boolean mShowToast;
	private boolean isHasTopic = false;
	private TextView tvTime;
	private TextView tvWeek;
	private View tvIsOpen;
	private View emojiLayout;
	// Whether a diary is public; sent as auth 'O' or 'P', restored from the draft preferences, and
	// a private entry makes sendCast close the screen without going to the main tab.
	private boolean isOpen = true;
	private boolean isDiary;
	private View mAddTopticTip;
	// Letters that label vote options and numbered pictures by position; option rows are capped at
	// 12 in onClick, so indexes stay inside the 20 letters.
	public static char[] options = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
			'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T' };
	// Number of vote option rows, and the index the next row gets in addOptionItem; deleteItem
	// lowers it or resets it to 0.
	private int currentOption = 0;
	// Compared with Message.arg1 after widening from char to int, like IMG_UPLOAD.
	private final char HIDE_KEYBOARD=11;//需要隐藏软键盘时推出message
	// Index in imageFilePaths of the picture being uploaded; stored as Image.iindex and reset to 0
	// at the end of every run or on failure.
	private int currentImgNum = 0;
	// True when pictures are lettered to match vote options; it shows the letters in the grid and
	// selects the JSON form of the images in startAddSecret.
	private boolean isHasNumber = false;
	// Shared "yyyy.MM.dd" format for the shown diary date; removing the dots gives the eight-digit
	// year-month-day currentTime sent as showDate and dateStr.
	public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
	// Vote option texts gathered by handleCreateSubject in row order; addSecret sets it to null
	// before each attempt so a retry does not append the options twice.
	private List<String> answers;
	private String currentTime;
	private SimpleDateFormat weekDateFormat = new SimpleDateFormat("E");
	private TextView tvOrdinary;
	private TextView tvOrther;
	// Diary tag key last chosen in handTag; its previous value is what DiaryTag.remove is sent
	// when "ordinary" is picked.
	private String currentTag;
	private PopupWindow popupWindow;
	private ObservableScrollView scrollView;
	private MyTextWatcher mTextWatcher;
	private boolean isWriteDiary = false;
	private TextView tvLocation;
	// False for one second after setNotHideKeyboard; the delayed HIDE_KEYBOARD message sets it
	// back, so onScrollChanged re-arms the window at most once per second.
	private boolean isHideKeyboard = true;
	
	// Switches on arg1 instead of what; IMG_UPLOAD runs handleCreateSubject on this handler's
	// looper after the last upload, and HIDE_KEYBOARD ends the window opened by
	// setNotHideKeyboard.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			
			case IMG_UPLOAD://上传图片
				handleCreateSubject();
				break;
			case HIDE_KEYBOARD:
				isHideKeyboard = true;
				break;	
			
			default:
				break;
			}
		}
	};
	
	static{
		// Keys must match the "icon" strings returned by Weather.get; a missing key makes the map
		// return null.
		weatherIconMap.put("cloudy", R.drawable.diary_cloudy);
		weatherIconMap.put("sunny", R.drawable.diary_sunny);
		weatherIconMap.put("overcast", R.drawable.diary_overcast);
		weatherIconMap.put("snow", R.drawable.diary_snow);
		weatherIconMap.put("thundershowers", R.drawable.diary_thundershowers);
		weatherIconMap.put("heavy-rain", R.drawable.diary_heavy_rain);
		weatherIconMap.put("rain", R.drawable.diary_rain);
		weatherIconMap.put("wind", R.drawable.diary_wind);
		weatherIconMap.put("sleet", R.drawable.diary_sleet);
		weatherIconMap.put("dust", R.drawable.diary_dust);
		weatherIconMap.put("fog", R.drawable.diary_fog);
		weatherIconMap.put("rain-snow", R.drawable.diary_rain_snow);
		weatherIconMap.put("heavy-snow", R.drawable.diary_heavy_snow);
		weatherIconMap.put("shower", R.drawable.diary_shower);
	}
	
		
	@Override
	public void showError() {
		super.showError();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires arguments to be set; "isDiary" picks the layout and the diary-only views, and
		// "isCreateTopic" opens topic selection at once with its result coming back as
		// SELECT_TOPIC.
		isDiary = getArguments().getBoolean("isDiary");
		Boolean isCreateTopic = false;
		isCreateTopic = getArguments().getBoolean("isCreateTopic");
		if(isCreateTopic){
			startFragmentForResult(SelectTopic.class, SELECT_TOPIC);
		}
		View view;
		if(isDiary){
			diaryLayout = inflater.inflate(
					R.layout.create_diary, container, false);
			view = diaryLayout;
		}else{
			view = inflater.inflate(
					R.layout.create_secret, container, false);
		}
		return view;
	}

	@Override
	public void onStart() {
		// The diary background is attached on start and removed on stop, so the drawable is only
		// referenced while the fragment is started.
		if(isDiary){
			diaryLayout.setBackgroundResource(R.drawable.create_subject_diary_bg);
		}
		super.onStart();
	}
	
	@Override
	public void onStop() {
		if(isDiary){
		diaryLayout.setBackgroundResource(0);
		}
		System.gc();
		super.onStop();
	}
	
	@Override
	public void onResume() {
		if(isWriteDiary){
			showCalendar();
		}
		// Decodes any paths added to Bimp.drr while the picker or camera was in front, such as the
		// path stored by onActivityResult for TAKE_PICTURE.
		adapter.update();
		super.onResume();
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		
		return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starts the location request first; its result arrives later through onReceiveLocation,
		// which writes into the views found below.
		mapLocation();
		setTitleName("写心事");
		setTitleRightName(ResUtil.getString(R.string.publish));
		setEmojiconFragment(false);
		view.findViewById(R.id.iv_keyboard).setOnClickListener(this);
		etContent = (EmojiconEditText) view.findViewById(R.id.et_content);
		etTitle = (EmojiconEditText) view.findViewById(R.id.et_title);
		LinImg = (LinearLayout) view.findViewById(R.id.lin_img);
		LinImg2 = (LinearLayout) view.findViewById(R.id.lin_img2);
		LinImg3 = (LinearLayout) view.findViewById(R.id.lin_img3);
		linOptions = (LinearLayout) view.findViewById(R.id.lin_options);
		scrollView = (ObservableScrollView) view.findViewById(R.id.scrollView);
		scrollView.setScrollViewListener(this);
		ivAnonymous = view.findViewById(R.id.iv_anonymous);
		ivAnonymous.setOnClickListener(this);
		if(!isDiary){
			View linLocation = view.findViewById(R.id.lin_location);
			linLocation.setOnClickListener(this);
			tvLocation = (TextView) linLocation.findViewById(R.id.tv_location);
			ivLocation = (ImageView) view.findViewById(R.id.iv_location);
		}else{
			setTitleName("写日记");
			tvOrdinary = ((TextView) view.findViewById(R.id.tv_ordinary));
			tvOrther = ((TextView) view.findViewById(R.id.tv_other));
			tvOrdinary.setOnClickListener(this);
			tvOrther.setOnClickListener(this);
			tvLocation = ((TextView) view.findViewById(R.id.tv_location));
			tvTime = ((TextView) view.findViewById(R.id.tv_time));
			tvWeek = ((TextView) view.findViewById(R.id.tv_week));
			tvIsOpen = view.findViewById(R.id.iv_is_open);
			// The open flag comes from the saved draft and defaults to public; the view tag
			// mirrors it so the iv_is_open click can read the current state.
			isOpen = Pref.get("subjectTemp").getBoolean("isOpen", true);
			tvIsOpen.setOnClickListener(this);
			tvIsOpen.setTag(isOpen);
			tvTime.setOnClickListener(this);
			tvWeek.setOnClickListener(this);
			// A "Date" argument chooses the diary day, falling back to now; tvTime and tvWeek show
			// it and currentTime stores it without dots.
			Date date = (Date) getArguments().getSerializable("Date");
			if(date == null){
				date = new Date();
			}
			String format = formatter.format(date);
			String week = weekDateFormat.format(date);
			tvWeek.setText(week);
			tvTime.setText(format);
			currentTime = format.replace(".", "");
			View ivExt = view.findViewById(R.id.iv_ext);
			ivExt.setVisibility(View.VISIBLE);
			ivExt.setOnClickListener(this);
		}
		view.findViewById(R.id.iv_camera).setOnClickListener(this);
		view.findViewById(R.id.iv_select_img).setOnClickListener(this);
		mAddTopticTip = view.findViewById(R.id.add_label);
		mAddTopticTip.setOnClickListener(this);
		view.findViewById(R.id.tv_add_option).setOnClickListener(this);
		view.findViewById(R.id.iv_emoji).setOnClickListener(this);
		etContent.setOnFocusChangeListener(new EmojiFocusChangeListener(etContent));
		etTitle.setOnFocusChangeListener(new EmojiFocusChangeListener(etTitle));
		emojiLayout = view.findViewById(R.id.emojicons);
		etContent.setOnClickListener(this);
		etTitle.setOnClickListener(this);
		etContent.setOnSelectionListener(new EmojiconEditText.onSelectionChangeListener() {
			@Override
			public void onSelectionChange(int pos) {
				// Keeps the cursor out of the "#topic#" prefix. Any selection at or before
				// mTopic.length()+1 is moved to mTopic.length()+2, just past the closing '#'.
				if(isHasTopic){
					if(pos<=mTopic.length()+1){
						etContent.setSelection(Math.min(mTopic.length()+2, etContent.length()));
					}
				}
			}
		});
		mTextWatcher = new MyTextWatcher();
		// Tapping a picture opens PhotoActivity with its index and the numbering flag; the answer
		// comes back as request code 220 and may switch numbering on or off.
		noScrollgridview = (GridView) view.findViewById(R.id.noScrollgridview);
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new GridAdapter(getContext());
		noScrollgridview.setAdapter(adapter);
		noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				Intent intent = new Intent(getContext(), PhotoActivity.class);
				intent.putExtra("ID", arg2);
				intent.putExtra("isNum",isHasNumber);
				startActivityForResult(intent, 220);
			}
		});
		// Restores a saved draft. The saved content never holds the topic marker, since handleBack
		// strips it, so addTopic can add it again in front.
		String title = Pref.get("subjectTemp").getString("title", "");
		String topicSug = Pref.get("subjectTemp").getString("topicSug", "");
		String content = Pref.get("subjectTemp").getString("content", "");
		if(!TextUtils.isEmpty(title)){
			etTitle.setText(title);
		}
		if(!TextUtils.isEmpty(content)){
			etContent.setText(content);
		}
		String topicName = getArguments().getString("topicName");
		// A topic passed in the arguments wins over the topic saved with the draft.
		if(!StringUtils.isEmpty(topicName)){
			addTopic(topicName);
			isHasTopic = true;
		}else if(!isHasTopic&&!TextUtils.isEmpty(topicSug)){
			addTopic(topicSug);
			isHasTopic = true;
		}
		if(isDiary){
			// Shown only on the first diary write for the "diary" preferences. The private button
			// flips the open flag and its icon, and hides the anonymous button when the entry
			// becomes private.
			boolean isFirstWrite = Pref.get("diary").getBoolean("isFirstWrite", true);
			if(isFirstWrite){
				PromptDialog dialog = DialogUtils.getPromptDialog(getMActivity(), R.string.diary_public_tip);
				if (dialog != null) {
					dialog.setPositiveBtn(R.string.diary_public, null);
					dialog.setNegativeBtn(R.string.diary_private, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ImageView ib= (ImageView) tvIsOpen;
							if(isOpen){
								ib.setImageResource(R.drawable.bullhorn);
								ivAnonymous.setVisibility(View.GONE);
							}else{
								ib.setImageResource(R.drawable.bullhorn_focus);
								ivAnonymous.setVisibility(View.VISIBLE);
							}
							isOpen =isOpen?false:true;
							ib.setTag(isOpen);
						}
					});
					dialog.show();
				}
				Pref.get("diary").put("isFirstWrite", false);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(isDiary){
			// Each guide tip is shown once; its preference flag is cleared only when the dialog is
			// really shown. Posting with a delay reads the anchor's screen position after the view
			// has been placed, and the activity check skips the tip if the screen is already
			// closing.
			if(tvIsOpen != null && Pref.get().getBoolean("key_for_diary_private_tip", true)){
				tvIsOpen.postDelayed(new Runnable() {
					@Override
					public void run() {
						int[] location = new int[2];
						tvIsOpen.getLocationOnScreen(location);
						
						Activity context = getActivity();
						if(context != null && !context.isFinishing()){
							GuideDialog dialog = new GuideDialog(context);
							dialog.setDialogWidth(CCPUtil.dip2px(context, 250))
							.setTipMessage(R.string.diary_private_tip)
							.setIndicatorType(false)
							.setIndicatorCoordinate(location[0], location[1], tvIsOpen.getWidth(), tvIsOpen.getHeight())
							.show();
							Pref.get().put("key_for_diary_private_tip", false);
						}
					}
				}, 150);
			}
		}else{
			if(mAddTopticTip != null && Pref.get().getBoolean("key_for_add_topic_tip", true)){
				mAddTopticTip.postDelayed(new Runnable() {
					@Override
					public void run() {
						int[] location = new int[2];
						mAddTopticTip.getLocationOnScreen(location);
						
						Activity context = getActivity();
						if(context != null && !context.isFinishing()){
							GuideDialog dialog = new GuideDialog(context);
							dialog.setDialogWidth(CCPUtil.dip2px(context, 250))
							.setTipMessage(R.string.add_topic_tip)
							.setIndicatorType(false)
							.setIndicatorCoordinate(location[0], location[1], mAddTopticTip.getWidth(), mAddTopticTip.getHeight())
							.show();
							Pref.get().put("key_for_add_topic_tip", false);
						}
					}
				}, 300);
			}
		}
	}

	// Called by MyTextWatcher when an edit reaches into the topic prefix; it drops the topic and
	// removes a leading "#" + mTopic. For mTopic "abc", text "#abc" (length 4) is cleared because
	// 3 > 2, and text "#abcxyz" becomes "xyz". The watcher stays detached until addTopic attaches
	// it again.
	private void setMyText(){
		isHasTopic = false;
		try {
			String etContentStr = etContent.getText().toString();
			if(mTopic.length()>etContentStr.length()-2){
				etContent.setText("");
			}else{
				String subStr = etContentStr.substring(0, mTopic.length()+1);
				if(subStr.equals("#"+mTopic)){
					etContent.setText(etContentStr.replace(etContentStr.substring(0, mTopic.length()+1),""));					
				}
			}
		} catch (Exception e) {
			LogCat.e("CreateSubject$setMyText", e.toString());
		}
	}
	// Uploads pictures one after another: each success records the sign with the current index and
	// starts the next path. For three paths, the first success stores index 0, sizes are 3 against
	// 1, so path 1 is uploaded; after the third success the sizes match, IMG_UPLOAD is posted and
	// the index goes back to 0.
	private BaseRequestCallBack requestCallBack = new BaseRequestCallBack() {
		@Override
		public void onResponseSucceed(ApiResponse data) {
			// 获取签名
			JsonElement jsonSign = data.getRes().getAsJsonObject().get("sign");
			Image image = new Image();
			image.sign = jsonSign.getAsString();
			image.iindex = currentImgNum;
			if (mImages == null) {
				mImages = new ArrayList<Image>();
			}
			mImages.add(image);
			if (imageFilePaths.size() == mImages.size()) {// 代表图片都上传完了
				Message msg = Message.obtain();
				msg.arg1 = IMG_UPLOAD;
				mHandler.sendMessage(msg);
				isUploadImg = true;
				currentImgNum = 0;
			} else {
				currentImgNum++;
				BaseApi.upImage(imageFilePaths.get(currentImgNum),
						requestCallBack);
			}
		}

		@Override
		protected void onResponseError(ApiResponse res) {
			// A refused or failed upload ends this publish; the next one uploads every picture
			// again.
			currentImgNum = 0;
			isCreating = false;
			hideLoading();
			ToastUtil.shortToast(getContext(), R.string.publish_failed);
		}

		// A network failure is handled like a refused upload, with a null response.
		@Override
		public void onFailure(HttpException error, String msg) {
			onResponseError(null);
		}
	};
	
	// Builds the post after every picture has a sign. Without option rows it publishes at once;
	// otherwise it checks every option text, then compares the picture count with the option count
	// to decide about numbering.
	private void handleCreateSubject() {
		if (linOptions == null || linOptions.getChildCount() <= 0) {// 没有文字投票
			startAddSecret(etContent.getText().toString(), etTitle.getText()
					.toString(),
					"最新", "");
		} else {// 有文字投票
			for (int i = 0; i < linOptions.getChildCount(); i++) {
				// 投票内容校验
				EditText etCastContent = (EditText) linOptions.getChildAt(i)
						.findViewById(R.id.et_cast_content);
				// An empty option stops the publish; the toast names its letter from the index
				// stored in the row's iv_delete tag.
				if (TextUtils.isEmpty(etCastContent.getText())) {
					int pos = (Integer) linOptions.getChildAt(i)
							.findViewById(R.id.iv_delete).getTag();
					ToastUtil.shortToast(getContext(), "您的投票选项:" + options[pos]
							+ "没有内容");
					hideLoading();
					isCreating = false;
					return;
				}
				if (answers == null) {
					answers = new ArrayList<String>();
				}
				answers.add(etCastContent.getText().toString());
			}
			// 图片编号与文字投票的校验
			if (isHasNumber) {// 有编号的处理
				// Numbered and counts equal: publish with an empty tag name. Numbered but counts
				// differ: the user either publishes without numbers or turns numbering off and
				// stays on the screen.
				if (Bimp.bmp.size() == linOptions.getChildCount()) {
					ToastUtil.shortToast(getActivity(), R.string.publish_success);
					startAddSecret(etContent.getText().toString(), etTitle.getText()
							.toString(),
							"", "");
					return;
				} else {
					DialogUtils.showPromptDialog(getMActivity(), "亲爱的,您添加的投票图片数量和选项数量不一致，是否添加上？", "继续发布", "取消编号",
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									isHasNumber = false;
									isCreating = false;
									startAddSecret(etContent.getText().toString(), etTitle.getText()
											.toString(),
											"最新", "");
									// 隐藏加载框
									hideLoading();
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									isHasNumber = false;
									adapter.update();
									isCreating = false;
									hideLoading();
								}
							});
					return;
				}
			} else {// 无编号的处理
				// Unnumbered with one picture per option: ask whether to letter them; choosing
				// numbering refreshes the grid and leaves the user on the screen.
				if (Bimp.bmp.size() == linOptions.getChildCount()) {
					DialogUtils.showPromptDialog(getMActivity(), "亲爱的,您添加的投票图片是否需要加上编号？", "继续发布", "加上编号",
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startAddSecret(etContent.getText().toString(), etTitle.getText()
											.toString(),
											"最新", "");
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									isHasNumber = true;
									adapter.update();
									isCreating = false;
									hideLoading();
								}
							});
					return;
				}
			}
			// Reached when options exist, pictures are unnumbered and their count differs from the
			// option count.
			startAddSecret(etContent.getText().toString(), etTitle.getText().toString(),
					"最新", "");
		}
	}
	@SuppressLint("ShowToast")
	@Override
	public void onClick(final View v) {
		// Shared by the fragment's own views, every option row, the picture close buttons and the
		// diary tag popup, all of which register this fragment as click listener.
		switch (v.getId()) {
		case R.id.iv_close:
			deleteImg(v);
			break;
		case R.id.et_cast_content:
		case R.id.et_content:
		case R.id.et_title:
			emojiLayout.setVisibility(View.GONE);
			break;
		case R.id.iv_delete:
			// The clicked delete view is captured so deleteItem can find its row and its index tag
			// after the user confirms.
			DialogUtils.showPromptDialog(getActivity(),R.string.remind_vote_del,new View.OnClickListener() {
				@Override
				public void onClick(View v2) {
					deleteItem(v);
				}
			});
			break;
		case R.id.iv_back:
			handleBack();
			break;
		case R.id.tv_ext:
		case R.id.iv_ext:
			// The publish action is ignored while a publish is already running.
			if(!isCreating){
				addSecret();				
			}
			break;
		case R.id.tv_time:
		case R.id.tv_week:
			showCalendar();
			break;
		case R.id.add_label:
			startFragmentForResult(SelectTopic.class, SELECT_TOPIC);
			break;
		case R.id.tv_add_option:
			// currentOption counts option rows, so no more than 12 rows are ever added.
			if (currentOption >= 12) {
				ToastUtil.shortToast(getContext(), "只能添加12个投票");
			} else {
				addOption();
			}
			break;
		case R.id.tv_ordinary:
		case R.id.tv_other:
			showPup(v);
			break;
		case R.id.iv_select_img:
			// Only users whose profile is marked as a girl may add pictures.
			if(!(UserManager.getUserInfo().isGirl())){
				ToastUtil.shortToast(getContext(), R.string.image_just_for_girl);
				return;
			}
			if(mImages!=null&&mImages.size()>=13){
				ToastUtil.shortToast(getContext(), "亲爱的，只可以上传12张哦");
				return;
			}
			Intent intent = new Intent(getContext(),TestPicActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.iv_camera:
			if(!(UserManager.getUserInfo().isGirl())){
				ToastUtil.shortToast(getContext(), R.string.image_just_for_girl);
				return;
			}
			// The camera is only offered while fewer than 12 bitmaps are loaded.
			if (Bimp.bmp.size() < 12) {
				
				photo();
				
			} else {
				ToastUtil.shortToast(getContext(), "亲爱的，只可以上传12张哦");
			}
			break;
		case R.id.iv_emoji:
			// Opening the emoji panel hides the soft keyboard, and tapping any text field hides
			// the panel again.
			if (emojiLayout.isShown()) {
				emojiLayout.setVisibility(View.GONE);
			} else {
				emojiLayout.setVisibility(View.VISIBLE);
				InputUtils.HideKeyboard(etContent);
			}
			break;
		case R.id.iv_anonymous:
			// Anonymous posting needs the female right; without it the user is sent to the apply
			// dialog.
			if(UserManager.haveFemaleRight()){
				handAnonymous((ImageView) v);
			}else{
				handleApplyRight();
			}
			break;
		case R.id.iv_is_open:
			// The view tag holds the current open state; the confirmation dialog flips it, changes
			// the icon and hides the anonymous button for a private entry. The local isOpen
			// shadows the field, so the field is written through CreateSubject.this.
			boolean isOpen = (Boolean) v.getTag();
			// 是否选择公开
			final ImageView openImage = ((ImageView) v);
			String content;
			if(isOpen){
				content = getString(R.string.confirm_makeit_private);
			}else{
				content = getString(R.string.confirm_makeit_public);
			}
			PromptDialog dialog = DialogUtils.getPromptDialog(getMActivity(), content);
			if (dialog != null) {
				dialog.setPositiveBtn(R.string.yes, new View.OnClickListener() {
					@Override
					public void onClick(View v2) {
						if(isOpen){
							openImage.setImageResource(R.drawable.bullhorn);
							ivAnonymous.setVisibility(View.GONE);
						}else{
							openImage.setImageResource(R.drawable.bullhorn_focus);
							ivAnonymous.setVisibility(View.VISIBLE);
						}
						CreateSubject.this.isOpen =isOpen?false:true;
						v.setTag(CreateSubject.this.isOpen);
					}
				});
				dialog.setNegativeBtn(R.string.no, null);
				dialog.show();
			}
			
			break;
		case R.id.iv_keyboard:
			// Opens a one-second window in which scrolling does not re-arm the flag, then calls
			// InputUtils.TimerHideKeyboard on the content field.
			setNotHideKeyboard();
			InputUtils.TimerHideKeyboard(etContent);
			break;
		case R.id.lin_location:
			locationHandle(v);
			break;
		case R.id.tv_yima_come:
		case R.id.tv_yima_out:
		case R.id.tv_reduce_weight:
		case R.id.tv_hide_love:
		case R.id.tv_ordinary_diary:
		case R.id.tv_pregnancy:
		case R.id.tv_hot_love:
		case R.id.hot_love_quarrel:
		case R.id.tv_split_up:
			handTag(v);
			break;
		default:
			break;
		}
	}

	private void handleApplyRight() {
		// Offers cancel and apply buttons together with the anonymous-right explanation.
		DialogUtils.showApplyGirlRight(getActivity(), "取消", "去申请", ResUtil.getString(R.string.apply_girl_right_anonymous));
	}
	
	// Turning anonymity on needs confirmation in a dialog; turning it off happens at once and
	// restores the plain icon.
	private void handAnonymous(final ImageView iv) {
		if(!isAnonymous){
			PromptDialog dialog = DialogUtils.getPromptDialog(getMActivity(), R.string.secret_hide_nickname);
			if (dialog != null) {
				dialog.setPositiveBtn(R.string.yes, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isAnonymous = true;
						iv.setImageResource(R.drawable.create_subject_anonymous_focus);
					}
				});
				dialog.setNegativeBtn(R.string.no, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isAnonymous = false;
					}
				});
				dialog.show();
			}
		}else{
			isAnonymous = false;
			iv.setImageResource(R.drawable.create_subject_anonymous);
		}
	}

	
	// The draft preferences are cleared first, so leaving without saving drops any older draft.
	// Nothing typed, or no title and content ending with the topic marker, leaves without a
	// prompt; otherwise the user may save title, topic, content without its marker and open flag.
	private void handleBack() {
		Pref.get("subjectTemp").put("title", "");
		Pref.get("subjectTemp").put("topicSug", "");
		Pref.get("subjectTemp").put("content", "");
		Pref.get("subjectTemp").put("isOpen", true);
		if (TextUtils.isEmpty(etContent.getText().toString())
				&& TextUtils.isEmpty(etTitle.getText().toString())) {
			finish();
			return;
		}else if(TextUtils.isEmpty(etTitle.getText())
				&& etContent.getText().toString().endsWith("#"+mTopic+"#")){
			finish();
			return;
		}
		String message;
		if(isDiary){
			message = ResUtil.getString(R.string.content_diary_save);
		}else{
			message = ResUtil.getString(R.string.content_secret_save);
		}
		DialogUtils.showPromptDialog(getMActivity(), message,"保存","退出", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Pref.get("subjectTemp").put("title", etTitle.getText().toString());
				Pref.get("subjectTemp").put("topicSug", mTopic);
				Pref.get("subjectTemp").put("content", etContent.getText().toString().replace("#"+mTopic+"#", ""));
				Pref.get("subjectTemp").put("isOpen", isOpen);
				finish();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	@Override
	public boolean interceptOnBackPressed() {
		handleBack();
		return true;
	}

	// Shows the bitmaps in Bimp.bmp, so its count follows that shared list; each cell shows its
	// letter only while isHasNumber is true.
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater; // 视图容器
		private int selectedPosition = -1;// 选中的位置
		private boolean shape;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		public void update()
		{
			loading();
		}
		
		@Override
		public int getCount() {
			return (Bimp.bmp.size());
		}

		@Override
		public Object getItem(int arg0) {

			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// Cells are reused through ViewHolder; the bitmap, letter and visibility are set
				// again for every position.
				convertView = inflater.inflate(R.layout.image_add, parent, false);
				holder = new ViewHolder();
				holder.image = (SelectableRoundedImageView) convertView
						.findViewById(R.id.iv_img);
				holder.tvNum = (TextView) convertView.findViewById(R.id.iv_close);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.image.setImageBitmap(Bimp.bmp.get(position));
			holder.image.setCornerRadiusesDP(5, 5, 5, 5);
			// The letter is chosen by position, so picture 0 is "A", matching option row 0.
			holder.tvNum.setText(options[position]+"");
			if(isHasNumber){
				holder.tvNum.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE instead of GONE keeps the label's space in the cell.
				holder.tvNum.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		public class ViewHolder {
			public SelectableRoundedImageView image;
			public TextView tvNum;
		}

		/**
		 * Created with the adapter, so it runs on that thread's looper; what 1 refreshes the grid
		 * after the loader thread adds a bitmap.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					adapter.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};

		
		
		/**
		 * Decodes new paths on a background thread. Bimp.max counts the entries of Bimp.drr
		 * already turned into bitmaps, so only the tail is loaded. With three paths and max 1,
		 * paths 1 and 2 are decoded and saved, max reaches 3, and a final refresh is sent.
		 */
		public void loading() {
			new Thread(new Runnable() {
				public void run() {
					// One loader at a time, so two updates cannot take the same path and count it
					// twice.
					synchronized (Bimp.class) {
						while (true) {
							if (Bimp.max >= Bimp.drr.size()) {
								Message message = Message.obtain();
								message.what = 1;
								handler.sendMessage(message);
								break;
							} else {
								try {
									String path = Bimp.drr.get(Bimp.max);
									Bitmap bm = Bimp.revitionImageSize(path);
									Bimp.bmp.add(bm);
									// 将path路径的图片取出并压缩，转为固定大小bitmap
									String newStr = path.substring(
											path.lastIndexOf("/") + 1,
											path.lastIndexOf("."));
									FileUtils.saveBitmap(bm, "" + newStr);
									Bimp.max += 1;
									Message message = Message.obtain();
									message.what = 1;
									handler.sendMessage(message);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}).start();
		}
		
		
	}
	 // Opens the camera with a temporary file as output; the path is kept so onActivityResult can
	 // add it to Bimp.drr. If the file cannot be created the error is only printed and the intent
	 // is still sent.
	 public void photo() {
		 if(!DeviceUtils.isSupportCameraHardware(getActivity())){
			 ToastUtil.shortToast(getActivity() ,"相机无法使用");
		 }else{
	        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        File file = DeviceUtil.getTempImage();
	        if (null == file) {
				ToastUtil.shortToast(getContext(), "获取不到SD卡目录");
			}else{
				try {
					file.getParentFile().mkdirs();
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				path = file.getAbsolutePath();
		        Uri imageUri = Uri.fromFile(file);
		        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		        startActivityForResult(openCameraIntent, TAKE_PICTURE);				
			}
		 }
    }
	// The "off" text in tvLocation marks a hidden location: tapping then asks for a new fix, and
	// otherwise the user may hide the location, which clears city and coordinates.
	private void locationHandle(final View v) {
		if(tvLocation.getText().toString().equals("未开启")){
			ToastUtil.shortToast(getContext(), "重新开始定位您的位置");
			mapLocation();
		}else{
			DialogUtils.showPromptDialog(getMActivity(), "是否隐藏您的位置", R.string.yes, R.string.no, 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tvLocation.setText("未开启");
							city = "";
							latitude = 0;
							longitude = 0;
							ivLocation.setImageResource(R.drawable.create_subject_location_unselect);
						}
					}, null);
		}
		
	}
	//定位
	private void mapLocation(){
		// The BaiduMapUtils instance is created once with this fragment as listener; each request
		// ends in onReceiveLocation.
		if( baiduMapUtils == null){
			baiduMapUtils = new BaiduMapUtils(SecretApplication.getInstance(),this);
		}
		baiduMapUtils.request();
	}
	@SuppressLint("SimpleDateFormat")
	private void showCalendar(){
		final CaldroidFragment caldroidFragment = new CaldroidFragment();
        final CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
            	String diaryId = (String) view.getTag(R.id.diary_calendar_id);
            	if(diaryId != null){
            		caldroidFragment.dismiss();
            		Bundle bd = new Bundle();
            		bd.putString("diaryId", diaryId);
            		startFragment(DiaryPager.class,bd);
            	}else{
            		// Today is passed through CalendarHelper so it is compared in the same form
            		// the calendar uses for its dates.
            		DateTime convertDateToDateTime = CalendarHelper.convertDateToDateTime(new Date());
            		Date today = CalendarHelper.convertDateTimeToDate(convertDateToDateTime);
            		if(date.before(today) || today.equals(date)){
            			caldroidFragment.dismiss();
            			String format = formatter.format(date);
            			String week = weekDateFormat.format(date);
            			tvWeek.setText(week);
            			tvTime.setText(format);
            			currentTime = format.replace(".", "");
            			getWeather();
            		}else{
            			ToastUtil.shortToast(getContext(), R.string.diary_future_ban);
            		}
            	}
            }
            @Override
            public void onLongClickDate(Date date, View view) {
            	super.onLongClickDate(date, view);
            }
        };
        caldroidFragment.setCaldroidListener(listener);
        Bundle args = new Bundle();
        caldroidFragment.setArguments(args);
        caldroidFragment.show(getActivity().getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
	}
	// Maps the tapped popup entry to a tag key and a small icon, then updates the server for the
	// date in tvTime.
	private void handTag(View v) {
		String previousTag = currentTag;
		currentTag = null;
		int img = 0;
		switch (v.getId()) {
		case R.id.tv_yima_come:
			currentTag = "periodCome";
			img = R.drawable.diary_small_auntcome_icon;
			break;
		case R.id.tv_yima_out:
			currentTag = "periodGone";
			img = R.drawable.diary_small_auntgo_icon;
			break;
		case R.id.tv_reduce_weight:
			currentTag = "diet";
			img = R.drawable.diary_small_lose_weight_icon;
			break;
		case R.id.tv_hide_love:
			currentTag = "hiddenLove";
			img = R.drawable.diary_small_hidden_love_icon;
			break;
		case R.id.tv_ordinary_diary:
			currentTag = "common";
			img = R.drawable.diary_small_general;
			break;
		case R.id.tv_pregnancy:
			currentTag = "pregnant";
			img = R.drawable.diary_small_pregnancy_icon;
			break;
		case R.id.tv_hot_love:
			currentTag = "inlove";
			img = R.drawable.diary_small_loving_icon;
			break;
		case R.id.hot_love_quarrel:
			currentTag = "fight";
			img = R.drawable.diary_small_quarrel;
			break;
		case R.id.tv_split_up:
			currentTag = "breakup";
			img = R.drawable.diary_small_breakheart_icon;
			break;
		default:
			break;
		}
		System.out.println("current:"+currentTag);
		System.out.println("iamge:"+img);
		final TextView tv = (TextView) v;
		// tvTime follows "yyyy.MM.dd", so characters 0 to 4 give the year, 5 to 7 the month and 8
		// to the end the day.
		String time = tvTime.getText().toString();
		String year = time.subSequence(0, 4).toString();
		String month = time.subSequence(5, 7).toString();
		String day = time.subSequence(8, time.length()).toString();
		// Any tag other than "ordinary" is saved on the server for the shown date. Choosing
		// "ordinary" instead removes the tag that was set before this choice.
		if (v.getId() != R.id.tv_ordinary_diary) {
			tvOrdinary.setVisibility(View.GONE);
			tvOrther.setVisibility(View.VISIBLE);
			String text = tv.getText().toString();
			tvOrther.setText(text.replace("\n", ""));
			setTextDrawable(img);
			// The reply is ignored; the label is changed before the request completes.
			BaseApi.requestApi(ParamBuild.create().add("cmd", "DiaryTag.setOne")
					.add("ownerUserId", UserManager.getUserId())
					.add("tag", currentTag)
					.add("year", year)
					.add("month", month)
					.add("day", day), new BaseGirlListener() {
				
				@Override
				protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
				}
			});
		}else{
			tvOrdinary.setVisibility(View.VISIBLE);
			tvOrther.setVisibility(View.GONE);
			if(!TextUtils.isEmpty(previousTag)){
			BaseApi.requestApi(ParamBuild.create()
					.add("cmd", "DiaryTag.remove")
					.add("ownerUserId", UserManager.getUserId())
					.add("tag", previousTag)
					.add("year", year)
					.add("month", month)
					.add("day", day)
					.add("tag", previousTag), new BaseGirlListener() {
				@Override
				protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
				}
			});
			}
		}
		// The popup is closed after any choice.
		if(popupWindow != null){
			popupWindow.dismiss();
		}
	}

	// setCompoundDrawables draws with the drawable's own bounds, so they are set to its minimum
	// size first or the icon would not show.
	private void setTextDrawable(int img) {
		Drawable nav_up = getResources().getDrawable(img);
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
		tvOrther.setCompoundDrawables(nav_up, null, null, null);
	}

	// The delete view's grandparent is the option row, which slides out to the left in 200 ms
	// before removal. With two rows, all rows go and numbering ends. Otherwise the row at the
	// index is removed and the later rows are renumbered: deleting B from A, B, C gives the last
	// row tag 1 and letter B, and currentOption drops from 3 to 2.
	private void deleteItem(final View v) {
		final View lin = (View) (v.getParent().getParent());
		TranslateAnimation ta = new TranslateAnimation(0, -lin.getWidth(), 0, 0);
		ta.setDuration(200);
		ta.setFillAfter(true);
		lin.startAnimation(ta);
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				//删除选项
				final int index = (Integer) v.getTag();
				if(linOptions.getChildCount()==2){
					linOptions.removeAllViews();
					currentOption = 0;
					isHasNumber = false;
					adapter.update();
				}else{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(linOptions.getChildAt(index)!=null){
								linOptions.removeViewAt(index);								
							}
							LogCat.i("current removed pos is : "+index);
							for (int i = index; i < linOptions.getChildCount(); i++) {
								View childAt = linOptions.getChildAt(i);
								if(childAt==null){
									break;
								}
								childAt.findViewById(R.id.iv_delete).setTag(i);
								TextView tvOption = (TextView) childAt.findViewById(R.id.tv_option);
								tvOption.setText(options[i]+"");
							}
							currentOption--;
						}
					});
				}
			}
		});
	}
	
	// Adding options while pictures exist turns numbering on. The first tap adds two rows, later
	// taps add one; the scroll to the bottom is posted so it runs after the new rows are laid out.
	private void addOption() {
		if (Bimp.bmp.size() != 0) {
			isHasNumber = true;
			if(!mShowToast){
			ToastUtil.shortToast(getActivity(), R.string.add_number);
				mShowToast = true;
			}
		}
		adapter.update();
		if(linOptions.getChildCount()==0){
			addOptionItem();
			addOptionItem();
		}else{
			addOptionItem();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
				setNotHideKeyboard();
			}
		});
	}
	// Clears the flag and posts HIDE_KEYBOARD to set it back after 1000 ms.
	private void setNotHideKeyboard() {
		isHideKeyboard = false;
		Message msg = Message.obtain();
		msg.arg1 = HIDE_KEYBOARD;
		mHandler.sendMessageDelayed(msg, 1000);
	}
	// The delete view's tag is the row's index, read later by deleteItem and by the empty-option
	// message; the letter uses the same index.
	private void addOptionItem() {
		View item = View.inflate(getContext(), R.layout.cast_item, null);
		TextView tv = (TextView) item.findViewById(R.id.tv_option);
		EmojiconEditText etCastContent = (EmojiconEditText) item.findViewById(R.id.et_cast_content);
		etCastContent.setOnClickListener(this);
		View ivDelete = item.findViewById(R.id.iv_delete);
		etCastContent.setOnFocusChangeListener(new OptionFocusChangeListener(tv, ivDelete, etCastContent));
		ivDelete.setOnClickListener(this);
		ivDelete.setTag(currentOption);
		tv.setText(options[currentOption]+"");
		linOptions.addView(item);
		currentOption++;
	}
	
	
	// v is a close button; its parent is the picture cell and the grandparent the row. The cell
	// slides down 300 pixels in 500 ms, then leaves its row, and the later cells are renumbered
	// and moved up where switchImage allows.
	private void deleteImg(final View v) {
		final View view = (View) v.getParent();
		final ViewParent lin = view.getParent();
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 300);
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (lin == LinImg) {
					LinImg.removeView(view);
					removeBitmap(0,v);
					switchImage(1);
				} else if(lin == LinImg2) {
					LinImg2.removeView(view);
					removeBitmap(1,v);
					switchImage(2);
				}else{
					LinImg3.removeView(view);	
					removeBitmap(2,v);
				}

			}
		});
		ta.setFillAfter(true);
		ta.setDuration(500);
		view.startAnimation(ta);
		
	}
	
	//删除图片后每行的图片向左移动
	private void switchImage(int i) {
		if (i == 1) {// 第一行
			if(LinImg.getChildCount()==3){//第一行是放满的
				
				if(LinImg2.getChildCount()>0){
					//第二行的第一张挪到第一行
					View childView = LinImg2.getChildAt(0);
					ImageView iv = (ImageView) childView.findViewById(R.id.iv_img);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
					if(layoutParams!=null){
						layoutParams.leftMargin = DensityUtil.dip2px(getContext(), 5);
					}
					LinImg2.removeViewAt(0);
					LinImg.addView(childView);
					// 将第二行的图片编号重置
					if (LinImg2.getChildCount() > 0) {
						ImageView childAtImg = (ImageView) LinImg2.getChildAt(0).findViewById(R.id.iv_img);
						RelativeLayout.LayoutParams layoutParamsImg = (android.widget.RelativeLayout.LayoutParams) childAtImg.getLayoutParams();
						layoutParamsImg.leftMargin = 0;
					}

					childView.findViewById(R.id.iv_close).setTag(3);
					for (int j = 0; j < LinImg2.getChildCount(); j++) {
						LinImg2.getChildAt(j).findViewById(R.id.iv_close).setTag(j);
					}
				}
			}
				
			//第三行的第一张挪到第二行
			if(LinImg2.getChildCount()==3){
				
				if(LinImg3.getChildCount()>0){
					View childView = LinImg3.getChildAt(0);
					ImageView iv = (ImageView) childView.findViewById(R.id.iv_img);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
					if(layoutParams!=null){
						layoutParams.leftMargin = DensityUtil.dip2px(getContext(), 5);
					}
					LinImg3.removeViewAt(0);
					LinImg2.addView(childView);
					// 将第三行的图片编号重置
					if (LinImg3.getChildCount() > 0) {
						ImageView childAtImg = (ImageView) LinImg3.getChildAt(0).findViewById(R.id.iv_img);
						RelativeLayout.LayoutParams layoutParamsImg = (android.widget.RelativeLayout.LayoutParams) childAtImg.getLayoutParams();
						layoutParamsImg.leftMargin = 0;
					}

					childView.findViewById(R.id.iv_close).setTag(3);
					for (int j = 0; j < LinImg3.getChildCount(); j++) {
						LinImg3.getChildAt(j).findViewById(R.id.iv_close).setTag(j);
					}
				}
			
			}
		} else if (i == 2) {// 第二行
			if(LinImg2.getChildCount()==3){//第二行如果满的
				
				if(LinImg3.getChildCount()>0){
					//挪移到第二行
					View childView = LinImg3.getChildAt(0);
					ImageView iv = (ImageView) childView.findViewById(R.id.iv_img);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
					if(layoutParams!=null){
						if(layoutParams!=null){
							layoutParams.leftMargin = DensityUtil.dip2px(getContext(), 5);
						}
					}
					LinImg3.removeViewAt(0);
					LinImg2.addView(childView);
					// 将第三行的图片编号重置
					if (LinImg3.getChildCount() > 0) {
						ImageView childAtImg = (ImageView) LinImg3.getChildAt(0).findViewById(R.id.iv_img);
						RelativeLayout.LayoutParams layoutParamsImg = (android.widget.RelativeLayout.LayoutParams) childAtImg.getLayoutParams();
						if(layoutParamsImg!=null){
							if(layoutParamsImg!=null){
								layoutParamsImg.leftMargin = 0;
							}
						}
					}

					childView.findViewById(R.id.iv_close).setTag(3);
					for (int j = 0; j < LinImg3.getChildCount(); j++) {
						LinImg3.getChildAt(j).findViewById(R.id.iv_close).setTag(j);
					}
				}
				
			}
		}
	}
	// 删除图片后重置该行剩余图片的编号
	private void removeBitmap(int i, View view) {
		int index = (Integer) view.getTag();
		LogCat.d("index is :"+index);
		if(i == 0){//删除第一行
			for (int j = index; j < LinImg.getChildCount(); j++) {
				View child = LinImg.getChildAt(j);
				child.findViewById(R.id.iv_close).setTag(j);
			}
		}else if(i == 1){//删除第二行
			for (int j = index; j < LinImg2.getChildCount(); j++) {
				View child = LinImg2.getChildAt(j);
				child.findViewById(R.id.iv_close).setTag(j);
			}
		}else{//删除第三行
			for (int j = index; j < LinImg3.getChildCount(); j++) {
				View child = LinImg3.getChildAt(j);
				child.findViewById(R.id.iv_close).setTag(j);
			}
		}
	}
	
	// Not logged in: it logs in and retries. Title and content must be non-blank, the title at
	// least 2 characters and the content at least 16, counting the topic marker; with topic "ab"
	// the marker takes 4 characters, so 12 more are needed.
	private void addSecret() {
		if (!isLogin()) {
			toLogin(new UserManager.LoginCallback() {
				@Override
				public void onLoginSuccess(UserInfo userInfo) {
					addSecret();
				}

				@Override
				public void onLoginFailed(int errCode, String errMsg) {
				}
			});
		} else {
			isCreating = true;
			String titleStr = etTitle.getText().toString();
			String contentStr = etContent.getText().toString();
			if(TextUtils.isEmpty(contentStr.trim()) || TextUtils.isEmpty(titleStr.trim())){
				ToastUtil.shortToast(getContext(), "标题内容不能为空");
				isCreating = false;
			}else if(titleStr.length()<2){
				ToastUtil.shortToast(getContext(), R.string.title_need_more);
				isCreating = false;
			}else if(contentStr.length()<16){
				ToastUtil.shortToast(getContext(), R.string.content_need_more);
				isCreating = false;
			}else{
				// 加载
				showLoading();
				if (answers != null) {
					answers = null;
				}
				// 上传图片
				if (Bimp.bmp.size() != 0) {
					// List equality compares paths in order, so earlier signs are reused only if
					// the same pictures are still in the same order.
					if (isUploadImg && Bimp.drr.equals(imageFilePaths)) {
						handleCreateSubject();
					} else {
						isUploadImg = false;
						mImages = null;
						imageFilePaths = new ArrayList<String>(Bimp.drr);
						// Starts the chained upload at index 0; requestCallBack carries on from
						// there and posts IMG_UPLOAD after the last picture.
						BaseApi.upImage(imageFilePaths.get(0), requestCallBack);
					}
				} else {
					isUploadImg = false;
					mImages = null;
					handleCreateSubject();
				}
			}
		}
	}

	// Sends the post with its flags, the vote answers and the image signs. With a topic, the first
	// mTopic.length()+2 characters are dropped from the content and the topic is sent apart, so
	// topic "ab" and content "#ab#hello" send "hello". The reply comes to this fragment's
	// onResponseSucceed, onResponseError or onError.
	public void startAddSecret(String content, String title, String tagName,
			String cityNum) {
		String answersJson = "";
		char an = 'N';
		if (isAnonymous) {
			an = 'Y';
		}
		if (answers != null) {
			String json = GsonUtil.toJson(answers);
			answersJson = json;
		}
		String imageJson = "";

		// Unnumbered pictures go through myExclusionStrategy, so their upload index is left out;
		// numbered ones go through GsonUtil.
		if (!isHasNumber) {
			Gson gson = new GsonBuilder().setExclusionStrategies(myExclusionStrategy)
					.create();
			if (mImages != null && mImages.size() > 0)// 没有编号的时候，没有上传图片成功，mImages为null
			{
				String json = gson.toJson(mImages);
				imageJson = json;
			}
		} else {
			if (mImages != null && mImages.size() > 0) {
				String json = GsonUtil.toJson(mImages);
				imageJson = json;
			}
		}
		char auth;
		if(isOpen){
			auth = 'O';
		}else{
			auth = 'P';
		}
		ParamBuild paramBuild = ParamBuild.create();
		paramBuild.add("ownerUserId", UserManager.getUserId())
				.add("title", etTitle.getText().toString()).add("images", imageJson)
				.add("auth", auth)
				.add("longtitude", longitude).add("latitude", latitude)
				.add("cityName", city).add("anonymous", an);
		if(isHasTopic){
			paramBuild.add("content", content.subSequence(mTopic.length()+2, content.length()).toString()).add("topicName", mTopic);
		}else{
			paramBuild.add("content", etContent.getText().toString());
		}
		// A diary also sends its eight-digit date and the weather icon name; a secret sends the
		// tag name and the vote answers.
		if (isDiary) {
			paramBuild.add("cmd", "Secret.addDiary")
					.add("showDate", currentTime)
					.add("weather", iconName);
		}else{
			paramBuild.add("cmd", "Secret.addSecret").add("tagName", tagName)
			.add("bottle", 'A').add("answers", answersJson);
		}
		BaseApi.requestApi(paramBuild, this);
		
	}
	// Does nothing once the fragment is detached. A private diary just closes the screen.
	// Otherwise the main activity is brought to the front on tab 0, a "switchTag" broadcast with
	// pos 1 is sent, and the success toast appears only when no reward dialog was shown.
	private void sendCast(boolean showToast) {
		if(getActivity()==null)return;
		if(!isOpen){
			getActivity().finish();
			return;
		}
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TAB_TYPE", 0);
		startActivity(intent);
		Intent mIntent = new Intent("switchTag");
		mIntent.putExtra("pos", 1);
		// 隐藏加载框
		hideLoading();
		getActivity().sendBroadcast(mIntent);
		if(showToast){
			ToastUtil.shortToast(getActivity(), R.string.publish_success);
		}
		getActivity().finish();
	}

	// A failed request ends the publish, so the button works again.
	@Override
	public void onError(Request<ApiResponse> request, DescribableException error) {
		isCreating = false;
		hideLoading();
		ToastUtil.shortToast(getContext(), R.string.publish_failed);
		super.onError(request, error);
	}
		
	@Override
	protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
		ToastUtil.shortToast(getContext(), R.string.publish_failed);
		isCreating = false;
		hideLoading();
		super.onResponseError(request, data);
	}
	
	@Override
	protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
		ApiRequest res = (ApiRequest) request;
		Pref.get("subjectTemp").put("title", "");
		Pref.get("subjectTemp").put("content", "");
		Pref.get("subjectTemp").put("topicSug", "");
		Pref.get("subjectTemp").put("isOpen", isOpen);
		if("Secret.addDiary".equals(res.paramBuild.get("cmd"))){
			Date date2 = new Date();
			String format2 = formatter.format(date2).replace(".", "");
			if(format2.equals(currentTime)){
				Pref.get("diary"+UserManager.getUserId()).put("isTodayWrite", format2);		
			}
			XGpushTagUtils.setPushDateTag("diary");
		}
		if(isHasTopic && !isTopicSugUsed){
			ToastUtil.shortToast(getContext(), R.string.topic_master);
		}
		isCreating = false;
		final boolean showDialog = DialogUtils.showGainRainOrGoldDialog(getMActivity(), data.getExtReward());
		CountDownTimer timer = new CountDownTimer(2000, 500) {
			
			@Override
			public void onFinish() {
				sendCast(!showDialog);
			}
			
			@Override
			public void onTick(long arg0) {
				
			}
		};
		timer.start();
		super.onResponseSucceed(request, data);
	}
	


	// Results other than RESULT_OK are ignored.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKE_PICTURE:
				// Camera paths are only added while the list has fewer than 13 entries; the grid
				// decodes them at the next onResume.
				if (Bimp.drr.size() < 13) {
					Bimp.drr.add(path);
				}
				break;
			case SELECT_TOPIC:
				final String stringExtra = data.getStringExtra("TOPIC_KEY");
				// The topic is put into the text at once; the name check only decides which toast
				// appears and whether isTopicSugUsed is set. A JSON null result means the name was
				// unused.
				BaseApi.requestApi(ParamBuild.create().add("cmd", "TopicName.checkTopicNameUsed").add("topicName", stringExtra), new BaseGirlListener() {
					@Override
					protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
						if(getContext()!=null){
							if(data.res.isJsonNull()){
								isTopicSugUsed = false;
								ToastUtil.shortToast(getContext(), R.string.topic_create_succeed);
							}else{
								isTopicSugUsed = true;
								ToastUtil.shortToast(getContext(), R.string.topic_add_succeed);
							}
						}
					}
					@Override
					protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
						ToastUtil.shortToast(getContext(), R.string.publish_failed);
					}
				});
				addTopic(stringExtra);
				break;
			case 220:
				// PhotoActivity reports whether numbering was cancelled, and the grid is redrawn
				// to show or hide the letters.
				boolean isCancel = data.getBooleanExtra("isCancel", false);
				if(isCancel){
					isHasNumber = false;
					adapter.update();
				}else{
					isHasNumber = true;
					adapter.update();
				}
				isCreating = false;
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Replaces any previous topic marker, then puts "#" + topic + "#" in front of the content and
	// colours those characters. For topic "ab" and content "hi" the text becomes "#ab#hi" with
	// characters 0 to 4 coloured. The watcher is attached only after the text is set, so the
	// rewrite does not trigger setMyText, and the cursor moves to the end.
	private void addTopic(String stringExtra) {
		if(!StringUtils.isEmpty(mTopic)){
			etContent.removeTextChangedListener(mTextWatcher);
			etContent.setText(etContent.getText().toString().replace("#"+mTopic+"#", ""));
		}
		isHasTopic = true;
		mTopic = stringExtra;
		String tmp = "#"+mTopic+"#"+etContent.getText();
		SpannableString ss = new SpannableString(tmp);
		ss.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.orange_topic)), 0, stringExtra.length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        etContent.setText(ss);
        etContent.addTextChangedListener(mTextWatcher);
        etContent.setSelection(etContent.getText().length());
	}
	// 给图片排序
	public void sortImageSignNum() {
		for (int i = 0; i < mImages.size(); i++) {
			Image image = mImages.get(i);
			image.iindex = i;
		}
	}
	// 添加和删除选项重置选项编号
	public void sortImageNum() {
		for (int i = 0; i < LinImg.getChildCount(); i++) {
			TextView tvNum = (TextView) LinImg.getChildAt(i).findViewById(R.id.iv_close);
			if(tvNum!=null){
				tvNum.setText(options[i]+"");			
			}
		}
		for (int i = 0; i < LinImg2.getChildCount(); i++) {
			TextView tvNum = (TextView) LinImg2.getChildAt(i).findViewById(R.id.iv_close);
			if(tvNum!=null){
				tvNum.setText(options[i]+"");			
			}
		}
		for (int i = 0; i < LinImg3.getChildCount(); i++) {
			TextView tvNum = (TextView) LinImg3.getChildAt(i).findViewById(R.id.iv_close);
			if(tvNum!=null){
				tvNum.setText(options[i]+"");			
			}
		}
	}
	// The tag popup is built once and reused. A background drawable is set so touches outside the
	// popup can close it.
	public void showPup(View v) {
		InputUtils.HideKeyboard(etContent);
		if(popupWindow!=null){
			showPupAdapter(v);
		}else{
			final View pupView = View.inflate(getContext(), R.layout.diary_tag, null);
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
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setContentView(pupView);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.update();
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			showPupAdapter(v);
		}
	}
	// Screens 1080 pixels wide use larger offsets; both pairs are in dp and move the popup up and
	// to the left of the anchor.
	private void showPupAdapter(View v) {
		String currentScreenParam = DeviceUtil.getScreenWidth(SecretApplication.getInstance())+"x"
				+DeviceUtil.getScreenHeight(SecretApplication.getInstance());
		if(currentScreenParam.equals("1080x1800")||DeviceUtil.getScreenWidth(SecretApplication.getInstance())==1080){//正常的比列
			showPupAtPosition(v, 140, 290);
		}else{
			showPupAtPosition(v, 125, 260);
		}
	}
	private void showPupAtPosition(View v,int x,int y) {
		popupWindow.showAsDropDown(v, -DensityUtil.dip2px(getContext(), x), -DensityUtil.dip2px(getContext(), y));
	}
	@Override
	public boolean isLoadingShow() {
		return false;
	}
	// Puts the emoji picker fragment into the emojicons container.
	private void setEmojiconFragment(boolean useSystemDefault) {
		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.emojicons,
						EmojiconsFragment.newInstance(useSystemDefault)).commit();
	}
	@Override
	public void onFinish() {
		super.onFinish();
		
	}
	/**
	 * 此处需要处理定位
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		if (null != location) {
			if(location.getCity()==null){
				baiduMapUtils.locationClient.stop();
				return;
			}
			city = location.getCity();
			tvLocation.setText(city);
			if (ivLocation != null) {
				ivLocation.setImageResource(R.drawable.create_subject_location_select);
			}
			longitude = location.getLongitude();
			latitude = location.getLatitude();
			if(longitude!=0.0&&latitude!=0.0&&longitude!=Double.MIN_VALUE&&latitude!=Double.MIN_VALUE&&UserManager.getUserId()>0){
				BaseApi.requestApi(ParamBuild.create().add("cmd", "UserQQ.updatePosition").add("ownerUserId", UserManager.getUserId()).add("longtitude", longitude).add("latitude", latitude), new DummyListener());
			}
			if (null != baiduMapUtils.locationClient) {
				baiduMapUtils.locationClient.stop();
			}
			if(isDiary){
				getWeather();
			}
		}
	}
	
	// Needs a city; the weather for the city and currentTime sets iconName, which startAddSecret
	// sends, and draws the matching icon next to the location.
	private void getWeather(){
		if(!TextUtils.isEmpty(city)){
			BaseApi.requestApi(ParamBuild.create().add("cmd", "Weather.get").add("city", city).add("dateStr", currentTime), new BaseGirlListener() {
				@Override
				protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
					try {
						iconName = data.res.getAsJsonObject().get("icon").getAsString();
						UIUtil.setTextViewDrawable(tvLocation,R.drawable.diary_location,0, weatherIconMap.get(iconName), 0);
						if(ivLocation!=null){
							ivLocation.setImageResource(R.drawable.create_subject_location_select);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	// On focus, hides the emoji panel and, when hosted by ReusingActivity, points its emoji input
	// at this field.
	class EmojiFocusChangeListener implements View.OnFocusChangeListener{
		private EmojiconEditText emojiconEditText;
		public EmojiFocusChangeListener(EmojiconEditText emojiconEditText) {
			this.emojiconEditText = emojiconEditText;
		}
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				setNotHideKeyboard();
				emojiLayout.setVisibility(View.GONE);
				if(getContext() instanceof ReusingActivity){
					if(emojiconEditText!=null){
						ReusingActivity activity = (ReusingActivity) getContext();
						activity.setEditEmoji(emojiconEditText);
					}
				}
			}
		}
	}
	// On focus, the option letter grows to 1.3 times and the delete button fades out over 300 ms;
	// losing focus reverses both.
	class OptionFocusChangeListener implements View.OnFocusChangeListener{
		private View mZoomView;
		private View mDeleteView;
		private EmojiconEditText emojiconEditText;
		public OptionFocusChangeListener(View view, View deleteView,EmojiconEditText emojiconEditText) {
			mZoomView = view;
			mDeleteView= deleteView;
			this.emojiconEditText = emojiconEditText;
		}
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(mZoomView != null){
				if(hasFocus){
					setNotHideKeyboard();
					ObjectAnimator scaleX = ObjectAnimator.ofFloat(mZoomView, "scaleX", 1.0f,1.3f);
					ObjectAnimator scaleY = ObjectAnimator.ofFloat(mZoomView, "scaleY", 1.0f,1.3f);
					ObjectAnimator alpha = ObjectAnimator.ofFloat(mDeleteView, "alpha", 1.0f, 0.0f);
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.playTogether(scaleX,scaleY,alpha);
					animatorSet.setDuration(300);
					animatorSet.start();
					emojiLayout.setVisibility(View.GONE);
					if(getContext() instanceof ReusingActivity){
						if(emojiconEditText!=null){
							ReusingActivity activity = (ReusingActivity) getContext();
							activity.setEditEmoji(emojiconEditText);
						}
					}
				}else{
					ObjectAnimator scaleX = ObjectAnimator.ofFloat(mZoomView, "scaleX", 1.3f,1.0f);
					ObjectAnimator scaleY = ObjectAnimator.ofFloat(mZoomView, "scaleY", 1.3f,1.0f);
					ObjectAnimator alpha = ObjectAnimator.ofFloat(mDeleteView, "alpha", 0.0f, 1.0f);
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.playTogether(scaleX,scaleY,alpha);
					animatorSet.setDuration(300);
					animatorSet.start();
				}
			}
		}
	}

	// Empties the Bimp lists, resets the decoded count and deletes the cached files, so the next
	// editor starts without pictures and loading() starts from index 0.
	@Override
	public void onDestroy() {
		baiduMapUtils.locationClient.stop();
        Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.max = 0;
		FileUtils.deleteDir();
		super.onDestroy();
	}
	
	// Attached only by addTopic, so mTopic is set whenever it runs.
	private class MyTextWatcher implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			

		}

		@Override
		public void afterTextChanged(Editable s) {
			// An edit with the cursor inside "#topic" drops the topic; the watcher is detached
			// first so setMyText's own setText does not call it again.
			if(etContent.getSelectionStart()<=mTopic.length()+1){
				etContent.removeTextChangedListener(this);
				setMyText();
			}
		}
	}

	// Any scroll while the flag is set opens a new one-second window through setNotHideKeyboard.
	@Override
	public void onScrollChanged(ObservableScrollView scrollView,
			int x, int y, int oldx, int oldy) {
		if(isHideKeyboard)
		setNotHideKeyboard();
	}
}
