/*
 * Builds the main screen: a scrolling strip of category tabs with a sliding indicator image, above
 * a ViewPager holding one SubjectPager per Constants.tags entry. Tab clicks, the drop-down
 * GridView menu and the "switchTag" broadcast all end in pager.setCurrentItem, after which
 * MyOnPageChangeListener swaps tab icons, fades labels and moves the indicator in steps of
 * item_width. Indicator state passes between callbacks through beginPosition, endPosition and
 * currentFragmentIndex. The root view is inflated once and reused, so only the first onViewCreated
 * builds the tabs. The header slides away as page lists scroll, and the sign-in red dot hides once
 * today is recorded.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.anim.Rotate3dAnimation;
import com.cyvitro.girlsecret.event.RefreshEvent;
import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.ui.activity.SearchUserActivity;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleTextView;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

/**
 * Serves as the click listener for the menu button, search, sign-in and every tab; onClick tells
 * them apart by view id and, for tabs, by their Integer tag.
 */
public class GirlSecret extends BaseFragment {

    /**
     * Index of the tab currently shown as selected. Being static, it is shared by every instance
     * and outlives a single fragment, so onPageSelected restores the icon of whichever tab it last
     * highlighted.
     */
    private static int mLastItem = 0;
    /**
     * Images for a tab in its selected state, indexed by tab position; initNav and onPageSelected
     * read indexes 0 to Constants.tags.length - 1, so it needs at least that many entries.
     */
    private static final int[] tags = {R.drawable.hot_sel,
            R.drawable.new_sel, R.drawable.feeling_sel,
            R.drawable.gossip_sel, R.drawable.spiritual_sel,
            R.drawable.beautiful_sel, R.drawable.embarrassed_sel,
            R.drawable.test_sel, R.drawable.constellation_sel,
            R.drawable.mother_sel, R.drawable.lala_sel,
            R.drawable.shop_sel, R.drawable.choiceness_sel};
    /**
     * Images for a tab in its unselected state, with the same indexing as tags; onPageSelected
     * puts one back on the tab being left.
     */
    private static final int[] fouscusTags = {R.drawable.hot_nor,
            R.drawable.new_nor, R.drawable.feeling_nor,
            R.drawable.gossip_nor, R.drawable.spiritual_nor,
            R.drawable.beautiful_nor, R.drawable.embarrassed_nor,
            R.drawable.test_nor, R.drawable.constellation_nor,
            R.drawable.mother_nor, R.drawable.lala_nor,
            R.drawable.shop_nor, R.drawable.choiceness_nor};
    /**
     * Icons of the drop-down menu grid; the item at position n opens pager page n, so their order
     * must follow the pager's pages.
     */
    private static final int[] menu_drawble = {R.drawable.menu_hot,
            R.drawable.menu_new, R.drawable.menu_affection,
            R.drawable.menu_gossip, R.drawable.menu_supernatural,
            R.drawable.menu_beautiful, R.drawable.menu_embarrassment,
            R.drawable.menu_test, R.drawable.menu_constellation,
            R.drawable.menu_hot_mom, R.drawable.menu_lala,
            R.drawable.menu_shopping, R.drawable.menu_choice};
    /**
     * Broadcast action that asks this screen to switch page; the target index travels as the int
     * extra "pos".
     */
    public static final String ACTION_NAME = "switchTag";
    private ViewPager pager;
    private HorizontalScrollView mHorizontalScrollView;
    private LinearLayout mLinearLayout;
    private ImageView mImageView;
    private int mScreenWidth;
    /**
     * Root view, inflated once in onCreateView and kept, so returning to this fragment reuses the
     * same tab strip and pager.
     */
    private View parent;
    private View mTvName;
    /**
     * Index of the page the indicator belongs to; set in onPageSelected and read while dragging to
     * tell which way the swipe goes.
     */
    private int currentFragmentIndex;
    /**
     * Indicator x offset in px where the next translation starts; each onPageScrolled frame moves
     * from here to endPosition and then advances it.
     */
    private int beginPosition;
    /**
     * Indicator x offset reached by the last frame; it is the starting point of the snap
     * animations in onPageSelected, onViewCreated and onPageScrollStateChanged.
     */
    private int endPosition;
    private int item_width;
    /**
     * True while the pager settles after a drag; onPageScrolled then stops moving the indicator
     * and leaves its final placement to the selection and settle handlers.
     */
    private boolean isEnd;
    /**
     * Alpha last applied to the label right of the drag, kept so the next zero-length fade starts
     * from it; mlastAlp2 plays the same role for the left label.
     */
    private float mLastAlp;
    private float mlastAlp2;
    /**
     * Red dot beside the sign-in button; hidden once today's sign-in appears in the AllSignInData
     * preference or the sign-in screen is opened.
     */
    private ImageView tvRed;

