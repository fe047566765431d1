/*
 * Lists the subjects posted by the current user's friends, requested with
 * "Secret.getFriendSubjectList" and the user's own id as ownerUserId. Each row is built by
 * FillLayoutHelper.fillSubjectLayout. When there is no data, the list gives way to an empty panel
 * whose button reopens MainActivity with a tab type in its extras, and hideEmptyData reverses the
 * swap.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.activity.MainActivity;

import java.util.List;

public class FriendsDynamicFragment extends BaseListFragment {


    private View list;
    private View rlEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent, BaseData data) {
        Subject subject = (Subject) data;
        // Row building, including reuse of convertView, is left entirely to the shared subject
        // layout helper.
        return FillLayoutHelper.fillSubjectLayout(this, convertView, subject);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both views are looked up here, so showEmptyData and hideEmptyData may only run after
        // onViewCreated.
        rlEmpty = view.findViewById(R.id.rl_empty);
        list = view.findViewById(R.id.list);
        setTitleName("闺蜜动态");
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_bt:
                Intent mainActivityIntent = new Intent(getActivity(), MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP makes an existing MainActivity in the task come forward,
                // removing the activities above it, instead of stacking a new one.
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                // The Bundle carries TAB_TYPE 3 for MainActivity to read.
                bundle.putInt("TAB_TYPE", 3);
                mainActivityIntent.putExtras(bundle);
                startActivity(mainActivityIntent);
                break;
        }

    }

    @Override
    public ParamBuild payload() {
        return ParamBuild.create().add("cmd", "Secret.getFriendSubjectList")
                .add("ownerUserId", UserManager.getUserId());

    }

    @Override
    public List<? extends BaseData> parseData(ApiResponse data) {
        // Unlike the other list screens, this one parses the response's raw JSON string.
        List<Subject> parseList = Subject.parseList(data.jsonString());
        return parseList;
    }

    @Override
    public int getLayoutId() {
        return R.layout.my_subject;
    }

    @Override
    public void showEmptyData() {
        list.setVisibility(View.GONE);
        rlEmpty.setVisibility(View.VISIBLE);
        ImageView ivImg = (ImageView) rlEmpty.findViewById(R.id.iv_img);
        TextView tvInfoOne = (TextView) rlEmpty.findViewById(R.id.tv_info_one);
        TextView tvInfoTwo = (TextView) rlEmpty.findViewById(R.id.tv_info_two);
        TextView tvBt = (TextView) rlEmpty.findViewById(R.id.tv_bt);
        tvBt.setOnClickListener(this);

        ivImg.setImageResource(R.drawable.empty_my_favo);
        tvInfoOne.setText("你还没有闺蜜哦");
        tvInfoTwo.setText("快去找闺蜜吧");
        tvBt.setText("找闺蜜");

    }

    @Override
    public void hideEmptyData() {
        list.setVisibility(View.VISIBLE);
        rlEmpty.setVisibility(View.GONE);
    }



}
