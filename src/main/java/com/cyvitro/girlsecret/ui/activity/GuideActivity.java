/*
 * Runs a three-page swipe guide that ends on a login page, then routes the user to the main screen
 * or to sex selection. onCreate fills the shared static padding and image-size tables by screen
 * density, builds one index dot per page, and installs the pager adapter and page listener. The
 * adapter inflates each page and sizes its image from those tables; only the last page shows the
 * login buttons, which send clicks to onClick. onClick starts a QQ, Sina, WeiXin or phone login
 * with this activity as callback, or skips login, and the callbacks decide where to go next.
 */
package com.cyvitro.girlsecret.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

@SuppressLint("ShowToast")
public class GuideActivity extends StatisticsBaseActivity implements UserManager.LoginCallback {

    /**
     * Page count; it sizes the padding and size tables and sets the adapter count, and its last
     * index marks the login page.
     */
    private final static int GUIDE_NUM = 3;
    /**
     * Background colour per page, indexed by pager position, so it needs GUIDE_NUM entries.
     */
    private final static int[] GUIDE_BG_IDS = new int[]{R.color.guide1_bg, R.color.guide2_bg,
                                                       R.color.guide3_bg};
    /**
     * Guide image per page, in the same order as GUIDE_BG_IDS.
     */
    private final static int[] GUIDE_RES_IDS = new int[]{R.drawable.guide_1,
                                                       R.drawable.guide_2, R.drawable.guide_3};

    /**
     * Static, so it is shared by every instance and refilled on each onCreate before the adapter
     * reads it.
     */
    private static final MarginData[] GUIDE_PADDINGS = new MarginData[GUIDE_NUM];
    /**
     * Source pixel size of each guide image; only the height-to-width ratio is used, to scale the
     * image to the screen width.
     */
    private static final Size[] GUIDE_IMG_SIZE = new Size[GUIDE_NUM];

    // 数据
    private ViewPager mViewPager;
    /**
     * Screen width in pixels; every guide image is laid out this wide.
     */
    private int mScreenWidth;
    /**
     * Holds one dot view per page; its child at a page's index is highlighted when that page is
     * selected.
     */
    private LinearLayout mGuideIndex;