    @Override
    public boolean isLoadingShow() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver lives on the host activity from onCreate to onDestroy, so switchTag
        // broadcasts arrive for the whole fragment lifetime, not just while the view is shown.
        registerBoradcastReceiver();
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ACTION_NAME);
        // Must be matched by exactly one unregisterReceiver in onDestroy; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
        LogCat.d("广播注册------");
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mBroadcastReceiver);
        // After unregistering, the field is cleared so this fragment no longer holds the receiver
        // object.
        mBroadcastReceiver = null;
        LogCat.d("广播销毁------");
        super.onDestroy();
    }


    /**
     * Becomes true in onResume; from then on onViewCreated skips initView, because the reused
     * mLinearLayout already holds its tabs and running initNav again would append a second set.
     */
    private boolean isAdd = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates only on the first call; later calls hand back the same view, keeping pager,
        // tabs and indicator state.
        if (parent == null) {
            parent = inflater.inflate(R.layout.main_fragment, container, false);
            pager = (ViewPager) parent.findViewById(R.id.pager);
        }
        // A reused view may still sit in its previous container; a view can have only one parent,
        // so it is detached first or adding it again would throw IllegalStateException.
        ViewGroup parent1 = (ViewGroup) parent.getParent();
        if (parent1 != null) {
            parent1.removeView(parent);
        }
        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!isAdd) {
            initView(view);
        } else {
            // Re-applies the header height, then places the indicator straight at the current tab
            // with a zero-length, fill-after translation starting from endPosition.
            ViewGroup.LayoutParams layoutParams = mRlHeader.getLayoutParams();
            layoutParams.height = DeviceUtil.getScreenHeight(getContext()) + DensityUtil.dip2px(getContext() , 40);
            mRlHeader.setLayoutParams(layoutParams);
            // With item_width 216 and currentFragmentIndex 4, the indicator lands at x 864 and the
            // strip scrolls to 432, leaving two tabs left of the selected one.
            Animation animation = new TranslateAnimation(endPosition, currentFragmentIndex * item_width, 0, 0);
            beginPosition = currentFragmentIndex * item_width;
            if (animation != null) {
                animation.setFillAfter(true);
                animation.setDuration(0);
                mImageView.startAnimation(animation);
                mHorizontalScrollView.smoothScrollTo((currentFragmentIndex - 2) * item_width, 0);
            }
            // The selected tab keeps its label hidden, matching what onPageSelected does on
            // selection.
            View tv = mLinearLayout.getChildAt(currentFragmentIndex).findViewById(R.id.tv_text);
            AlphaAnimation aa=new AlphaAnimation(1,0);
            aa.setDuration(0);
            aa.setFillAfter(true);
            tv.startAnimation(aa);
        }
    }

    /**
     * Lets the order_by_comment toast appear only the first time page latestPagerIndex is selected
     * in this instance.
     */
    private boolean isLatestPagerFirst = true;
    private final int latestPagerIndex = 1;
    /**
     * True while the header is in place; the scroll callbacks check it so each slide runs only on
     * a change of state, not on every scroll event.
     */
    private boolean isShowTitle = true;

    private void initView(View view) {

        tvRed = (ImageView) view.findViewById(R.id.tv_red);

        // The dot hides when the stored sign-in string contains PosterUtil.today(); "-1" is read
        // when nothing is stored.
        String mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");
        boolean isSignIn = mAllSignInData.contains(PosterUtil.today());

        if (isSignIn) {
            tvRed.setVisibility(View.INVISIBLE);
        }

        // These fields are also used by GridAdapter, whose items close the menu through
        // toMenu(gvMenu).
        gvMenu = (GridView) view.findViewById(R.id.gv_menu);
        ivMenu = (ImageView) view.findViewById(R.id.iv_menu);
        ivMenu.setOnClickListener(this);
        view.findViewById(R.id.tv_sign).setOnClickListener(this);
        view.findViewById(R.id.tv_search).setOnClickListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in px; every tab width and indicator offset below derives from it.
        mScreenWidth = dm.widthPixels;
        mHorizontalScrollView = (HorizontalScrollView) view
                .findViewById(R.id.hsv_view);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.hsv_content);
        mImageView = (ImageView) view.findViewById(R.id.img1);
        // A fifth of the screen rounded to the nearest px, so five tabs span the width: 1080 px
        // gives 216, 1083 px gives 217.
        item_width = (int) (mScreenWidth / 5d + 0.5);
        // The indicator becomes a tab width minus half its layout width, e.g. 216 - 40 / 2 = 196
        // for a 40 px layout width, and is then pushed right by 13 dp.
        mImageView.getLayoutParams().width = item_width - mImageView.getLayoutParams().width / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView
                .getLayoutParams();
        params.leftMargin = DensityUtil.dip2px(getContext(), 13);
        mTvName = view.findViewById(R.id.tv_name);

        //改变头部标题的大小
        mRlHeader = view.findViewById(R.id.rl_header);
        ViewGroup.LayoutParams layoutParams = mRlHeader.getLayoutParams();
        layoutParams.height = DeviceUtil.getScreenHeight(getContext()) + DensityUtil.dip2px(getContext() , 40);
        mRlHeader.setLayoutParams(layoutParams);

        // initNav must run before initViewPager: the page listener fetches tabs with
        // mLinearLayout.getChildAt(position), so every page needs its tab in place first.
        initNav();
        initViewPager();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViewPager() {
        // The child fragment manager ties the page fragments to this fragment instead of the
        // activity.
        FixedFragmentStatePagerAdapter testFragmentPagerAdapter = new FixedFragmentStatePagerAdapter(
                getChildFragmentManager());
        pager.setAdapter(testFragmentPagerAdapter);
        pager.setOnPageChangeListener(new MyOnPageChangeListener());
        // Keeps three pages on each side of the current one alive, so nearby SubjectPagers and
        // their scroll listeners are not rebuilt on every swipe.
        pager.setOffscreenPageLimit(3);
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Returning false leaves the event unconsumed, so the pager's own swipe handling
                // still runs.
                return false;
            }
        });
    }

    private void initNav() {
        // Builds one tab per Constants.tags entry: a RelativeLayout stacking a background line, an
        // icon and a bottom-centred label, tagged with its index.
        for (int i = 0; i < Constants.tags.length; i++) {
            RelativeLayout layout = new RelativeLayout(getContext());

            ImageView iv = new ImageView(getContext());
            ScaleTextView tv = new ScaleTextView(getContext());
            tv.setId(R.id.tv_text);
            iv.setId(R.id.iv_img);
            tv.setTextSize(DensityUtil.dip2px(getContext(), 12 ));
            tv.setText(Constants.tagsShow[i]);
            tv.setTextColor(getResources().getColor(R.color.white));
            // Tab 0 starts selected: selected icon, label hidden by a fill-after alpha to 0, and
            // the left-edge background line; other tabs get the unselected icon and normal line.
            if (i == 0) {
                iv.setImageResource(tags[i]);
            } else {
                iv.setImageResource(fouscusTags[i]);
            }
            ImageView ivBg = new ImageView(getContext());
            if (i == 0) {
                AlphaAnimation aa = new AlphaAnimation(1, 0);
                aa.setDuration(0);
                aa.setFillAfter(true);
                tv.startAnimation(aa);
                ivBg.setImageResource(R.drawable.main_left_bg_line);
            } else {
                ivBg.setImageResource(R.drawable.main_bg_line);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.rightMargin = -1;
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            layout.addView(ivBg, params);

            params.height = DensityUtil.dip2px(getContext() , 40);
            layout.addView(iv, params);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

            layout.addView(tv, layoutParams);
            // Each tab is about a fifth of the screen wide, so tab index times item_width gives
            // roughly its x offset in the strip.
            mLinearLayout.addView(layout, (int) (mScreenWidth / 5 + 0.5f),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setOnClickListener(this);
            // The tag is the page index that onClick's default branch passes to
            // pager.setCurrentItem.
            layout.setTag(i);

        }
    }


    /**
     * Creates one SubjectPager per tab and sets a class loader on restored page state before it is
     * read.
     */
    private class FixedFragmentStatePagerAdapter extends
            FragmentStatePagerAdapter {
        public FixedFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After super has created or restored the fragment, its private saved-state Bundle is
            // reached by reflection; if the field cannot be read the error is only logged and the
            // fragment is still returned.
            Object fragment = super.instantiateItem(container, position);
            // Give the restored fragment state the right class loader so its contents can be unparceled
            try {
                Field saveFragmentStateField = Fragment.class
                        .getDeclaredField("mSavedFragmentState");
                saveFragmentStateField.setAccessible(true);
                Bundle savedFragmentState = (Bundle) saveFragmentStateField
                        .get(fragment);

                if (savedFragmentState != null) {
                    savedFragmentState.setClassLoader(Fragment.class
                            .getClassLoader());
                }
            } catch (Exception e) {
                LogCat.w("CustomFragmentStatePagerAdapter",
                        "Could not get mSavedFragmentState field: " + e);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int i) {
            // Each call builds a new SubjectPager that receives its page number as the "index"
            // argument.
            SubjectPager subjectPager = new SubjectPager();
            // The header slide uses property animation and is attached only above API 10; on older
            // devices pages do not move the header.
            if (Build.VERSION.SDK_INT > 10) {
                subjectPager
                        .setOnListViewScrollListener(new SubjectPager.onListViewScrollListener() {
                            @Override
                            public void onScrollUp() {
                                if (isShowTitle) {
                                    // Moves the header up by exactly the height of mTvName over
                                    // 200 ms; onScrollDown plays the reverse move.
                                    ObjectAnimator ofFloat = ObjectAnimator.ofFloat(mRlHeader, "translationY", 0, -mTvName.getHeight());
                                    ofFloat.setDuration(200);
                                    ofFloat.start();
                                    isShowTitle = false;
                                }
                            }

                            @Override
                            public void onScrollDown() {
                                if (!isShowTitle) {
                                    ObjectAnimator ofFloat = ObjectAnimator.ofFloat(mRlHeader, "translationY", -mTvName.getHeight(), 0);
                                    ofFloat.setDuration(200);
                                    ofFloat.start();
                                    isShowTitle = true;
                                }
                            }
                        });
            }
            Bundle bundle = new Bundle();
            bundle.putInt("index", i);
            subjectPager.setArguments(bundle);
            return subjectPager;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Page count comes from Constants.tags, the same array the tab strip is built from, so
            // tab i and page i stay paired.
            return Constants.tags.length;
        }

    }

    private GridView gvMenu;
    private ImageView ivMenu;
    private GridAdapter gridAdapter;
    /**
     * Created without a Looper, so it runs on the thread that built this fragment. A
     * msgSetPagerItem message carries the page index in obj, switches the page and posts a
     * RefreshEvent on the default EventBus; other codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msgSetPagerItem == msg.what) {
                int pos = (Integer) msg.obj;
                pager.setCurrentItem(pos);
                EventBus.getDefault().post(new RefreshEvent());
            }
        }
    };

    @Override
    public void onResume() {
        // From here on, any onViewCreated on the reused view only restores state instead of
        // building it.
        isAdd = true;
        // Rechecks sign-in each time the screen returns, such as after the sign-in screen, but
        // only while the dot is still visible.
        if (tvRed != null && tvRed.getVisibility() == View.VISIBLE) {
            String mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");
            boolean isSignIn = mAllSignInData.contains(PosterUtil.today());

            if (isSignIn) {
                tvRed.setVisibility(View.INVISIBLE);
            }
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_menu:
                // The grid is found through the activity on each click, then given the adapter,
                // which is created once and reused.
                GridView gvMenu = (GridView) getActivity().findViewById(R.id.gv_menu);
                if (gridAdapter == null) {
                    gridAdapter = new GridAdapter();
                }
                gvMenu.setAdapter(gridAdapter);
                toMenu(gvMenu);
                break;
            case R.id.tv_search:
                if (getActivity() != null) {
                    startActivity(new Intent(getActivity(), SearchUserActivity.class));
                }

                break;
            case R.id.tv_sign:
                ((BaseActivity) getActivity()).startFragment(SignInFragment.class);
                tvRed.setVisibility(View.INVISIBLE);
                StatisticsUtil.onEvent(getActivity() , "mainSignClick");
                break;
            default:
                // Any other clicked view is a tab from initNav, whose Integer tag is its page
                // index.
                pager.setCurrentItem((Integer) v.getTag());
                break;
        }
    }

    /**
     * Toggles the menu grid: when shown it slides up by its own height over 500 ms and is set
     * INVISIBLE when the slide ends; otherwise it slides down from 1000 px above and is set
     * VISIBLE at the end. The menu icon flips about its X axis in step, and each toggle is logged.
     */
    private void toMenu(final GridView gvMenu) {
        // isShown is true only if the grid and all its ancestors are visible.
        if (gvMenu.isShown()) {
            ObjectAnimator.ofFloat(ivMenu, "rotationX", 180, 0).setDuration(500).start();
            TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -gvMenu.getHeight());
            ta.setDuration(500);
            gvMenu.startAnimation(ta);
            ta.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    gvMenu.setVisibility(View.INVISIBLE);
                }
            });
            StatisticsUtil.onEvent(getActivity(), "mainOpenMenuClick" , "hide");
        } else {
            ObjectAnimator.ofFloat(ivMenu, "rotationX", 0, 180).setDuration(500).start();
            TranslateAnimation ta = new TranslateAnimation(0, 0, -1000, 0);
            ta.setDuration(500);
            gvMenu.startAnimation(ta);
            ta.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    gvMenu.setVisibility(View.VISIBLE);
                }
            });
            StatisticsUtil.onEvent(getActivity(), "mainOpenMenuClick", "show");
        }
    }

    /**
     * Menu grid items; clicking one opens that page and closes the menu through toMenu.
     */
    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menu_drawble.length;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on every call; convertView is not reused.
            ImageView iv = new ImageView(getContext());
            iv.setImageResource(menu_drawble[position]);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                    toMenu(gvMenu);
                }
            });
            return iv;
        }

    }

    /**
     * Message code shared by the broadcast receiver and handler.
     */
    private final int msgSetPagerItem = 5;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ACTION_NAME)) {
                // A missing pos extra reads as -1 and is ignored, as is a broadcast arriving
                // before the pager exists.
                final int pos = intent.getIntExtra("pos", -1);
                if (pos != -1 && pager != null) {
                    // The thread only queues a message; the page switch itself happens on the
                    // handler's thread about 500 ms later.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = Message.obtain();
                            msg.what = msgSetPagerItem;
                            msg.obj = pos;
                            handler.sendMessageDelayed(msg, 500);
                        }
                    }).start();
                }
            }

        }
    };
    private View mRlHeader;


    /**
     * Keeps the tab strip in step with the pager: selection swaps icons and labels, dragging drags
     * the indicator, and settling snaps it into place.
     */
    public class MyOnPageChangeListener implements
            ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(final int position) {
            // The new tab hides its label with a fill-after alpha to 0, while the old tab
            // mLastItem gets its label back and its unselected icon.
            View childAt = mLinearLayout.getChildAt(position);
            View tv = childAt.findViewById(R.id.tv_text);
            AlphaAnimation aa = new AlphaAnimation(1, 0);
            aa.setDuration(0);
            aa.setFillAfter(true);
            tv.startAnimation(aa);
            mLinearLayout.getChildAt(mLastItem).findViewById(R.id.tv_text).clearAnimation();

            ImageView ivImg = (ImageView) mLinearLayout.getChildAt(mLastItem).findViewById(R.id.iv_img);
            // The "hasCleared" tag stops a rotation still running on this icon from setting the
            // selected image after this tab has been left.
            ivImg.setTag("hasCleared");
            ivImg.clearAnimation();
            ivImg.setImageResource(fouscusTags[mLastItem]);
            mLastItem = position;
            // ivImg is still the old tab's icon here; it is scaled from 1.2 back to 1.0 at once,
            // undoing the enlargement it got when selected.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(ivImg, "scaleX", 1.2f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(ivImg, "scaleY", 1.2f, 1.0f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleX, scaleY);
            animatorSet.setDuration(0);
            animatorSet.start();

            final ImageView iv = (ImageView) childAt.findViewById(R.id.iv_img);
            // The new icon turns 0 to 90 degrees about its centre in 300 ms; at the end, unless
            // the tab was left meanwhile, it takes the selected image and is scaled to 1.2.
            Rotate3dAnimation rotate3dAnimation = new Rotate3dAnimation(0, 90, iv.getWidth() / 2, iv.getHeight() / 2, 0, false);
            rotate3dAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Object tag = iv.getTag();
                    if (tag == null || !((String) tag).equals("hasCleared")) {
                        iv.setImageResource(tags[position]);
                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(iv, "scaleX", 1.0f, 1.2f);
                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(iv, "scaleY", 1.0f, 1.2f);
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(scaleX, scaleY);
                        animatorSet.setDuration(0);
                        animatorSet.start();
                    }
                }
            });
            rotate3dAnimation.setDuration(300);
            rotate3dAnimation.setFillAfter(false);
            // Clears any "hasCleared" tag from an earlier deselection so this rotation's end is
            // acted on.
            iv.setTag("");
            iv.startAnimation(rotate3dAnimation);
            // Zero-length move from the last drag position to the tab: position 3 with item_width
            // 216 puts the indicator at 648, and the strip scrolls to 432 so one tab stays left of
            // the selection.
            Animation animation = new TranslateAnimation(endPosition, item_width
                    * position, 0, 0);
            beginPosition = item_width * position;
            currentFragmentIndex = position;
            if (animation != null) {
                animation.setFillAfter(true);
                animation.setDuration(0);
                mImageView.startAnimation(animation);
                mHorizontalScrollView.smoothScrollTo(
                        (currentFragmentIndex - 1) * item_width, 0);
            }
            if (isLatestPagerFirst) {
                if (position == latestPagerIndex) {
                    isLatestPagerFirst = false;
                    ToastUtil.shortToast(getActivity(), R.string.order_by_comment);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            float alpNum = 0;
            float alpNum2 = 0;
            // Runs only while dragging; the indicator then follows the finger between two tabs.
            if (!isEnd) {
                // Swiping toward the next page: item_width 216, currentFragmentIndex 2 and offset
                // 0.25 give endPosition = 432 + 54 = 486.
                if (currentFragmentIndex == position) {
                    endPosition = item_width * currentFragmentIndex
                            + (int) (item_width * positionOffset);

                    // At offset 0.25 the right-hand label gets alpha 0.7 - 0.25 = 0.45 and the
                    // left-hand one 0.25.
                    alpNum = 1 - positionOffset - 0.3f;
                    alpNum2 = positionOffset;
                }
                // Swiping toward the previous page, where position is one less:
                // currentFragmentIndex 2, position 1, offset 0.75 give 432 - 54 = 378.
                if (currentFragmentIndex == position + 1) {
                    endPosition = item_width * currentFragmentIndex
                            - (int) (item_width * (1 - positionOffset));

                    alpNum = 1 - positionOffset - 0.3f;
                    alpNum2 = positionOffset;
                }
                // Both neighbouring tabs, position and position + 1, are read only while the
                // offset is positive, i.e. between two pages.
                if (positionOffset > 0) {
                    View childAt = mLinearLayout.getChildAt(position);
                    View childAt1 = mLinearLayout.getChildAt(position + 1);
                    TextView tv1 = (TextView) childAt1.findViewById(R.id.tv_text);
                    // Each fade starts from the alpha kept from the previous frame and has zero
                    // duration, so it acts as an instant set that fill-after holds.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(mLastAlp, alpNum);
                    mLastAlp = alpNum;
                    alphaAnimation.setDuration(0);
                    alphaAnimation.setFillAfter(true);
                    tv1.startAnimation(alphaAnimation);
                    TextView tv2 = (TextView) childAt.findViewById(R.id.tv_text);
                    AlphaAnimation alphaAnimation2 = new AlphaAnimation(mlastAlp2, alpNum2);
                    mlastAlp2 = alpNum;
                    alphaAnimation2.setDuration(0);
                    alphaAnimation2.setFillAfter(true);
                    tv2.startAnimation(alphaAnimation2);
                }
                // Moves the indicator from the previous frame's spot to the new one, which then
                // becomes the start of the next frame.
                Animation mAnimation = new TranslateAnimation(beginPosition,
                        endPosition, 0, 0);
                mAnimation.setFillAfter(true);
                mAnimation.setDuration(0);
                mImageView.startAnimation(mAnimation);
                mHorizontalScrollView.invalidate();
                beginPosition = endPosition;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // 1 and 2 are ViewPager's dragging and settling states; idle (0) changes nothing here.
            if (state == 1) {
                isEnd = false;
            } else if (state == 2) {
                isEnd = true;
                beginPosition = currentFragmentIndex * item_width;
                // Snaps only once the pager's current item matches currentFragmentIndex: the
                // indicator moves to that tab in 1 ms, every label's fade is cleared so all show,
                // then the selected label fades from mlastAlp2 to 0.
                if (pager.getCurrentItem() == currentFragmentIndex) {
                    mImageView.clearAnimation();
                    Animation animation = new TranslateAnimation(endPosition,
                            item_width * currentFragmentIndex, 0, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(1);
                    mImageView.startAnimation(animation);
                    mHorizontalScrollView.invalidate();
                    endPosition = currentFragmentIndex * item_width;
                    for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
                        View tv = mLinearLayout.getChildAt(i).findViewById(R.id.tv_text);
                        tv.clearAnimation();
                    }
                    View childAt = mLinearLayout.getChildAt(currentFragmentIndex);
                    View tv = childAt.findViewById(R.id.tv_text);
                    AlphaAnimation aa = new AlphaAnimation(mlastAlp2, 0);
                    aa.setDuration(1);
                    aa.setFillAfter(true);
                    tv.startAnimation(aa);
                }
            }
        }

    }

}
