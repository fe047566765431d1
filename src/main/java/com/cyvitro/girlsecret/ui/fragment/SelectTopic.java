/*
 * Lets the user choose or type a topic tag and hands it back to the hosting activity as a
 * RESULT_OK intent under TOPIC_KEY. When the view is created it requests recommended topics, which
 * become clickable rows that fill the edit box, and builds a horizontal icon bar plus a ViewPager
 * of TopicSelectList pages that receive mHandler. Typing sends a suggestion request and shows the
 * results in a list; tapping a suggestion posts MSG_WHAT_SETCONTENT to mHandler, which sets the
 * result and finishes. The page-change listener keeps the icon states, the sliding indicator and
 * the bar's scroll position in step through the shared fields endPosition, beginPosition,
 * currentFragmentIndex, lastPos and isEnd.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.adapter.MyFragmentPagerAdapter;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.ViewHolder;
import com.cyvitro.girlsecret.model.TopicModel;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectTopic extends BaseFragment {

	/**
	 * Message code that mHandler acts on; suggestion rows send it with the chosen string as
	 * msg.obj.
	 */
	public static int MSG_WHAT_SETCONTENT = 5;
	/**
	 * Intent extra key under which the chosen topic text is returned.
	 */
	public static final String TOPIC_KEY = "TOPIC_KEY";
	/**
	 * 引导图标
	 */
	private ImageView mImageView;
	/**
	 * 屏幕大小
	 */
	private int mScreenWidth;
	/**
	 * 每一项的大小
	 */
	private int item_width;
	/**
	 * 结束的位置
	 */
	public int endPosition = 0;
	/**
	 * 导航栏容器
	 */
	private ViewGroup mLinearLayout;
	/**
	 * 导航栏滚动视图
	 */
	private HorizontalScrollView mHorizontalScrollView;
	
	/**
	 * 判断是否动画结束
	 */
	private boolean isEnd;
	
	/**
	 * View
	 */
	private View parent;
	
	/**
	 * ViewPager对象
	 */
	private ViewPager pager;
	
	/**
	 * fragment列表
	 */
	private ArrayList<Fragment> fragments;
	
	/**
	 * 上次的位置
	 */
	private int lastPos=0;
	
	/**
	 * 初始的位置
	 */
	private int beginPosition;
	
	/**
	 * Index of the selected page, set in onPageSelected; the scroll callbacks compare it with the
	 * scrolled position to tell the drag direction.
	 */
	private int currentFragmentIndex;
	
	
	/**
	 * Highlighted icons, indexed by bar position; fouscusTags holds the plain icon for the same
	 * index, and initNav indexes both arrays by tags.length, so they must stay the same length.
	 */
	private int[] tags= {R.drawable.publish_feeling_sel ,R.drawable.publish_gossip_sel ,R.drawable.publish_spiritual_sel ,R.drawable.publish_beautiful_sel
		,R.drawable.publish_embarrassed_sel ,R.drawable.publish_test_sel ,R.drawable.publish_constellation_sel ,R.drawable.publish_mother_sel ,R.drawable.publish_lala_sel,
		R.drawable.publish_shop_sel};
	private int[] fouscusTags= {R.drawable.publish_feeling_nor ,R.drawable.publish_gossip_nor ,R.drawable.publish_spiritual_nor ,R.drawable.publish_beautiful_nor
		,R.drawable.publish_embarrassed_nor ,R.drawable.publish_test_nor ,R.drawable.publish_constellation_nor ,R.drawable.publish_mother_nor ,R.drawable.publish_lala_nor,
		R.drawable.publish_shop_nor};
	private EditText etTopicContent;
	private ListView mLVTagGuess;
	/**
	 * Sent as the "limit" parameter of each suggestion request.
	 */
	private final int topicSugguestLimit = 10;
	/**
	 * Runs on the looper of the thread that builds the fragment; empty content finishes the screen
	 * without setting a result.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (MSG_WHAT_SETCONTENT == msg.what) {
				String content = (String) msg.obj;
				if (!TextUtils.isEmpty(content)) {
					setActivityResult(content);
				}
				finish();
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parent = inflater.inflate(R.layout.select_topic, container, false);
		mImageView = (ImageView) parent.findViewById(R.id.img1);
		mLinearLayout = (ViewGroup) parent.findViewById(R.id.hsv_content);
		mScreenWidth=DeviceUtil.getScreenWidth(getContext());
		// Four and a half items fit across the screen, rounded to the nearest pixel: a width of
		// 1080 gives 240, and 1000 gives 222.22 + 0.5, which truncates to 222.
		item_width = (int) (mScreenWidth/ 4.5 + 0.5);
		// Reads the indicator's layout width from the XML and shrinks the slot by half of it: with
		// 240 and a width of 40, the result is 220.
		mImageView.getLayoutParams().width=item_width-mImageView.getLayoutParams().width/2;
		mHorizontalScrollView = (HorizontalScrollView) parent
				.findViewById(R.id.hsv_view);
		pager = (ViewPager) parent.findViewById(R.id.pager);
		mLVTagGuess = (ListView)parent.findViewById(R.id.lv_topic_tag_guess);
		// Stays hidden until there is text to suggest for.
		mLVTagGuess.setVisibility(View.INVISIBLE);
		etTopicContent = (EditText)parent.findViewById(R.id.et_topic_content);
		etTopicContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps the cursor at the end, including when a topic row fills the box through
				// setText.
				etTopicContent.setSelection(s.length());
				etTopicContent.setHint("");
				// Clearing the text only hides the list; every other change fires a new suggestion
				// request, with no debounce.
				if(s.length() == 0) {
					mLVTagGuess.setVisibility(View.INVISIBLE);
				} else {
					tagGuess(s);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return parent;
	}
	
	/**
	 *  请求API
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleRightName("确定");
		setTitleName("添加标签话题");
		// Passing this as the listener routes the reply to this fragment's onResponseSucceed.
		BaseApi.requestApi(ParamBuild.create().add("cmd", "Secret.getRecommendTopicListWithCount"), this);
		initNav();
		initViewPager();
	}

	@Override
	protected void onResponseSucceed(Request<ApiResponse> request,
			ApiResponse data) {
		super.onResponseSucceed(request, data);
		Gson gson = new Gson();
		// Expects the response object to hold a "datas" array of topic entries.
		final List<TopicModel.TopicData> list = gson.fromJson(data.res.getAsJsonObject().get("datas"),
				new TypeToken<List<TopicModel.TopicData>>() {
				}.getType());
		LinearLayout linTipic=(LinearLayout)parent.findViewById(R.id.lin_topic);
		for(int i = 0; i < list.size(); i++) {
			TextView tv = new TextView(getContext());
			tv.setTextAppearance(getContext(), R.style.topic_text);
			tv.setPadding(0, DensityUtil.dip2px(getContext(), 14), 0, 0);
			tv.setText("# " + list.get(i).name + "#");
			// The tag holds the row's index so the click handler can look up the name; setting
			// that name as text triggers the TextWatcher and so a suggestion request.
			tv.setTag(i);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					etTopicContent.setText(list.get(pos).name);
				}
			});
			linTipic.addView(tv);
		}
	}

	/**
	 * 初始化导航栏
	 */
	private void initNav() {
		for (int i = 0; i < tags.length; i++) {
			RelativeLayout layout=new RelativeLayout(getContext());
			ImageView iv = new ImageView(getContext());
			// Only the first icon starts highlighted, to match page 0.
			if (i==0) {
				iv.setImageResource(tags[i]);
			}else {
				iv.setImageResource(fouscusTags[i]);
			}
			// Every bar icon shares the id img1; later lookups call findViewById on a single child
			// layout, so each finds its own icon.
			iv.setId(R.id.img1);
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
			params.rightMargin=-1;
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.height=DensityUtil.dip2px(getContext(), 60);
			layout.addView(iv, params);
			RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.bottomMargin=DensityUtil.dip2px(getContext(), 2);
			// Each slot is as wide as item_width, so the indicator offsets item_width * index line
			// up with the slots.
			mLinearLayout.addView(layout,(int) (mScreenWidth / 4.5 + 0.5),
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
			// The lin_bt id and index tag let onClick map a tapped slot to its page.
			layout.setOnClickListener(this);
			layout.setId(R.id.lin_bt);
			layout.setTag(i);
		}
	}
	
	/**
	 * 初始化ViewPager
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initViewPager() {
		fragments = new ArrayList<Fragment>();
		// Pages come from Constants.tags without its first two entries and its last one; the page
		// index is also used as the bar index.
		for (int i = 2; i < Constants.tags.length - 1 ;i++) {
			TopicSelectList fragment = new TopicSelectList(mHandler, Constants.tags[i]);
			fragments.add(fragment);
		}
		MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(
				getChildFragmentManager(), fragments);
		pager.setAdapter(fragmentPagerAdapter);
		fragmentPagerAdapter.setFragments(fragments);
		pager.setOnPageChangeListener(new MyOnPageChangeListener());
		pager.setCurrentItem(0);
		
		// Returning false leaves swipes to the pager's own handling.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				return false;
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Empty text finishes without a result; otherwise the typed text is returned.
		case R.id.tv_ext: {
			String content = etTopicContent.getText().toString();
			if(content.length() > 0) {
				setActivityResult(content);
			}
			finish();
		}
		break;
		case R.id.lin_bt:{
			// Switching pages fires onPageSelected, which updates the icons and the indicator.
			pager.setCurrentItem((Integer)v.getTag());
		}
		default:
			break;
		}
	}
	
	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageSelected(int position) {
			// Highlights the new slot's icon and resets the one at lastPos, so lastPos must be
			// updated at the end.
			ImageView img=(ImageView)mLinearLayout.getChildAt(position).findViewById(R.id.img1);
			img.setImageResource(tags[position]);
			ImageView iv=(ImageView)mLinearLayout.getChildAt(lastPos).findViewById(R.id.img1);
			iv.setImageResource(fouscusTags[lastPos]);
			// With zero duration and fill-after, the indicator jumps from its last drag position
			// to the new slot and stays there.
			Animation animation = new TranslateAnimation(endPosition,
					item_width * position, 0, 0);
			beginPosition = item_width * position;
			currentFragmentIndex = position;
			if (animation != null) {
				animation.setFillAfter(true);
				animation.setDuration(0);
				mImageView.startAnimation(animation);
				// Scrolls so the selected slot sits two slots from the left: index 5 with width
				// 240 scrolls to 720, while indexes 0 and 1 give negative targets.
				mHorizontalScrollView.smoothScrollTo((currentFragmentIndex - 2) * item_width, 0);
			}
			lastPos=position;
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Tracks the finger only while dragging; after settling starts,
			// onPageScrollStateChanged takes over.
			if (!isEnd) {
				// Dragging forward from page 2 with width 240 and offset 0.25 gives 480 + 60 =
				// 540.
				if (currentFragmentIndex == position) {
					endPosition = item_width * currentFragmentIndex
							+ (int) (item_width * positionOffset);
				}
				// Dragging back, position is one less: at offset 0.75 the result is 480 -
				// (int)(240 * 0.25) = 420.
				if (currentFragmentIndex == position + 1) {
					endPosition = item_width * currentFragmentIndex
							- (int) (item_width * (1 - positionOffset));
				}
				Animation mAnimation = new TranslateAnimation(beginPosition,
						endPosition, 0, 0);
				mAnimation.setFillAfter(true);
				mAnimation.setDuration(0);
				mImageView.startAnimation(mAnimation);
				mHorizontalScrollView.invalidate();
				// The next scroll frame animates on from where this one stopped.
				beginPosition = endPosition;
			}

		}

		public void onPageScrollStateChanged(int state) {
			// 1 and 2 are ViewPager's dragging and settling states; settling stops tracking and
			// snaps the indicator to the selected slot.
			if (state == 1) {
				isEnd = false;
			} else if (state == 2) {
				isEnd = true;
				beginPosition = currentFragmentIndex * item_width;
				if (pager.getCurrentItem() == currentFragmentIndex) {
					mImageView.clearAnimation();
					Animation animation = new TranslateAnimation(endPosition,
							currentFragmentIndex * item_width, 0, 0);
					animation.setFillAfter(true);
					// One-millisecond animation that places the indicator exactly at
					// currentFragmentIndex * item_width.
					animation.setDuration(1);
					mImageView.startAnimation(animation);
					mHorizontalScrollView.invalidate();
					endPosition = currentFragmentIndex * item_width;
				}
			}
		}

	}

	@Override
	public boolean isLoadingShow() {
		// Turns off the loading indicator for this screen.
		return false;
	}

	private void tagGuess(CharSequence s) {
		BaseApi.requestApi(
				ParamBuild.create().add("cmd", "TopicName.getListBySugguest")
						.add("word", s.toString())
						.add("limit", topicSugguestLimit),
				new BaseGirlListener() {
					@Override
					protected void onResponseSucceed(
							Request<ApiResponse> request, ApiResponse data) {
						Gson gson = new Gson();
						List<String> list = gson.fromJson(
								data.res.getAsJsonObject().get("datas"),
								new TypeToken<List<String>>() {
								}.getType());

						// Checked because the reply arrives after the request returns.
						if (null != mLVTagGuess) {
							if (list == null || list.size() == 0) {
								mLVTagGuess.setVisibility(View.INVISIBLE);
							} else {
								mLVTagGuess
										.setAdapter(new MyPopLVAdapter(mHandler,
												list));
								mLVTagGuess.setVisibility(View.VISIBLE);
							}
						}
					}

					// Errors leave the suggestion list as it was.
					@Override
					protected void onResponseError(
							Request<ApiResponse> request, ApiResponse data) {
					}
					
					@Override
					public void onError(Request<ApiResponse> request,	DescribableException error) {
					};
				});
	}
	
	/**
	 * Lists suggestion strings; each row sends its text through the given handler when tapped.
	 */
	private class MyPopLVAdapter extends BaseAdapter {
		private Handler handler;
		public MyPopLVAdapter(Handler handler,List<String> list) {
			this.list = list;
			this.handler = handler;
		}

		private List<String> list;
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = ViewHolder.get(getContext(), convertView,
					parent, R.layout.pop_item_tag_guest, position);
			TextView tvTagGuess = viewHolder.getView(R.id.tv_tag_guess);
			final String tagGuess = list.get(position);
			// Text is set only for non-empty suggestions.
			if (!TextUtils.isEmpty(tagGuess)) {
				tvTagGuess.setText(tagGuess);
			}
			viewHolder.getConvertView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(handler != null) {
						// Routes the choice through mHandler so it takes the same
						// set-result-and-finish path.
						Message msg = handler.obtainMessage(SelectTopic.MSG_WHAT_SETCONTENT, tagGuess);
						handler.sendMessage(msg);
					}
				}
			});
			return viewHolder.getConvertView();
		}
	}
	
	/**
	 * Only stores the result on the hosting activity; callers finish afterwards.
	 */
	private void setActivityResult(String content) {
		Intent intent = new Intent();
		intent.putExtra(TOPIC_KEY, content);
		getActivity().setResult(Activity.RESULT_OK, intent);
	}
}
