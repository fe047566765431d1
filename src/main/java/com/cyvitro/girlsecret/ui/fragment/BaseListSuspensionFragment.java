/*
 * Base fragment for a pull-to-refresh list with pinned section headers, where an optional first
 * section of extra comments sits above the normal list. loadListView asks the subclass to fetch
 * the extra comments through requstExtend. extendListener stores them, raises sectionCount to two
 * when any came back, and then calls loadNew for the normal list. Replies for the normal list
 * reach onResponseSucceed, where isRefresh chooses between replacing and appending, and minId is
 * taken from the last item for the next loadOld. After an empty page, isLoading blocks load-more
 * until the handler's delayed message clears it.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Comment;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiListener;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.inf.LoadDataView;
import com.cyvitro.girlsecret.ui.widget.EnhancePinnedListView;
import com.cyvitro.girlsecret.ui.widget.LoadingMoreView;
import com.cyvitro.girlsecret.ui.widget.SectionedBaseAdapter;
import com.cyvitro.girlsecret.ui.widget.ZrcListView;
import com.cyvitro.girlsecret.ui.widget.pulltorefresh.PullToRefreshBase;
import com.cyvitro.girlsecret.ui.widget.pulltorefresh.PullToRefreshPinnedListView;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.LogCat;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListSuspensionFragment extends BaseFragment implements ZrcListView.OnItemClickListener, LoadDataView {

	private PullToRefreshPinnedListView list;

    /**
     * Ids gathered from every extra-comment reply; nothing in this class clears it, so it grows
     * across loads.
     */
    protected List<String> extendIds;

	/**
	 * Null until the first normal reply, which also creates the adapter.
	 */
	private List<? extends BaseData> datas;

	private BaseAdapter adapter;
	private boolean isRefresh = true;
	private boolean isAdd = false;
	private boolean isLoad = true;
	private EnhancePinnedListView mListView;
	private View parent;
	private String minId;
	private String maxId = "-1";
	/**
	 * 1 means only the normal list is shown; 2 means section 0 holds the extra comments and
	 * section 1 the normal list.
	 */
	private int sectionCount = 1;
    private List<Comment> extendList;

	/**
	 * 页面有两种情况
	 * 1、有附加数据，有普通数据
	 * 2、没有附加数据，有普通数据
	 * 所以就必须等附加数据加载完毕才可以加载普通数据
	 * 这个字段就是用作接口执行状态的标记，读取这个字段可以用作判断加载状态
	 */
	private boolean isLoading = false;

	/**
	 * Both constants are matched against msg.arg1, not msg.what, and widen from char to int in the
	 * switch.
	 */
	private static final char LOAD_SUCCESS = 1;
	private static final char HIDE_HEADER = 2;
	public Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.arg1) {
			case LOAD_SUCCESS:
				//打开加载更多状态、接收来自加载更多的点击事件
				mListView.performLoadFinish(true);
				isLoading = false;
				break;

			case HIDE_HEADER:
				//加载停止动画
				list.onRefreshComplete();
				break;
			}

		}
	};

    /**
     * 追加数据监听
     */
    private BaseGirlListener extendListener = new BaseGirlListener() {

        // This always chains into loadNew, even when there is no extra data. If this request
        // fails or is refused, the normal list is still loaded.
        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
            // A reply without JSON leaves extendList as it was from the previous load.
            if (data != null && data.jsonString() != null) {
                extendList = Comment.parseList(data.jsonString());
            }

            if (extendIds == null) {
                extendIds = new ArrayList<>();
            }

            if (extendList != null && extendList.size() >= 1) {
                // 如果是有附加数据
                if (sectionCount < 2) {
                    sectionCount++;
                }
                // Each extra comment is flagged with mIsSafflower and its id is recorded.
                for (Comment extend : extendList) {
                    extendIds.add(extend.commentId);
                    extend.mIsSafflower = true;
                }
            }//无论有没有附加数据都接着加载普通数据
            loadNew(payload(), BaseListSuspensionFragment.this);

        }

        @Override
        public void onError(Request<ApiResponse> request, DescribableException error) {
            loadNew(payload(), BaseListSuspensionFragment.this);
        }

        @Override
        protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
            super.onResponseError(request, data);
            loadNew(payload(), BaseListSuspensionFragment.this);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogCat.i("onCreateView");
		if(parent==null){
			parent = inflater.inflate(getLayoutId(), container,
					false);
		}
		ViewGroup cacheView = (ViewGroup) parent
				.getParent();
		if (cacheView != null)
			cacheView.removeView(parent);
		return parent;
	}

    /**
     * Never returns null; before any extras arrive it returns a new empty list.
     */
    protected List<Comment> getExtendData(){
        return extendList != null ? extendList : new ArrayList<Comment>();
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LogCat.i("onViewCreated");
		list = (PullToRefreshPinnedListView) view.findViewById(R.id.list);
		list.setShowIndicator(false);

		// A pull-down sends no request here; it only marks the next reply as a refresh and calls
		// the onRefreshStart hook.
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				LogCat.d("刷新");
				isRefresh = true;
				onRefreshStart();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {

			}
		});
		mListView = (EnhancePinnedListView) list.getRefreshableView();
		if (mListView != null) {
			mListView.setOnLoadMoreListener(new LoadingMoreView.OnLoadMoreListener() {
				@Override
				public void onLoadMore() {

					//只有加载更多接口执行完毕之后才可以触发加载更多操作
					if(!isLoading){
                        LogCat.d("加载更多");
                        loadOld(payload(), BaseListSuspensionFragment.this);
						isRefresh = false;
						mListView.performLoading();
					}
				}
			});
		}
		super.onViewCreated(view, savedInstanceState);
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	/**
	 * This starts the extra-comment request. The normal list loads only after that request
	 * finishes.
	 */
	public void loadListView() {
		requstExtend(extendListener);
	}

	public void onRefreshStart() {

	}

	public void setLoad(boolean isLoad) {
		this.isLoad = isLoad;
	}

	private class ListViewAdapater extends SectionedBaseAdapter {

		@Override
		public Object getItem(int section, int position) {
			return null;
		}

		@Override
		public long getItemId(int section, int position) {
			return 0;
		}

		@Override
		public int getSectionCount() {
			return sectionCount;
		}

		@Override
		public int getCountForSection(int section) {
			int count;
			// With one section all rows come from datas; with two, section 0 counts extendList and
			// any other section counts datas.
			if (sectionCount == 1) {
				count = datas.size();
			} else {
				switch (section) {
				case 0:
					count = extendList.size();
					break;
				//section==1时候就是普通说说列表
				default:
					count = datas.size();
					break;
				}
			}
			return count;
		}

		@Override
		public View getItemView(int section, int position, View cache, ViewGroup parent) {
			 // The position is checked against datas, and any position outside it gets a freshly
			 // inflated comment_item layout.
			 return datas.size() > 0 && position < datas.size() && position >= 0 ? getListItem(datas.get(position),
			 section, position, cache, parent)
			 : View.inflate(getContext(), R.layout.comment_item,
			 null);

		}

		@Override
		public View getSectionHeaderView(int section, View cache, ViewGroup parent) {
			return getListHeaderView(section, cache, parent);
		}

	}

	public int getListCount() {
		return listCount;
	}

	/**
	 * Total taken from the "count" field of the latest refresh reply; appended pages leave it
	 * unchanged.
	 */
	private Integer listCount = 0;

	public abstract View getListItem(BaseData data, int section, int position, View cache, ViewGroup parent);

	public abstract View getListHeaderView(int section, View cache, ViewGroup parent);

	/**
	 * Ends the pull animation and the footer in the same way as a successful page.
	 */
	@Override
	public void onError(Request<ApiResponse> request, DescribableException error) {
		list.onRefreshComplete();
		hideLoading();
		mListView.performLoadFinish(true);
	}

	@Override
	public void onItemClick(ZrcListView parent, View view, int position, long id) {

	}

	public int getSectionCount() {
		return sectionCount;
	}

	public List<? extends BaseData> getDatas() {
		return datas;
	}

	@Override
	protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
		super.onResponseSucceed(request, data);
		hideLoading();

        // Assumes the reply's res is a JSON object; "count" is read before it is known whether
        // this is a refresh.
        JsonElement jsonCount = data.res.getAsJsonObject().get("count");

		List<? extends BaseData> parseData = parseData(data);
		// The first reply creates the list and adapter; the empty list is replaced right away if
		// this is a refresh.
		if (datas == null) {
			datas = new ArrayList<BaseData>();
			adapter = new ListViewAdapater();
			list.setAdapter(adapter);
		}
		if (isRefresh) {
			listCount = GsonUtil.fromJson(jsonCount,Integer.class);
			// Later appends call addAll on this list, so parseData must return a mutable list.
			datas = parseData;
			if (datas.size() > 0) {
				hideEmptyData();
			} else if (datas.size() == 0) {
				showEmptyData();
			}
			// With no request object, the pull animation ends 50 ms later through the handler;
			// otherwise it ends at once.
			if (request == null) {
				Message a = Message.obtain();
				a.arg1 = HIDE_HEADER;
				handler.sendMessageDelayed(a, 50);
			} else {
				list.onRefreshComplete();
			}
			adapter.notifyDataSetChanged();
		} else {
			// An empty older page calls performLoadFinish(true) when the list is empty and the
			// no-argument form otherwise.
			if (parseData.size() == 0) {
				// 如果加载更多没数据了
				if(datas.size() == 0){
					mListView.performLoadFinish(true);
				}else{
					mListView.performLoadFinish();
				}

			} else {
				loadMore(parseData);
			}
		}

		// Example: ids 90, 85 and 80 set minId to "80", so the next loadOld sends idCompare "<80";
		// an empty page keeps the old value.
		if (parseData.size() > 0) {
			maxId = datas.get(0).id;
			minId = datas.get(datas.size() - 1).id;
		}

        /*
         * 为了让加载更多的点击事件不可用，停止加载更多动画，
         * 模拟了一个handle，ListView停止本次加载1000毫秒后
         * 才可以重新开始加载
         */
        if (parseData.size() == 0) {
            isLoading = true;
            Message a = Message.obtain();
            a.arg1 = LOAD_SUCCESS;
            handler.sendMessageDelayed(a, 1000);
        } else {
            // A non-empty page re-enables load-more at once and leaves isLoading unchanged.
            mListView.performLoadFinish(true);
        }
	}

	@Override
	public void showEmptyData() {

	}

	@Override
	public void hideEmptyData() {

	}

    /**
     * Raw list type, so any list of items can be appended; the adapter is notified right after.
     */
    public void loadMore(List parseData) {

		datas.addAll(parseData);
		adapter.notifyDataSetChanged();
		list.onRefreshComplete();
	}

	/**
	 * Sends no request itself; loading depends on what onRefreshStart does.
	 */
	public void refresh() {
		LogCat.i("refresh");
		onRefreshStart();
		isRefresh = true;
	}

	protected String getCacheListKey() {
		return getClass().getSimpleName();
	}

	protected ListView getListView() {
		return mListView;
	}

	/**
	 * Unlike loadNew, this adds the idCompare filter once minId is known; neither method uses
	 * caching.
	 */
	public void loadOld(ParamBuild param, ApiListener<ApiResponse> listener) {
		if (!TextUtils.isEmpty(minId))
			param.add("idCompare", "<" + minId);
		BaseApi.requestApi(param, listener);
	}

	public void loadNew(ParamBuild param, ApiListener<ApiResponse> listener) {
		BaseApi.requestApi(param, listener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public abstract List<? extends BaseData> parseData(ApiResponse data);

	public abstract ParamBuild payload();

	/**
	 * The subclass must send the extra-comment request with this listener, because that listener
	 * is what triggers loadNew.
	 */
	public abstract void requstExtend(BaseGirlListener listener);

	public abstract int getLayoutId();

	@Override
	public boolean isLoadingShow() {
		return true;
	}

}
