/*
 * Base fragment for a pull-to-refresh list whose pages come from API requests. Subclasses supply
 * request parameters through payload(), turn each response into items through parseData(), and
 * draw rows through getView or getTypeView. The first activity creation and each pull-down call
 * loadNew, a load-more scroll calls loadOld, and both pass this fragment as the listener, so every
 * reply reaches onResponseSucceed. There the shared isRefresh flag decides whether the parsed page
 * replaces the list or is appended to it. minId, taken from the last item, tells the next loadOld
 * where the older page starts.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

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
import com.cyvitro.girlsecret.ui.widget.EnhanceListView;
import com.cyvitro.girlsecret.ui.widget.LoadingMoreView;
import com.cyvitro.girlsecret.ui.widget.pulltorefresh.PullToRefreshBase;
import com.cyvitro.girlsecret.ui.widget.pulltorefresh.PullToRefreshListView;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoadDataView {

    /**
     * Pull-to-refresh wrapper found in onViewCreated; every callback that touches it needs the
     * view to exist first.
     */
    private PullToRefreshListView list;

    /**
     * Backing list read by the adapter; on refresh it is swapped for the list returned by
     * parseData, so later appends write into that returned list.
     */
    private List<BaseData> datas = new ArrayList<BaseData>();

    private BaseAdapter adapter;
    /**
     * True when the next response should replace the list, false when it should be appended;
     * pull-down and refresh set it true, load-more sets it false.
     */
    private boolean isRefresh = true;
    private boolean isAdd = true;
    /**
     * When false, neither activity creation nor a pull-down sends a request, so the subclass must
     * call loadListView or refresh itself.
     */
    private boolean isLoad = true;
    protected View parent;
    private EnhanceListView mListView;
    private boolean isHasHot = false;
    /**
     * Id of the last loaded item; loadOld turns, for example, "120" into idCompare "<120".
     */
    private String minId;
    /**
     * Selects the requestApi overload that also takes cacheTime.
     */
    private boolean isCache = false;
    private long cacheTime = 0;

    /**
     * Item set by addItem2Header; each refresh puts it back at index 0 while isHasHot is true.
     */
    private BaseData TodayData;

    /**
     * Any message ends the pull animation and hides loading; it is used to end a cached refresh
     * 500 ms late.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            list.onRefreshComplete();
            hideLoading();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogCat.i("onCreateView");
        // The inflated view is kept and reused, and it is detached from its old parent first
        // because Android refuses to add a view that already has a parent.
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogCat.i("onViewCreated");
        list = (PullToRefreshListView) view.findViewById(R.id.list);
        list.setShowIndicator(false);

        list.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Current time in seconds, narrowed to int for verboseTime, so the label shows
                // when this pull happened.
                String time = Long.toString(System.currentTimeMillis() / 1000);
                String dateStr = PosterUtil.verboseTime(Integer.parseInt(time));
                String label = "最后更新:   " + dateStr + "    ";
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                if (isLoad) {
                    loadNew(payload(), BaseListFragment.this);
                }
                LogCat.d("刷新");
                isRefresh = true;
                onRefreshStart();
            }
        });

        mListView = (EnhanceListView) list.getRefreshableView();
        mListView.setOnItemClickListener(this);
        if (mListView != null) {
            mListView.setOnLoadMoreListener(new LoadingMoreView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Shows the footer's loading state, marks the reply as an append, then asks
                    // for the page older than minId.
                    mListView.performLoading();
                    LogCat.d("加载更多");
                    isRefresh = false;
                    loadOld(payload(), BaseListFragment.this);
                }
            });
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isLoad) {
            loadNew(payload(), this);
        }
    }

    public boolean RefreshState() {
        return isRefresh;
    }

    /**
     * Same request as a pull-down but without updating the pull label.
     */
    public void loadListView() {
        loadNew(payload(), this);
        isRefresh = true;
    }

    public void onRefreshStart() {

    }

    public void setCacheTime(long chaTime) {
        cacheTime = chaTime;
    }

    public void setCache(boolean isCache) {
        this.isCache = isCache;
    }

    public void setLoad(boolean isLoad) {
        this.isLoad = isLoad;
    }

    /**
     * Default returns convertView unchanged; a subclass that returns more than one type from
     * getTypeCount must override this to build rows.
     */
    public View getTypeView(int position, View convertView, ViewGroup parent, Object data, int type) {
        return convertView;

    }

    /**
     * Adapter that forwards to the fragment's hooks; getItem and getItemId return fixed values, so
     * rows get their data from datas by position.
     */
    private class ListViewAdapater extends BaseAdapter {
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
            // -1 means use datas.size(); any other value sets the row count but must not exceed
            // datas.size(), since getView reads datas.get(position).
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
            // With one view type the abstract getView builds the row, otherwise getTypeView gets
            // the type from getItemType.
            return getTypeCount()==1 ? BaseListFragment.this.getView(position, convertView, parent, datas.get(position)) : BaseListFragment.this.getTypeView(position, convertView, parent, datas.get(position), getItemViewType(position));
        }

    }
    public int getRealCount() {
        return -1;
    }

    public int getTypeCount() {
        return 1;
    }

    public int getItemType(int position) {
        return 0;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent, BaseData data);

    /**
     * Before any page has loaded minId is empty, so the request carries no idCompare and matches
     * loadNew's.
     */
    public void loadOld(ParamBuild param, ApiListener<ApiResponse> listener) {
        if (!TextUtils.isEmpty(minId))
            param.add("idCompare", "<" + minId);
        if (!isCache) {
            BaseApi.requestApi(param, listener);
        } else {
            BaseApi.requestApi(param, listener, cacheTime);
        }
    }

    /**
     * Once minId is known, idCompare is sent with an empty value; before that it is left out.
     */
    public void loadNew(ParamBuild param, ApiListener<ApiResponse> listener) {
        if (!TextUtils.isEmpty(minId))
            param.add("idCompare", "");
        if (!isCache) {
            BaseApi.requestApi(param, listener);
        } else {
            BaseApi.requestApi(param, listener, cacheTime);
        }
    }

    @Override
    public boolean isLoadingShow() {
        return true;
    }

    /**
     * Ends both the pull animation and the footer with performLoadFinish(true), the same call made
     * after a successful page, not the no-argument form used for an empty older page.
     */
    @Override
    public void onError(Request<ApiResponse> request, DescribableException error) {
        list.onRefreshComplete();
        hideLoading();
        mListView.performLoadFinish(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public List<? extends BaseData> getDatas() {
        return datas;
    }

    @Override
    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
        super.onResponseSucceed(request, data);

        // A detached fragment drops the reply before touching any view.
        if(getActivity()==null)
            return;

        // The adapter is created on the first reply or in addItem2Header, whichever comes first.
        if (adapter == null) {
            adapter = new ListViewAdapater();
            list.setAdapter(adapter);
        }

        List<? extends BaseData> parseData = parseData(data);
        if (isRefresh) {
            // The cast and the later add and addAll calls need parseData to return a mutable list
            // of BaseData.
            datas = (List<BaseData>) parseData;
            if (isHasHot && TodayData != null) {
                datas.add(0, TodayData);
            }
            if (datas.size() > 0) {
                hideEmptyData();
            } else if (datas.size() == 0) {
                showEmptyData();
                mListView.performLoadFinish();
            }

            ApiRequest apiRequest = (ApiRequest) request;

            // A reply served from cache ends the pull animation 500 ms later through mHandler; a
            // network reply ends it at once.
            if (apiRequest.isCache()) {
                mHandler.sendEmptyMessageDelayed(0, 500);
            } else {
                list.onRefreshComplete();
            }
            mListView.performLoadFinish(true);
            adapter.notifyDataSetChanged();
            hideLoading();
        } else {
            // An empty older page finishes the footer with the no-argument call and returns early,
            // so minId keeps its old value.
            if (parseData.size() == 0) {
                mListView.performLoadFinish();
                return;
            } else {
                loadMore(parseData);
                minId = datas.get(datas.size() - 1).id;
                mListView.performLoadFinish(true);
            }
        }
        // Example: a refreshed page with ids 130, 125 and 120 sets minId to "120", so the next
        // loadOld asks for "<120".
        if (datas != null && datas.size() > 0) {
            minId = datas.get(datas.size() - 1).id;
        }
    }

    private void loadMore(List<? extends BaseData> parseData) {
        datas.addAll(parseData);
        adapter.notifyDataSetChanged();
        list.onRefreshComplete();
    }

    public abstract List<? extends BaseData> parseData(ApiResponse data);

    public abstract ParamBuild payload();

    /**
     * Appends the item to the end of the current list; only the next refresh moves it to index 0.
     * It uses list, so the view must already be created.
     */
    public void addItem2Header(BaseData object) {
        isHasHot = true;
        TodayData = object;
        if (datas != null) {
            datas.add(TodayData);
            if (adapter == null) {
                adapter = new ListViewAdapater();
                list.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void showEmptyData() {

    }

    @Override
    public void hideEmptyData() {

    }

    /**
     * Does nothing until the first reply has created the adapter; after that it reloads and
     * scrolls to the top.
     */
    public void refresh() {
        LogCat.i("refresh");
        if (adapter != null && mListView != null) {
            isRefresh = true;
            loadNew(payload(), this);
            mListView.setSelection(0);
        }
    }

    /**
     * The key is the concrete subclass's simple name, so each subclass gets its own key.
     */
    protected String getCacheListKey() {
        return getClass().getSimpleName();
    }

    public ListView getListView() {
        return mListView;
    }

    public int getLayoutId(){
        return R.layout.my_subject;
    }

   public PullToRefreshListView getPullToRefreshListView(){
       return list;
   }
    /**
     * Needs the adapter, which exists only after the first reply or addItem2Header.
     */
    public void notifyDataSetChange(){
        adapter.notifyDataSetChanged();
    }
}
