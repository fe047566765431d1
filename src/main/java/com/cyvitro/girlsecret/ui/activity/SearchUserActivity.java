/*
 * Lets the user search people and topics by a typed word and, while the box is empty, shows the
 * entries opened before followed by recommended talents. A text watcher sets isSearchMode and
 * either sends a search request or redraws the list. The single adapter reads mUserList in search
 * mode and mHistoryList otherwise, so each network callback redraws only when its list is the one
 * on screen. History is stored as JSON in preferences: a tap on a row that is not a recommendation
 * writes it there before the topic or user page opens, and onResume reads it back.
 */
package com.cyvitro.girlsecret.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Search;
import com.cyvitro.girlsecret.model.SearchItem;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ItemList;
import com.cyvitro.girlsecret.model.base.ResultParser;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.ui.fragment.TopicTheme;
import com.cyvitro.girlsecret.ui.widget.CircleImageView;
import com.cyvitro.girlsecret.ui.widget.TextWatcherAdapter;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 搜索界面
 */
public class SearchUserActivity extends StatisticsBaseActivity
{
    private ImageView mClear;
    private ImageView mBtnBack;
    private EditText mSearchBox;
    private ListView mListView;
    private SearchUserAdapter mSearchAdapter;
    /**
     * Rows built from the latest search response, with users and topics merged in the order set in
     * search().
     */
    private List<SearchItem> mUserList;
    /**
     * Rows shown while the box is empty: stored history entries first, then the recommendation
     * rows.
     */
    private List<SearchItem> mHistoryList;
    /**
     * Recommended talents from getRecomUser(), kept apart so getHistory() can add them again after
     * it clears mHistoryList.
     */
    private List<SearchItem> mRecomList;
    /**
     * True while the trimmed box text is non-empty; decides which list the adapter, the click
     * handler and both response callbacks use.
     */
    private boolean isSearchMode = false;
    /**
     * Preferences key under which the history is stored as a JSON array of SearchItem.
     */
    private static final String KEY_SEARCH_HISTORY = "SearchUserActivity.key_search_history";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);
        mUserList = new ArrayList<SearchItem>();
        mHistoryList = new ArrayList<SearchItem>();
        mRecomList = new ArrayList<SearchItem>();
        mClear = (ImageView) findViewById(R.id.search_clear);
        mClear.setOnClickListener(this);
        // Hidden at first because the box starts empty; the text watcher shows it again once there
        // is text.
        mClear.setVisibility(View.GONE);

        mBtnBack = (ImageView) findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);

        mSearchBox = (EditText) findViewById(R.id.search_box);
        mSearchBox.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // Whitespace-only input counts as empty, so typing only spaces returns to the
                // history view instead of sending a search.
                isSearchMode = (s != null && s.toString() != null && !TextUtils.isEmpty(s.toString().trim()));
                mClear.setVisibility(isSearchMode ? View.VISIBLE : View.GONE);
                if (isSearchMode) {
                    // Each edit that leaves non-empty text sends a new request, and the list
                    // redraws when its response arrives.
                    search();
                } else {
                    // Going back to the history list needs only a redraw, because getCount() and
                    // getItem() switch to mHistoryList on their own.
                    mSearchAdapter.notifyDataSetChanged();
                }
            }
        });

        mListView = (ListView) findViewById(R.id.search_result_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchItem item = null;
                // position indexes whichever list the adapter is showing, so the mode decides
                // whether mUserList or mHistoryList is read.
                if (isSearchMode && position >= 0 && position < mUserList.size()) {
                    item =  mUserList.get(position);
                } else if (position >= 0 && position < mHistoryList.size()){
                    item = mHistoryList.get(position);
                }
                // Rows with no item or no id are ignored.
                if (item != null && !TextUtils.isEmpty(item.id)) {
                    // Recommended talents open their page but are not written to history.
                    if (!item.isRecomTalent) {
                        addToHistory(item);
                    }
                    Bundle bundle = new Bundle();
                    // Topics open the topic page with a topicId; every other row opens the user
                    // home page with a userId.
                    if (item.isTopic()) {
                        bundle.putString("topicId", item.id);
                        startFragment(TopicTheme.class, bundle);
                    } else {
                        bundle.putString("userId", item.id);
                        startFragment(OtherHome.class, bundle);
                    }
                }
            }
        });
        mSearchAdapter = new SearchUserAdapter();
        mListView.setAdapter(mSearchAdapter);

        // The recommendation response appends itself to mHistoryList, and each later getHistory()
        // adds it again after rebuilding that list.
        getRecomUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the stored history each time the screen comes back to the front, so an entry
        // tapped before leaving shows first.
        getHistory();
    }

    @Override
    public void onClick(View v) {
        if (v == mClear) {
            // Setting empty text fires the text watcher, which leaves search mode and hides this
            // button.
            mSearchBox.setText("");
        } else if (v == mBtnBack) {
            finish();
        }
    }

    /**
     * Moves info to the front of the stored history and keeps at most five entries. Example:
     * stored [A,B,C,D,E] and a tap on C gives [C,A,B,D,E]; a tap on a new F gives [F,A,B,C,D,E],
     * and then E is dropped.
     */
    private void addToHistory(SearchItem info) {
        if (info != null) {
            String history = Pref.get().getString(KEY_SEARCH_HISTORY, "");
            if (!TextUtils.isEmpty(history)) {
                ArrayList<SearchItem> his =
                        GsonUtil.fromJson(history, new TypeToken<ArrayList<SearchItem>>() {}.getType());
                if (his != null && !his.isEmpty()) {
                    // i ends at the index of the first entry with the same id, or at his.size()
                    // when nothing matches or info has no id.
                    int i = 0;
                    for (SearchItem user : his) {
                        if (user != null && !TextUtils.isEmpty(info.id) && info.id.equals(user.id)) {
                            break;
                        }
                        i++;
                    }
                    if (i < his.size()) {
                        // Only the first match is removed, so each id appears once as long as
                        // every write goes through this method.
                        his.remove(i);
                    }
                    his.add(0, info.cloneForHistory());
                    // Each call inserts one entry, so dropping the single last entry is enough to
                    // keep the size at five.
                    if (his.size() > 5) {
                        his.remove(his.size() - 1);
                    }
                    Pref.get().put(KEY_SEARCH_HISTORY, GsonUtil.toJson(his));
                    return;
                }
            }
            // Reached when nothing is stored yet or the stored JSON gives no entries; the new list
            // holds only info.
            ArrayList<SearchItem> his = new ArrayList<SearchItem>();
            his.add(info);
            Pref.get().put(KEY_SEARCH_HISTORY, GsonUtil.toJson(his));
        }
    }

    /**
     * Rebuilds mHistoryList from preferences plus mRecomList, and the adapter shows it in that
     * order.
     */
    private void getHistory() {
        mHistoryList.clear();
        String history = Pref.get().getString(KEY_SEARCH_HISTORY, "");
        LinkedList<SearchItem> his =
                GsonUtil.fromJson(history, new TypeToken<LinkedList<SearchItem>>() {}.getType());
        if (his != null && !his.isEmpty()) {
            // Only the first history row gets item type 1, so the adapter draws the history header
            // above it alone.
            his.get(0).mItemType = 1;
            mHistoryList.addAll(his);
        }
        if (!mRecomList.isEmpty()) {
            mHistoryList.addAll(mRecomList);
        }
        // In search mode the list on screen is mUserList, so no redraw is needed here; the text
        // watcher redraws when the box is emptied.
        if (!isSearchMode) {
            mSearchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 搜索
     */
    private void search() {
        // Asks for the first ten users and topics that match the whole text in the box.
        ParamBuild param = ParamBuild.create()
                .add("cmd", "Secret.searchUserAndTopic")
                .add("word", mSearchBox.getText().toString())
                .add("offset", "0")
                .add("limit", "10");
        // Users who are not logged in send ownerUserId "0" in place of a user id.
        if (isLogin()) {
            param.add("ownerUserId", UserManager.getUserId());
        } else {
            param.add("ownerUserId", "0");
        }
        BaseApi.requestApi(
                param,
                new BaseGirlListener() {
                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        // Cleared before parsing, so a response that does not parse leaves an
                        // empty result list rather than the previous results.
                        mUserList.clear();
                        Item<Search> datas = ResultParser.parse(data.jsonString(), new TypeToken<Item<Search>>() {}.getType());
                        if (datas != null && datas.res != null && datas.res.datas != null) {
                            ArrayList<UserInfo> tmpUserList = datas.res.datas.userDatas;
                            ArrayList<SearchItem> tmpTopicList = datas.res.datas.topicDatas;

                            int userSize = tmpUserList != null ? tmpUserList.size() : 0;
                            int topicSize = tmpTopicList != null ? tmpTopicList.size() : 0;
                            if (userSize > 0 || topicSize > 0) {
                                // count is the longer list's size, so one pass wraps every user as
                                // a SearchItem of type 0 and tags every topic with search item
                                // type 1.
                                int count = userSize > topicSize ? userSize: topicSize;
                                for (int i = 0; i < count; i++) {
                                    if (i < userSize) {
                                        mUserList.add(new SearchItem(tmpUserList.get(i), 0));
                                    }
                                    if (i < topicSize) {
                                        tmpTopicList.get(i).mSearchItemType = 1;
                                    }
                                }
                                // Puts the first topic second, right after the first user, and
                                // appends the other topics after all users. Example: users
                                // U1,U2,U3 and topics T1,T2 give U1,T1,U2,U3,T2; with no users the
                                // topics keep their own order.
                                if (topicSize > 0) {
                                    if (userSize > 0) {
                                        mUserList.add(1, tmpTopicList.remove(0));
                                    }
                                    if (!tmpTopicList.isEmpty()) {
                                        mUserList.addAll(tmpTopicList);
                                    }
                                }
                            }
                        }
                        // If the box was emptied while the request was in flight, the result is
                        // stored but not drawn.
                        if (isSearchMode) {
                            mSearchAdapter.notifyDataSetChanged();
                        }
                    }
                }
        );
    }

    /**
     * Loads up to twenty recommended talents for the empty-box list.
     */
    private void getRecomUser() {
        BaseApi.requestApi(
                ParamBuild.create()
                        .add("cmd", "UserQQ.getTalentRecommend")
                        .add("offset", "0")
                        .add("limit", "20"),
                new BaseGirlListener() {
                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        ItemList<UserInfo> infos = ResultParser.parseList(
                                data.jsonString(),
                                new TypeToken<ItemList<UserInfo>>() {}.getType()
                        );
                        // An empty or unparsable response returns early and leaves the earlier
                        // recommendations in place.
                        if (infos == null || infos.res == null || infos.res.datas == null || infos.res.datas.isEmpty()) {
                            return;
                        }
                        mRecomList.clear();
                        int count = infos.res.datas.size();
                        for (int i = 0; i < count; i++) {
                            SearchItem item = new SearchItem(infos.res.datas.get(i), true);
                            // Only the first recommendation gets item type 2, which makes the
                            // adapter draw the recommendation header above it.
                            if (i == 0) {
                                item.mItemType = 2;
                            }
                            mRecomList.add(item);
                        }
                        // Appended after whatever history is already in mHistoryList, so
                        // recommendations follow the history rows.
                        mHistoryList.addAll(mRecomList);
                        if (!isSearchMode) {
                            mSearchAdapter.notifyDataSetChanged();
                        }
                    }

                    // Both failure hooks have empty bodies, so a failed request leaves the list
                    // unchanged.
                    @Override
                    protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {

                    }

                    @Override
                    public void onError(Request<ApiResponse> request, DescribableException error) {

                    }
                }
        );
    }

    /**
     * Serves mUserList or mHistoryList according to isSearchMode, and draws a group header from
     * each row's item type.
     */
    private class SearchUserAdapter extends BaseAdapter {
        private int mHistoryIconSize;

        public SearchUserAdapter() {
            // Size in pixels, used both for the history icon's bounds and for the header's left
            // padding.
            mHistoryIconSize = getResources().getDimensionPixelSize(R.dimen.padding_large);
        }

        @Override
        public int getCount() {
            return isSearchMode ? mUserList != null ? mUserList.size() : 0
                    : mHistoryList != null ? mHistoryList.size() : 0;
        }

        @Override
        public SearchItem getItem(int position) {
            if (isSearchMode) {
                // Returns null for positions past the end of the current list.
                return mUserList != null && mUserList.size() > position ? mUserList.get(position) : null;
            } else  {
                return mHistoryList != null && mHistoryList.size() > position ? mHistoryList.get(position) : null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled; the holder kept in the tag saves the view lookups on reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.list_item_search_user, null);
                holder.mGroupTip = (TextView) convertView.findViewById(R.id.list_group_tip);
                holder.mHeader = (CircleImageView) convertView.findViewById(R.id.user_header);
                holder.mName = (TextView) convertView.findViewById(R.id.user_nick_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SearchItem info = getItem(position);
            if (info != null) {
                if (info.isTopic()) {
                    holder.mHeader.setVisibility(View.GONE);
                } else {
                    // The default avatar is set first, so a recycled row does not keep the
                    // previous user's picture while the new one loads or when there is no photo
                    // sign.
                    holder.mHeader.setImageResource(R.drawable.ic_user_head_default);
                    holder.mHeader.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(info.topicPhotoSign)) {
                        ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl(info.topicPhotoSign), holder.mHeader);
                    }
                }

                if (!TextUtils.isEmpty(info.name)) {
                    // Topic names are shown wrapped as "# name #".
                    SpannableString txt = new SpannableString(info.isTopic() ? "# " + info.name + " #" : info.name);
                    String word = mSearchBox.getText().toString();
                    if (!TextUtils.isEmpty(word) && !TextUtils.isEmpty(info.name)) {
                        // Finds the typed word in the name, ignoring case; for topics the start
                        // moves past the two-character "# " prefix. Example: name "Cat" and word
                        // "AT" give start 1, moved to 3, which colors characters 3 to 5 of "# Cat
                        // #".
                        int start = info.name.toLowerCase().indexOf(word.toLowerCase());
                        if (start != -1) {
                            if (info.isTopic()) {
                                start += 2;
                            }
                            txt.setSpan(
                                    new ForegroundColorSpan(getResources().getColor(R.color.orange_topic)),
                                    start, start + word.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                            );
                        }
                    }
                    holder.mName.setText(txt);
                } else {
                    holder.mName.setText("");
                }
                // Type 1 draws the history label with its icon; the background is cleared because
                // a recycled row may still carry the recommendation background.
                if (info.mItemType == 1) {
                    holder.mGroupTip.setVisibility(View.VISIBLE);
                    holder.mGroupTip.setBackgroundResource(0);
                    holder.mGroupTip.setText(R.string.history);
                    holder.mGroupTip.setTextColor(getResources().getColor(R.color.search_text_history));
                    Drawable drawable = getResources().getDrawable(R.drawable.search_history_icon);
                    drawable.setBounds(0, 0, mHistoryIconSize, mHistoryIconSize);
                    holder.mGroupTip.setCompoundDrawables(drawable, null, null, null);
                    holder.mGroupTip.setPadding(mHistoryIconSize, 0, 0, 0);
                } else if (info.mItemType == 2) {
                    holder.mGroupTip.setVisibility(View.VISIBLE);
                    holder.mGroupTip.setBackgroundResource(R.drawable.search_recom_user);
                    holder.mGroupTip.setText("");
                    holder.mGroupTip.setTextColor(getResources().getColor(R.color.search_text));
                    holder.mGroupTip.setCompoundDrawables(null, null, null, null);
                } else {
                    // Any other item type hides the header.
                    holder.mGroupTip.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Holds the three views of a row between getView() calls.
     */
    private class ViewHolder {
        TextView mGroupTip;
        CircleImageView mHeader;
        TextView mName;
    }
}
