/*
 * Builds a pull-to-refresh, paged grid on top of BaseFragment. Subclasses supply the request
 * parameters, parse each response into items and draw each cell. This class sends the requests,
 * keeps the item list and drives the refresh and load-more indicators. A pull or a call to
 * refresh() runs loadNew with isRefresh true, so the next successful response replaces the list.
 * The load-more footer runs loadOld with isRefresh false, so the next response is appended. After
 * each non-empty response, minId holds the id of the last item, and loadOld sends it as an
 * "idCompare" bound.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiListener;
import com.cyvitro.girlsecret.net.request.ApiRequest;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.inf.LoadDataView;
import com.cyvitro.girlsecret.ui.widget.EnhanceGridView;
import com.cyvitro.girlsecret.ui.widget.LoadingMoreView;
import com.cyvitro.girlsecret.ui.widget.pulltorefresh.PullToRefreshBase;
import com.cyvitro.girlsecret.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseGridFragment extends BaseFragment implements LoadDataView {

    private PullToRefreshGridView mGridView;
    private EnhanceGridView mEnhanceGridView;
    /**
     * Replaced, not refilled, on every refresh response, so it is the very list that parseData
     * returned. That list must accept add, because the hot item and later pages are inserted into
     * it.
     */
    private List<BaseData> datas = new ArrayList<>();
    private BaseAdapter adapter;
    /**
     * Read when a response arrives, not when the request was made. Pulls, refresh() and
     * loadListView set it to true; load-more sets it to false.
     */
    private boolean isRefresh = true;
    protected View parent;
    /**
     * When false, neither the first load in onActivityCreated nor a pull fetches data. refresh()
     * and loadListView still do.
     */
    private boolean isLoad = true;
    /**
     * Id of the last item shown, empty until the first non-empty response. loadOld turns it into a
     * bound, so "981" becomes idCompare "<981".
     */
    private String minId;
    //今日热门宝贝 指定显示首位 只刷新时候显示
    private boolean isHasHot = false;
    /**
     * When true, requests go through the BaseApi overload that also takes cacheTime.
     */
    private boolean isCache = false; // 是否缓存
    private long cacheTime = 0;// 缓存时间
    /**
     * Item stored by addItem2Header. While isHasHot is set, each refresh response inserts it at
     * index 0.
     */
    private BaseData TodayData;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            mGridView.onRefreshComplete();
            hideLoading();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogCat.i("onCreateView");
        // The inflated view is reused across view recreation. It is first detached from its
        // previous parent, because a view cannot be added to a second parent.
        if (parent == null) {
            parent = inflater.inflate(getLayoutId(), container, false);
        }
        ViewGroup view = (ViewGroup) parent.getParent();
        if (view != null) {
            view.removeView(parent);
        }
        return parent;
    }

    /**
     * 获取 当前fragment的显示的布局 子类不要实现
     *
     * @return
     */
    public int getLayoutId() {
        // Default layout. It must contain a PullToRefreshGridView with id gridview, which
        // onViewCreated casts without checking.
        return R.layout.my_subject;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogCat.i("onViewCreated");
        mGridView = (PullToRefreshGridView) view.findViewById(R.id.gridview);
        mGridView.setShowIndicator(false);

        // 滑动加载图片优化
        mGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                // Current time in whole seconds, formatted by PosterUtil.verboseTime for the "last
                // updated" label.
                String str = Long.toString(System.currentTimeMillis() / 1000);
                // 将时间戳转换为时间
                String label = PosterUtil.verboseTime(Integer.parseInt(str));
                String tmp = "最后更新:   " + label + "    ";
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(tmp);
                if (isLoad) {
                    loadNew(payload(), BaseGridFragment.this);
                }
                LogCat.d("刷新");
                isRefresh = true;
                onRefreshStart();
            }

        });
        // The inner EnhanceGridView provides the load-more footer. performLoading keeps the footer
        // waiting until onResponseSucceed or onError calls performLoadFinish.
        mEnhanceGridView = (EnhanceGridView) mGridView.getRefreshableView();
        if (mEnhanceGridView != null) {
            mEnhanceGridView.setOnLoadMoreListener(new LoadingMoreView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    mEnhanceGridView.performLoading();
                    LogCat.d("加载更多");
                    loadOld(payload(), BaseGridFragment.this);
                    isRefresh = false;
                }

            });
        }
        // Called last so the grid exists before BaseFragment's onViewCreated adds the loading
        // overlay, which isLoadingShow turns on by default.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page loads once the activity exists rather than in onViewCreated.
        if (isLoad) {
            loadNew(payload(), this);
        }
    }

    public boolean RefreshState() {
        return isRefresh;
    }

    public void loadListView() {
        loadNew(payload(), this);
        isRefresh = true;
    }

    /**
     * 当刷新开始时候 子类可以重写
     */
    public void onRefreshStart() {

    }

    public void setCacheTime(long chaTime) {
        this.cacheTime = chaTime;
    }

    public void setCache(boolean isCache) {
        this.isCache = isCache;
    }

    public void setLoad(boolean isLoad) {
        this.isLoad = isLoad;
    }

    /**
     * 当多个type时进去
     *
     * @param position
     * @param convertView
     * @param parent
     * @param data
     * @param type        当前的type
     * @return
     */
    public View getTypeView(int position, View convertView, ViewGroup parent, Object data, int type) {
        return convertView;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent, BaseData data);

    /**
     * 返回请求参数
     *
     * @return
     */
    public abstract ParamBuild payload();

    /**
     * 返回list 列表 只限一个item类型时候
     *
     * @param baseData
     * @return
     */
    public abstract List<? extends BaseData> parseData(ApiResponse baseData);

    /**
     * 加载更多
     */
    public void loadOld(ParamBuild param, ApiListener<ApiResponse> listener) {
        // Without a minId, for example before any data has arrived, the request carries no bound.
        if (!TextUtils.isEmpty(minId))
            param.add("idCompare", "<" + minId);
        if (!isCache) {
            BaseApi.requestApi(param, listener);
        } else {
            BaseApi.requestApi(param, listener, cacheTime);
        }
    }

    /**
     * 刷新新数据
     */
    public void loadNew(ParamBuild param, ApiListener<ApiResponse> listener) {
        // Once a minId exists, idCompare is sent empty, so a refresh is not limited to items
        // before the last one shown.
        if (!TextUtils.isEmpty(minId))
            param.add("idCompare", "");
        if (!isCache) {
            BaseApi.requestApi(param, listener);
        } else {
            BaseApi.requestApi(param, listener, cacheTime);
        }
    }

    @Override
    public void onError(Request<ApiResponse> request, DescribableException error) {
        // Replaces the base connection-error handling, so ResponseHelper is not called here. It
        // only stops the pull animation, the overlay and the footer's waiting state.
        mGridView.onRefreshComplete();
        hideLoading();
        if (mEnhanceGridView != null) {
            mEnhanceGridView.performLoadFinish(true);
        }
    }

    public List<? extends BaseData> getDatas() {
        return datas;
    }

    @Override
    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
        super.onResponseSucceed(request, data);
        // A response that arrives after the fragment has left its activity is dropped before any
        // view is touched.
        if (getActivity() == null) {
            return;
        }
        // The adapter is created on the first response. refresh() and notifyDataSetChange need it
        // to exist.
        if (adapter == null) {
            adapter = new GridViewAdapater();
            mGridView.setAdapter(adapter);
        }

        List<? extends BaseData> parseData = parseData(data);
        if (isRefresh) {
            datas = (List<BaseData>) parseData;
            if (isHasHot && TodayData != null) {
                datas.add(0, TodayData);
            }
            // An empty refresh shows the subclass's empty state and also calls the footer's
            // no-argument performLoadFinish. A non-empty refresh hides the empty state.
            if (datas.size() > 0) {
                hideEmptyData();
            } else if (datas.size() == 0) {
                showEmptyData();
                mEnhanceGridView.performLoadFinish();
            }
            // The request must be an ApiRequest or the cast throws. For cached data the pull
            // animation ends 500 ms later through mHandler instead of immediately.
            ApiRequest apiRequest = (ApiRequest) request;
            if (apiRequest.isCache()) {
                //缓存数据时延迟结束刷新
                mHandler.sendEmptyMessageDelayed(0, 500);
            } else {
                mGridView.onRefreshComplete();
            }

            mEnhanceGridView.performLoadFinish(true);
            adapter.notifyDataSetChanged();
            hideLoading();
        } else {
            // An empty page ends the footer and returns before minId changes, so the next
            // load-more requests the same bound again.
            if (parseData.size() == 0) {
                mEnhanceGridView.performLoadFinish();
                return;
            }
            loadMore(parseData);
            // minId becomes the last item's id. With 20 items whose last id is "981", the next
            // loadOld sends "<981".
            minId = datas.get(datas.size() - 1).id;
            mEnhanceGridView.performLoadFinish(true); // 退出等待状态
        }
        // 更新 minId
        if (datas != null && datas.size() > 0)
            minId = datas.get(datas.size() - 1).id;

    }

    private void loadMore(List<? extends BaseData> parseData) {
        datas.addAll(parseData);
        adapter.notifyDataSetChanged();
        mGridView.onRefreshComplete();
    }

    /**
     * Sets the hot item for later refreshes, which put it first. Here it is appended to the end of
     * the current list.
     */
    public void addItem2Header(BaseData object) {
        isHasHot = true;
        TodayData = object;
        if (datas != null) {
            datas.add(TodayData);
            if (adapter == null) {
                adapter = new GridViewAdapater();
                mGridView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void refresh() {
        LogCat.i("refresh");
        // Does nothing until the first response has created the adapter. After that it reloads
        // from the top and scrolls the grid to the first cell.
        if (adapter == null || mEnhanceGridView == null) {
            return;
        }
        isRefresh = true;
        loadNew(payload(), BaseGridFragment.this);
        mEnhanceGridView.setSelection(0);
    }

    public PullToRefreshGridView getPullToRefreshListView() {
        return mGridView;
    }

    public void notifyDataSetChange() {
        // Requires the adapter, which exists only after a successful response or a call to
        // addItem2Header.
        adapter.notifyDataSetChanged();

    }

    private class GridViewAdapater extends BaseAdapter {

        @Override
        public int getItemViewType(int position) {
            return getItemType(position);
        }

        @Override
        public int getViewTypeCount() {
            return getTypeCount();
        }

        @Override
        public int getCount() {
            // A getRealCount of -1 means the count is datas.size(). Any other value is used as is
            // and must not exceed datas.size(), because getView reads datas at each position.
            return getRealCount() != -1 ? getRealCount() : datas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With one view type, each cell goes to the abstract getView. Otherwise getTypeView
            // receives the type returned by getItemType.
            return getTypeCount() == 1 ? BaseGridFragment.this.getView(position, convertView, parent, datas.get(position)) : BaseGridFragment.this
                    .getTypeView(position,
                            convertView,
                            parent,
                            datas.get(position),
                            getItemViewType(position));
        }

    }

    /**
     * 获取item 类型 如果小于0 系统会报错 子类不要实现
     *
     * @return
     */
    public int getTypeCount() {
        // Must be at least 1 because it becomes the adapter's view type count. getItemType must
        // then return values from 0 up to this count minus one.
        return 1;
    }

    public int getItemType(int position) {
        return 0;
    }

    protected String getCacheListKey() {
        return getClass().getSimpleName();
    }

    public EnhanceGridView getGridView() {
        return mEnhanceGridView;
    }

    /**
     * 获取真实的数据长度 默认是返回adapter.size() 当返回有-1建议重写
     *
     * @return
     */
    public int getRealCount() {
        return -1;
    }

    @Override
    public void showEmptyData() {

    }

    @Override
    public void hideEmptyData() {

    }

    @Override
    public boolean isLoadingShow() {
        // Shows the loading overlay until the first response or error hides it.
        return true;
    }
}