    // 登录
    private TextView mLoginTip;
    /**
     * Set only when the last page is instantiated, so it stays null until then.
     */
    private Button mJustScan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_fragment);

        // Density 1.5 or below gets smaller top gaps. Page two then gets no padding, and page
        // three a smaller top with the same 13dp sides.
        if (DeviceUtil.getDensity(this) <= 1.5f) {
            GUIDE_PADDINGS[0] = new MarginData(CCPUtil.dip2px(this, 20f));
            GUIDE_PADDINGS[1] = new MarginData();
            GUIDE_PADDINGS[2] = new MarginData(CCPUtil.dip2px(this, 13f), CCPUtil.dip2px(this, 13f),
                    CCPUtil.dip2px(this, 10f));
        } else {
            GUIDE_PADDINGS[0] = new MarginData(CCPUtil.dip2px(this, 35f));
            GUIDE_PADDINGS[1] = new MarginData(CCPUtil.dip2px(this, 20f));
            GUIDE_PADDINGS[2] = new MarginData(CCPUtil.dip2px(this, 13f), CCPUtil.dip2px(this, 13f),
                    CCPUtil.dip2px(this, 35f));
        }

        // Width and height in image pixels, consumed as a ratio in instantiateItem.
        GUIDE_IMG_SIZE[0] = new Size(720, 845);
        GUIDE_IMG_SIZE[1] = new Size(720, 972);
        GUIDE_IMG_SIZE[2] = new Size(677, 726);

        mScreenWidth = DeviceUtil.getScreenWidth(this);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mViewPager.setAdapter(new GuidePagerAdapter());

        mGuideIndex = (LinearLayout) findViewById(R.id.guide_index);
        mGuideIndex.removeAllViews();

        // Each dot is a size-by-size square with a margin of size on both sides. One LayoutParams
        // object is passed to every dot.
        int size = getResources().getDimensionPixelSize(R.dimen.padding_medium);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = size;
        params.rightMargin = params.leftMargin;

        for (int i = 0; i < GUIDE_NUM; i++) {
            View view = new View(this);
            view.setBackgroundResource(R.drawable.page);
            mGuideIndex.addView(view, params);
        }
        // The pager starts on page 0, so the first dot starts highlighted before any page-change
        // event arrives.
        mGuideIndex.getChildAt(0).setBackgroundResource(R.drawable.page_now);
    }

    /**
     * Plain width and height pair; the no-argument constructor leaves both at zero.
     */
    private class Size {
        int width;
        int height;

        Size() {
        }

        Size(int width, int height) {
            this();
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Padding in pixels; any side not given to a constructor stays zero, and bottom is never set
     * by these constructors.
     */
    private class MarginData {
        int left = 0, right = 0, top = 0, bottom = 0;

        MarginData() {
        }

        /**
         * Sets only the top gap, as used for the first two pages.
         */
        MarginData(int top) {
            this();
            this.top = top;
        }

        /**
         * Sets the side gaps and top gap, as used for the third page.
         */
        MarginData(int left, int right, int top) {
            this(top);
            this.left = left;
            this.right = right;
        }
    }

    private class GuidePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return GUIDE_NUM;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The root view that instantiateItem returns is also the page key, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Removes the page view only when the container is a ViewGroup; other objects are
            // ignored.
            if (object instanceof View) {
                ((View) object).destroyDrawingCache();
                if (container instanceof ViewGroup) {
                    ((ViewGroup) container).removeView((View) object);
                }
            }
        }

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(View container, int position) {

            // Inflated with no parent, so the pager's addView below attaches it.
            View root = getLayoutInflater().inflate(R.layout.guide_login_layout, null);
            root.setBackgroundResource(GUIDE_BG_IDS[position]);
            ImageView view = (ImageView) root.findViewById(R.id.guide_login_tip);
            view.setPadding(GUIDE_PADDINGS[position].left, GUIDE_PADDINGS[position].top,
                    GUIDE_PADDINGS[position].right, GUIDE_PADDINGS[position].bottom);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (params == null) {
                // Height keeps the image's aspect ratio at screen width, using integer division.
                // Example: width 1080 on page one (720 by 845) gives 1080 * 845 / 720 = 1267
                // pixels.
                params = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth * GUIDE_IMG_SIZE[position].height / GUIDE_IMG_SIZE[position].width);
            } else {
                params.height = mScreenWidth * GUIDE_IMG_SIZE[position].height / GUIDE_IMG_SIZE[position].width;
                params.width = mScreenWidth;
            }
            view.setLayoutParams(params);
            view.setImageResource(GUIDE_RES_IDS[position]);
            // Only the last position (GUIDE_NUM - 1) gets visible login controls.
            initLoginLayout(root, position == GUIDE_NUM - 1);

            ((ViewGroup) container).addView(root);
            return root;
        }

        private void initLoginLayout(View root, boolean visible) {
            // Non-login pages hide the whole login block and return before any buttons are looked
            // up.
            root.findViewById(R.id.login_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!visible) {
                return;
            }

            // Clicks go to the activity's onClick, which dispatches on view id.
            root.findViewById(R.id.btn_login_qq).setOnClickListener(GuideActivity.this);
            root.findViewById(R.id.btn_login_sina).setOnClickListener(GuideActivity.this);
            root.findViewById(R.id.btn_login_weixin).setOnClickListener(GuideActivity.this);
            root.findViewById(R.id.btn_login_phone).setOnClickListener(GuideActivity.this);

            mJustScan = (Button) root.findViewById(R.id.btn_login_scan);
            mLoginTip = (TextView) root.findViewById(R.id.btn_login_tip);

            // Skip-login is offered only when isSdidUsed is false and isShowBrowsing is true;
            // otherwise the button is hidden and gets no listener.
            if (!UserManager.isSdidUsed() && UserManager.isShowBrowsing()) {
                mJustScan.setVisibility(View.VISIBLE);
                mJustScan.setOnClickListener(GuideActivity.this);
            } else {
                mJustScan.setVisibility(View.GONE);
            }

            // With a used sdid, the tip shows the stored nickname through the login_tip_bind
            // format string.
            if (UserManager.isSdidUsed()) {
                mLoginTip.setText(getString(R.string.login_tip_bind, UserManager.getNickName()));
            } else {
                mLoginTip.setText(R.string.login_tip);
            }
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // On the last page the dot row is hidden; on the other pages only the dot matching
            // position uses page_now.
            boolean lastPage = (position == GUIDE_NUM - 1);
            if (lastPage) {
                mGuideIndex.setVisibility(View.GONE);
            } else {
                mGuideIndex.setVisibility(View.VISIBLE);
                int count = mGuideIndex.getChildCount();
                for (int i = 0; i < count; i++) {
                    mGuideIndex.getChildAt(i)
                            .setBackgroundResource(
                                    i == position ? R.drawable.page_now : R.drawable.page);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

	// 两秒内连按两次返回键才退出
    long[] mHits = new long[2];
    /**
     * mHits keeps the last two back-press times. Each press shifts the older time into slot 0 and
     * stores the new one in slot 1. If slot 0 is over 2000 ms old, the key is consumed. Example:
     * presses at 5000 and 6500 ms leave slot 0 at 5000, which is not older than 4500, so the
     * second press reaches super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            ToastUtil.shortToast(this, R.string.exit_remind);
            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
            if (mHits[0] < SystemClock.uptimeMillis() - 2000) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the switch then acts only on the login and skip
        // ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_login_qq:
                UserManager.loginByQQ(this, this);
                StatisticsUtil.onEvent(this, "login_click", "qq");
			break;

            case R.id.btn_login_phone:
				UserManager.LoginByPhone(this,this);
			break;

            case R.id.btn_login_sina:
                UserManager.loginBySina(this, this);
                StatisticsUtil.onEvent(this, "login_click", "sina");
			break;

            case R.id.btn_login_weixin:
                UserManager.loginByWeiXin(this, this);
                StatisticsUtil.onEvent(this, "login_click", "weixin");
			break;

            case R.id.btn_login_scan:
                startMainActivity();
                StatisticsUtil.onEvent(this, "login_just_scan");
			break;

        }
    }

    private void startMainActivity() {
        // Stores false under this key before leaving the guide.
        Pref.get().put("IsFirstStartApp_2.1.0", false);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with finish() below means the guide does not stay behind
        // MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromSplashActivity", true);
        bundle.putBoolean("fromImageSplashActivity", true);
        intent.putExtras(bundle);
        // 传递数据过去
        Uri data = getIntent().getData();
        if (data != null) {
            intent.setData(data);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onLoginSuccess(UserInfo info) {
        // Goes straight to the main screen when no sex choice is needed or the user already has
        // the female right; otherwise it opens ChooseSexActivity, first storing "M" if the account
        // reports a boy.
        if (!UserManager.needSelectSex() || UserManager.haveFemaleRight()) {
            startMainActivity();
        } else {
            if (info.isBoy()) {
                Pref.get().put("user_sex_choice", "M");
            }
            startActivity(new Intent(this, ChooseSexActivity.class));
            finish();
        }
    }

    @Override
    public void onLoginFailed(int error_code, String error_msg) {
        // Shows the server message, or the generic login_failed text when it is null or empty.
        ToastUtil.longToast(this,
                TextUtils.isEmpty(error_msg) ? getString(R.string.login_failed) : error_msg);
    }
}
