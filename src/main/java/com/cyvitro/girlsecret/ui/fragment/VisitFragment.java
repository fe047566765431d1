/*
 * Shows a user's visitor list: the list base class loads it with the Secret.getVisitList command
 * for ownUserId and parses it through Visits, and this fragment binds each Visit into a row with a
 * sliding action area. On the logged-in user's own list, the title bar's edit action toggles that
 * hidden area in every row. Each row's hide and delete buttons carry their adapter position as a
 * tag, so onClick can route them to hideVisit or deleteVisit. Both actions call the server first
 * and change the local list and redraw only after a successful response. The header totals come
 * from a Visits object and are written on resume.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Visit;
import com.cyvitro.girlsecret.model.Visits;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.widget.ScrollyLinearLayout;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;

import java.util.List;

/**
 * desc:访客
 */
public class VisitFragment extends BaseListFragment {

    private TextView mTVAllVisitsCount;
    private TextView mTVTodayVisitsCount;
    /**
     * Summary holding the total and today counts, read from the "visits" argument or replaced
     * through setMsgLeavesList; it reaches the header labels only in onResume.
     */
    private Visits mVisits;
    /**
     * True when ownUserId equals the logged-in user's id as text; it gates the edit label, the row
     * offset and the public/hidden controls.
     */
    private boolean isMineVisit;
    private String ownUserId;
    //每个item长度的偏移量
    private int itemOffsetWidth;
    //这是xml中的隐藏区域的宽度(单位dp)
    private final int hideViewWidthInXml = 144;
    /**
     * Shared by all rows: the edit action flips it and every bound row applies it through
     * changStatus, so the open or closed state survives scrolling and view recycling.
     */
    private boolean isHideAreaShow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "visits" argument only leaves the counters with their layout text, while a
        // missing ownUserId throws on the equals call below.
        mVisits = (Visits) getArguments().getSerializable("visits");
        ownUserId = getArguments().getString("ownUserId");
        // The user id is concatenated with an empty string so both sides of the comparison are
        // strings, whatever type UserManager returns.
        isMineVisit = ownUserId.equals(UserManager.getUserId() + "");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTVAllVisitsCount = (TextView) view.findViewById(R.id.tv_all_visit_count_visit);
        mTVTodayVisitsCount = (TextView) view.findViewById(R.id.tv_today_visit_count_visit);
        View mTVEdit = view.findViewById(R.id.tv_ext);
        // The title bar's right-hand text always gets this listener, but it shows the "编辑" (edit)
        // label only on the user's own list.
        mTVEdit.setOnClickListener(this);

