/*
 * Builds one bubble row: a user avatar in a square frame beside a text view, both sized from a
 * fifth of the screen width. The constructor inflates the layout, then finds the views, sizes them
 * and adds an ImageViewWithWing built with an empty User. setUserBubble later fills in the avatar
 * and text and stores the user. A tap on the avatar then opens OtherHome with that user's id.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.ui.widget.ImageViewWithWing;
import com.cyvitro.girlsecret.utils.DeviceUtil;

public class BubbleItemPage {
    public View view;
    private Context context;
    private FrameLayout mFrameLayout;
    private ImageViewWithWing mBubbleImage;
    /**
     * Base unit for every size below, e.g. 216 px on a 1080 px wide screen.
     */
    private int mOneFifthScreenWidth;
    private int leftMargin;
    private User mUser = new User();
    private TextView textview;

    public BubbleItemPage(Context context) {
        this.context = context;
        initPage();
        init();
    }

    protected void initPage() {
        view = View.inflate(context, R.layout.bubble_item, null);
    }

    private void init() {
        mOneFifthScreenWidth = DeviceUtil.getScreenWidth(context) / 5;
        // With the 216 example this is 72.
        leftMargin = mOneFifthScreenWidth / 3;

        fingView();
        setParams();
        initData();
    }

    private void fingView() {
        textview = (TextView) view.findViewById(R.id.textview);
        mFrameLayout = (FrameLayout) view.findViewById(R.id.framely_image);
    }

    private void setParams() {
        // Integer math: 216/10*24 = 21*24 = 504 wide, and 216-72-18 = 126 tall.
        RelativeLayout.LayoutParams mParamsText = new RelativeLayout.LayoutParams(mOneFifthScreenWidth / 10 * 24,
                mOneFifthScreenWidth - leftMargin - leftMargin / 4);
        mParamsText.topMargin = mOneFifthScreenWidth / 18;
        mParamsText.leftMargin = mOneFifthScreenWidth / 5;
        textview.setLayoutParams(mParamsText);
        // Square avatar frame, 216-72 = 144 px in the example.
        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(mOneFifthScreenWidth - leftMargin, mOneFifthScreenWidth - leftMargin);
        mFrameLayout.setLayoutParams(mParams);
    }

    private void initData() {
        // Placeholder user until setUserBubble supplies the real one.
        mBubbleImage = new ImageViewWithWing(context, new User());
        mFrameLayout.addView(mBubbleImage.getView());
        // Left padding of half a unit (108 px in the example) keeps the text clear of the avatar.
        textview.setPadding(mOneFifthScreenWidth / 2, 0, 0, 0);
        mBubbleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle mBundle = new Bundle();
                // mUser is read at click time, so the id comes from the latest setUserBubble call,
                // or from the default User before any call.
                mBundle.putString("userId",mUser.userId);
                // Requires the page's context to be a BaseActivity; any other context makes this
                // cast throw.
                BaseActivity mBaseActivity = (BaseActivity) context;
                mBaseActivity.startFragment(OtherHome.class,mBundle);
            }
        });
    }

    public void setUserBubble(User user, String content) {
        mBubbleImage.setUser(user);
        textview.setText(content);
        mUser = user;
    }
}
