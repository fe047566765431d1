/*
 * Shows another user's home page as a list of subjects under a header view, topped by a title bar
 * that fades in. onCreate reads the userId argument and requests the user's main data. That
 * response fills the title with nickname and similarity, and fills the header with topic items and
 * diary and topic counts. The payload, parseData and getView overrides supply the list's request,
 * its parsed rows and the row views. On an empty refresh the header shows an image chosen by
 * currentStatePayLoad, and a scroll listener fades the title in once the list moves past the
 * header.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.UserDetail;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.page.FlowerFaeryTitle;
import com.cyvitro.girlsecret.ui.page.OtherHomeHeadView;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.List;

public class OtherHome_bak extends BaseListFragment {

	private OtherHomeHeadView mOtherHomeHeadView;
	
	/**
	 * Values for currentStatePayLoad; parseData uses them only to pick the empty-state image
	 * (no_diary, no_topic or topic_nodata).
	 */
	public static final int DiaryData = 1;
	public static final int TopicData = 2;
	public static final int TopicDataSubTopic = 3;
	
	/**
	 * Starts as DiaryData and nothing in this class changes it, so unless it is set from outside,
	 * an empty refresh shows no_diary.
	 */
	public int currentStatePayLoad = DiaryData;
	private ListView listView;

	private LinearLayout llMainTitle;

	private FlowerFaeryTitle mTilte;

	private OtherHome_bak mOtherHome;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setTitle(view);

		listView = getListView();	
		// The head view is created in onCreate, which runs before onViewCreated, so it exists
		// here; as a header it takes list position 0, which the scroll listener relies on.
		listView.addHeaderView(mOtherHomeHeadView.view);
		
		addListViewListener();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides any empty-state image before recycling the header view.
		mOtherHomeHeadView.HideEmpty();
		mOtherHomeHeadView.recycle();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent,
						BaseData data) {
		Subject item = new Subject();

		// A null row shows a toast and still fills the layout, passing a null subject instead of
		// returning no view.
		if (data == null) {
			ToastUtil.shortToast(getContext(),"网络没有数据");
			return FillLayoutHelper.fillSubjectLayout2(this, convertView, null);
		}
		item = (Subject) data;
		return FillLayoutHelper.fillSubjectLayout2(this, convertView, item);
	}

	private ParamBuild mParamBuild;
	/**
	 * Once IsFirst is false, payload returns whatever is stored here.
	 */
	public void setParams(ParamBuild paramBuid) {
		this.mParamBuild = paramBuid;
	}

	@Override
	public void showEmptyData() {
		super.showEmptyData();
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOtherHome = OtherHome_bak.this;
		mOtherHomeHeadView = new OtherHomeHeadView(getContext(),null,null);

		// The userId argument is required here; payload also uses it for the diary-list request.
		mUserId = getArguments().getString("userId");
		 ParamBuild mParamBuildForUser= ParamBuild.create().add("cmd", "Secret.getUserMain")
							.add("userId", mUserId);
		BaseApi.requestApi(mParamBuildForUser, 
				new BaseGirlListener() {
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request,
											 ApiResponse data) {
				UserDetail allUserDetail = UserDetail.parseAllUserDetail(data);
				
				// Copies ccpAccount from the response's extended user entry matching this user's
				// id onto the parsed user.
				allUserDetail.res.user.ccpAccount = data.getExtUser(allUserDetail.res.user.userId).ccpAccount;
				// Clearing IsFirst makes later payload calls return mParamBuild as it stands
				// instead of rebuilding the diary request.
				if (IsFirst) {
					IsFirst = false;

				}
				// The title text stays fully transparent until the scroll listener or
				// setTilteIsEnable raises its alpha.
				mTilte.tvMain.setText(allUserDetail.res.user.nickName);
				mTilte.getRightText().setText(allUserDetail.res.user.getSimilarity());
				
				mOtherHomeHeadView.addTopicItem(allUserDetail.res.topic);
				// Both header labels append their count in parentheses, e.g. a count of 4 gives
				// (4).
				mOtherHomeHeadView.mDiary.setText("她的公开日记("+ allUserDetail.res.user.diaryCount+")");
				mOtherHomeHeadView.mTopic.setText("她创建的话题("+ allUserDetail.res.topic.count+")");
			}
		});
	}
	private String mUserId;
	@Override
	public ParamBuild payload() {
		// Until the user-main response clears IsFirst, each call rebuilds the diary-list request
		// for mUserId, overwriting any params given through setParams.
		if (IsFirst) {
			mParamBuild = ParamBuild.create().add("cmd", "Secret.getDiaryListWithCountByOwner").add("userId", mUserId);
		}
		return mParamBuild;
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		List<Subject> subjectList = Subject.parseList(data.jsonString());
		// Empty-state handling applies only when RefreshState() is true; other loads are returned
		// exactly as parsed.
		if (RefreshState()) {
			if (subjectList != null && subjectList.size() != 0) {
				if (mOtherHomeHeadView != null) {
					mOtherHomeHeadView.HideEmpty();
				}
			} else {
				if (mOtherHomeHeadView != null) {
					if (TopicData==currentStatePayLoad) {
						mOtherHomeHeadView.showEmpty(R.drawable.no_topic);
					}
					if (TopicDataSubTopic ==currentStatePayLoad) {
						mOtherHomeHeadView.showEmpty(R.drawable.topic_nodata);
					}
					if (DiaryData ==currentStatePayLoad) {
						mOtherHomeHeadView.showEmpty(R.drawable.no_diary);
					}
				}
				
				
				// An empty refresh gets one placeholder Subject with an empty id, so the adapter
				// receives a single row instead of none.
				Subject mSubject = new Subject();
				mSubject.id = "";
				subjectList.add(mSubject);

			}
		}

		return subjectList;
	}
	@Override
	public int getLayoutId() {
		return R.layout.otherhome_mian_fragment;
	}

	private boolean IsFirst = true;


	private void setTitle(View view) {
		mTilte = new FlowerFaeryTitle(getContext());
		
		// The background starts at alpha 0 so the bar is invisible over the header.
		mTilte.llTitle.setBackgroundResource(R.drawable.home_title_bg);
		if (mTilte.llTitle.getBackground() != null) {
			mTilte.llTitle.getBackground().setAlpha(0);
		}
		
		llMainTitle = (LinearLayout) view.findViewById(R.id.other_list_title);
		llMainTitle.removeAllViews();
		llMainTitle.addView(mTilte.view);
		mTilte.tvLeft.setBackgroundResource(R.drawable.otherhome_back_white);
		
		mTilte.tvMain.setTextColor(Color.argb(0, 255, 255, 255));
		// The title is tappable only once fully shown; a tap refreshes, jumps to the top and hides
		// the title again.
		mTilte.tvMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				refresh();
				getListView().setSelection(0);
				setTilteIsEnable(false);
			}
		});
		
		mTilte.tvLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getActivity().onBackPressed();
				
			}
		});
		
		Drawable drawable = getResources().getDrawable(R.drawable.homepage_people);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		mTilte.getRightText().setBackgroundResource(R.color.transparent);
		mTilte.getRightText().setCompoundDrawables(drawable, null, null, null);
		mTilte.getRightText().setCompoundDrawablePadding(PosterUtil.px(getContext(), 10));
        mTilte.getRightText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		// The main title width is the screen width minus PosterUtil.px(…, 238), and the right text
		// is fixed at PosterUtil.px(…, 110).
		mTilte.paramsTvMain.width = (DeviceUtil.getScreenWidth(getContext())- PosterUtil.px(getContext(), 238));
		mTilte.getRightText().setTextColor(Color.parseColor("#FDDD85"));
		mTilte.paramsTvRight.width = (PosterUtil.px(getContext(), 110));
		
		setTilteIsEnable(false);
		
	}

	/**
	 * true makes the title clickable with an opaque background and white text; false disables it
	 * and makes both fully transparent. Assumes llTitle has a background, which setTitle sets.
	 */
	private void setTilteIsEnable(boolean boole) {
		if (boole) {
        	mTilte.tvMain.setEnabled(true);
        	mTilte.llTitle.getBackground().setAlpha(255);
        	mTilte.tvMain.setTextColor(Color.argb(255, 255, 255, 255));
		}else {
           	mTilte.tvMain.setEnabled(false);
           	mTilte.llTitle.getBackground().setAlpha(0);
           	mTilte.tvMain.setTextColor(Color.argb(0, 255, 255, 255));
		}
	}
		
	private void addListViewListener() {
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getChildAt(0)!=null) {
                    
                
                    // Acts only when list position 1 is the first visible row, meaning the header
                    // at position 0 has scrolled off; at any other position the title keeps its
                    // last state.
                    if (firstVisibleItem == 1 ) {
                        //如果 第二个视图可见了
                        if(mTilte!=null&&mTilte.llTitle!=null&&mTilte.tvMain!=null){
                            //获取当前第一个视图绝对的Y坐标轴
                        	int[] location = new int[2] ;
                            view.getChildAt(0).getLocationOnScreen(location);
                            // dex is how far row 1's top sits above the screen top beyond
                            // screenHeight/30*7, in integer math. E.g. height 1920: 1920/30=64,
                            // 64*7=448, so a top at y=-470 gives dex 22.
                            int dex = -location[1] - DeviceUtil.getScreenHeight(getContext())/30*7;
                            if (dex >= 0 && dex <= 51) {
                                // Following the example, dex 22 gives alpha 110, and dex 51
                                // reaches 255.
                                int alpha = dex * 5; // 0..51 映射为 0..255
                                mTilte.llTitle.getBackground().setAlpha(alpha);
                                mTilte.tvMain.setTextColor(Color.argb(alpha, 255, 255, 255));
                            } else {
                            	// Outside 0..51 the title snaps to fully hidden (dex<0) or fully
                            	// shown and clickable (dex>51); e.g. a top at y=-500 gives dex 52.
                            	if (dex<0) {
									setTilteIsEnable(false);
								}
                            	if (dex>51) {
                            		setTilteIsEnable(true);
								}
                            }
                        }
                    }
                }
            }
	    });
	}
}