        setTitleName(isMineVisit ? "我的访客" : "她的访客");
        setTitleBackImgVisible(true);
        if (isMineVisit) {
            setTitleRightName("编辑");
        }
    }

    @Override
    public ParamBuild payload() {
        // Parameters the list base class sends to load the page: the visit list of ownUserId,
        // which may belong to another user.
        return ParamBuild.create()
                .add("cmd", "Secret.getVisitList")
                .add("userId", ownUserId);
    }

    @Override
    public List<? extends BaseData> parseData(ApiResponse data) {
        // Parses the raw JSON of the response into Visits and hands its entries to the base list.
        return Visits.parse(data.jsonString()).getDatas();
    }

    @Override
    public boolean isLoadingShow() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_visit;
    }


    @Override
    public void onResume() {
        // Counts are written before super.onResume, so a Visits object set through
        // setMsgLeavesList while the fragment was paused appears on the next resume.
        if (mVisits != null) {
            mTVAllVisitsCount.setText(mVisits.getCount() + "人");
            mTVTodayVisitsCount.setText(mVisits.getTodayCount() + "人");
        }
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions above 0 are shifted down by one before indexing getDatas(): position 3 opens
        // entry 2, and positions 0 and 1 both open entry 0.
        if (0 != position) {
            --position;
        }
        if (getDatas() != null) {
            Bundle bundle = new Bundle();
            // The visitor's userId is passed to OtherHome, which opens that visitor's profile.
            bundle.putString("userId", ((Visit) getDatas().get(position)).getUserId());
            startFragment(OtherHome.class, bundle);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_ext://编辑
                // Flipping the shared flag and redrawing makes every visible row open or close its
                // hidden area at the same time.
                isHideAreaShow = !isHideAreaShow;
                if (getAdapter() != null)
                    notifyDataSetChange();
                break;
            // The row buttons reach this method because getView registers this fragment as their
            // listener and tags each button with its position.
            case R.id.ll_publicstatus_hide_msgboard:
                hideVisit(v);
                break;
            case R.id.ll_del_hide_msgboard:
                deleteVisit(v);
                break;
        }
    }

    /**
     * 删除访客
     */
    private void deleteVisit(View v) {
        // The tag is the adapter position written in getView; the size check skips a stale
        // position that no longer fits the current list.
        Integer delPosition = (Integer) v.getTag();
        if (getDatas() != null && delPosition < getDatas().size()) {
            final Visit visitDel = (Visit) getDatas().get(delPosition);
            // The request names the logged-in user as owner and the visitor as the other party.
            BaseApi.requestApi(
                    ParamBuild.create().add("cmd", "VisitList.remove")
                            .add("type", "HomePage")
                            .add("ownerUserId", UserManager.getUserId())
                            .add("otherUserId", visitDel.getUserId())
                    , new BaseGirlListener() {
                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                            if (getDatas() != null && getDatas() != null) {
                                // The Visit captured before the request is removed by object, not
                                // by index, so the right entry goes even if the list shifted while
                                // the request was pending.
                                getDatas().remove(visitDel);
                                if (getAdapter() != null)
                                    notifyDataSetChange();
                            }
                        }
                    }
            );
        }
    }

    /**
     * 隐藏访客（公开，隐藏）
     */
    private void hideVisit(View v) {
        Integer publicPosition = (Integer) v.getTag();
        if (getDatas() != null && publicPosition < getDatas().size()) {
            final Visit visit = (Visit) getDatas().get(publicPosition);
            // The auth value sent is "P" when the visit is currently public and "O" otherwise.
            BaseApi.requestApi(
                    ParamBuild.create().add("cmd", "VisitList.modify")
                            .add("type", "HomePage")
                            .add("otherUserId", visit.getUserId())
                            .add("ownerUserId", UserManager.getUserId())
                            .add("auth", visit.isPublic() ? "P" : "O")
                    , new BaseGirlListener() {
                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                            if (visit != null) {
                                // After success, an auth string is written back onto the same
                                // Visit object and the list is redrawn, so the row's icon and
                                // label are rebuilt from it.
                                visit.setAuth(visit.isPublic() ? "P" : "O");
                                if (getAdapter() != null)
                                    notifyDataSetChange();
                            }
                        }
                    }
            );
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, BaseData data) {
        final Visit visit = (Visit) data;
        VisitHolder viewHolder;
        // New rows are inflated and their child views cached in a VisitHolder stored as the view's
        // tag; recycled rows reuse that holder instead of looking the views up again.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_msg_board, null);
            viewHolder = new VisitHolder();
            viewHolder.mIVUserPortrait = (ImageView) convertView.findViewById(R.id.iv_userportrait_msgboard);
            viewHolder.mTVUserLevel = (TextView) convertView.findViewById(R.id.tv_userlevel_msgboard);
            viewHolder.mTVUserName = (TextView) convertView.findViewById(R.id.tv_username_msgboard);
            viewHolder.mTVDesc = (TextView) convertView.findViewById(R.id.tv_desc_msgboard);
            viewHolder.mTVTime = (TextView) convertView.findViewById(R.id.tv_time_msgboard);

            viewHolder.mIVPublicStatus = (ImageView) convertView.findViewById(R.id.iv_publicstatus_msgboard);
            viewHolder.mIVPublicStatusHide = (ImageView) convertView.findViewById(R.id.iv_publicstatus_hide_msgboard);
            viewHolder.mTVPublicStatusHide = (TextView) convertView.findViewById(R.id.tv_publicstatus_hide_msgboard);
            viewHolder.mLLPublicHide = convertView.findViewById(R.id.ll_publicstatus_hide_msgboard);
            viewHolder.mLLDelHide = convertView.findViewById(R.id.ll_del_hide_msgboard);
            if (isMineVisit) {
                // The offset is computed once and cached in the field: the hidden area's 144 dp is
                // converted to pixels for this screen and then scaled by ScaleCalculator.
                if (itemOffsetWidth == 0) {
                    itemOffsetWidth = ScaleCalculator.getInstance().scaleWidth(DensityUtil.dip2px(getContext(), hideViewWidthInXml));
                }
                ((ScrollyLinearLayout) convertView).setOffsetWidth(itemOffsetWidth);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (VisitHolder) convertView.getTag();
        }

        if (visit != null) {
            // Listeners and position tags are set again on every bind because a recycled row still
            // carries the position of the item it showed before.
            viewHolder.mLLPublicHide.setOnClickListener(this);
            viewHolder.mLLPublicHide.setTag(position);

            viewHolder.mLLDelHide.setOnClickListener(this);
            viewHolder.mLLDelHide.setTag(position);

            if (!TextUtils.isEmpty(visit.getPortraitSign())) {
                ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl(visit.getPortraitSign()),
                        viewHolder.mIVUserPortrait, FillLayoutHelper.thumbnailOptions);
            }
            if (!TextUtils.isEmpty(visit.getUserLevel())) {
                viewHolder.mTVUserLevel.setText(visit.getUserLevel());
            }
            if (!TextUtils.isEmpty(visit.getUserName())) {
                viewHolder.mTVUserName.setText(visit.getUserName());
            }
            if (!TextUtils.isEmpty(visit.getRefer())) {
                viewHolder.mTVDesc.setText(visit.getRefer());
            }
            if (!TextUtils.isEmpty(visit.getTime())) {
                // The stored time string is parsed as an integer before PosterUtil formats it as
                // an interaction time.
                viewHolder.mTVTime.setText(PosterUtil.verboseIntaractTime(Integer.parseInt(visit.getTime())));
            }

            // Only the own list shows visibility state: a public visit hides the status icon and
            // offers "隐藏" (hide), while a hidden one shows the hidden icon and offers "公开"
            // (public).
            if (isMineVisit) {
                if (visit.isPublic()) {
                    viewHolder.mIVPublicStatus.setVisibility(View.INVISIBLE);
                    viewHolder.mIVPublicStatusHide.setImageResource(R.drawable.icon_hide_interact);
                    viewHolder.mTVPublicStatusHide.setText("隐藏");
                } else {
                    viewHolder.mIVPublicStatus.setImageResource(R.drawable.icon_hide_interact);
                    viewHolder.mIVPublicStatus.setVisibility(View.VISIBLE);
                    viewHolder.mIVPublicStatusHide.setImageResource(R.drawable.icon_open_interact);
                    viewHolder.mTVPublicStatusHide.setText("公开");
                }
            }
            ((ScrollyLinearLayout) convertView).changStatus(isHideAreaShow);
        }
        return convertView;
    }

    /**
     * View cache for one row, kept as the row's tag so that a recycled view is rebound without
     * repeated findViewById calls.
     */
    private class VisitHolder {
        ImageView mIVUserPortrait;
        TextView mTVUserLevel;
        TextView mTVUserName;
        TextView mTVDesc;
        TextView mTVTime;

        ImageView mIVPublicStatus;
        ImageView mIVPublicStatusHide;
        TextView mTVPublicStatusHide;
        View mLLPublicHide;
        View mLLDelHide;
    }

    /**
     * Replaces the summary used for the header counts; the labels change only the next time
     * onResume runs.
     */
    public void setMsgLeavesList(Visits visitList) {
        mVisits = visitList;
    }


}
