/*
 * Shows an emoji keyboard with three panel kinds, classical, honey and clock, as pages of
 * EmojiGrid inside a CCPFlipper, with a CCPDotView marking the current page. swicthToPanel picks
 * the kind and sizes the view to the screen width. It then either shows grids through doEmoji or,
 * for honey and clock when EmotionUtil has no cached emoji, shows a download tip. Pressing
 * download calls Helper.downloadFile; when that starts, a local broadcast receiver and a
 * ContentObserver on the download URI are registered. The observer drives the progress bar, and
 * the receiver saves the path, reloads EmotionUtil and rebuilds the panel. release() unregisters
 * both.
 */
package com.cyvitro.girlsecret.ccp.group.baseui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hisun.phone.core.voice.util.Log4Util;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.ccp.group.utils.EmotionUtil;
import com.cyvitro.girlsecret.download.PackageInfos;
import com.cyvitro.girlsecret.utils.Helper;
import com.cyvitro.girlsecret.utils.PreferenceManager;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelfEmojiPanel extends LinearLayout implements CCPFlipper.OnFlipperPageListener, View.OnClickListener {
    /**
     * Kind now shown, which the receiver and observer also read. PANEL_TYPE_LAST is never stored
     * here, so this always holds the last concrete kind chosen.
     */
    public int mPanelType = PANEL_TYPE_CLASSICAL;
    // 上一次打开的面板（主要是针对表情键盘支持收缩）
    public static final int PANEL_TYPE_LAST = 0;
    /**
     * Together with PANEL_TYPE_LAST these form the range 0..3 that swicthToPanel accepts; any
     * other value is ignored.
     */
    public static final int PANEL_TYPE_CLASSICAL = 1;
    public static final int PANEL_TYPE_HONEY = 2;
    public static final int PANEL_TYPE_CLOCK = 3;

    public static int APP_PANEL_HEIGHT_MAX = 179;
    private CCPFlipper mFlipper;
    private CCPDotView mDotView;
    /**
     * Pages already built for each kind, kept so a later switch re-adds them instead of building
     * new grids; doEmoji() fills the list matching mPanelType when it is empty.
     */
    private ArrayList<EmojiGrid> mArrayList;
    private ArrayList<EmojiGrid> mHoneyList;
    private ArrayList<EmojiGrid> mClockList;

    /**
     * Handed to every grid when it is built or re-added, so a new listener takes effect the next
     * time a panel is shown.
     */
    private EmojiGrid.OnEmojiItemClickListener mItemClickListener;
    private Button mDownload;
    private ProgressBar mDownloadProgress;
    /**
     * The grid area and the download tip are shown one at a time: swicthToPanel hides one whenever
     * it shows the other.
     */
    private View mEmojiPanel;
    private View mDownloadTip;
    private TextView mEmojiName;

    @SuppressLint("NewApi")
    public SelfEmojiPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // 禁用硬件加速
        if (Build.VERSION.SDK_INT >= 11) {
            // setLayerType exists only from API 11, so the version check keeps older devices from
            // calling it.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        initAppPanel();
    }

    public SelfEmojiPanel(Context context) {
        this(context, null);
    }

    public SelfEmojiPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view and looks up every child before anything uses them. The
     * three lists must exist before initAppPanelChildView runs, because it calls clear() on them
     * without a null check.
     */
    private void initAppPanel() {
        inflate(getContext(), R.layout.ccp_tools_emoji_panel_self, this);
        // 初始化表情键盘的翻页控件
        mFlipper = (CCPFlipper) findViewById(R.id.app_panel_flipper);
        // 初始化表情键盘的小圆点控件
        mDotView = (CCPDotView) findViewById(R.id.app_panel_dot);
        mFlipper.setOnFlipperListner(this);
        mDownloadTip = findViewById(R.id.app_panel_download_tip);
        mEmojiPanel = findViewById(R.id.app_panel_display_view);
        mDownload = (Button) mDownloadTip.findViewById(R.id.app_panel_emoji_download);
        mDownload.setOnClickListener(this);
        mDownloadProgress = (ProgressBar) mDownloadTip.findViewById(R.id.app_panel_emoji_progress);
        mEmojiName = (TextView) findViewById(R.id.app_panel_emoji_name);

        mArrayList = new ArrayList<EmojiGrid>();
        mHoneyList = new ArrayList<EmojiGrid>();
        mClockList = new ArrayList<EmojiGrid>();
        initAppPanelChildView();
        // The panel stays hidden after this, because initAppPanelChildView sets it GONE; it
        // appears on the first swicthToPanel.
        setBackgroundResource(R.color.ccp_tools_bg);
    }

    /**
     * 初始化表情键盘内容
     */
    private void initAppPanelChildView() {
        // Detaches all pages before the grids are released, so no released grid stays attached to
        // the flipper.
        mFlipper.removeAllViews();
        mFlipper.setOnFlipperListner(this);
        // Each grid releases its own views before the lists are cleared, because after clear()
        // this panel holds no reference to reach them.
        if (mArrayList != null && mArrayList.size() > 0) {
            for (EmojiGrid grid : mArrayList) {
                if (grid != null) {
                    grid.releaseEmojiView();
                }
            }
        }
        if (mHoneyList != null && mHoneyList.size() > 0) {
            for (EmojiGrid grid : mHoneyList) {
                if (grid != null) {
                    grid.releaseEmojiView();
                }
            }
        }
        if (mClockList != null && mClockList.size() > 0) {
            for (EmojiGrid grid : mClockList) {
                if (grid != null) {
                    grid.releaseEmojiView();
                }
            }
        }
        mArrayList.clear();
        mHoneyList.clear();
        mClockList.clear();

        // Kept hidden until a caller picks a panel with swicthToPanel.
        setVisibility(GONE);
    }

    /**
     * 切换表情键盘
     *
     * @param type 键盘类型
     */
    public void swicthToPanel(int type) {
        // Made visible before the range check, so an out-of-range type still shows the panel, with
        // its previous content.
        setVisibility(VISIBLE);
        if (type < PANEL_TYPE_LAST || type > PANEL_TYPE_CLOCK) {
            return;
        }
        // Passing PANEL_TYPE_LAST keeps mPanelType, reopening the last kind: swicthToPanel(2) then
        // swicthToPanel(0) shows honey both times.
        if (type != PANEL_TYPE_LAST) {
            mPanelType = type;
        }

        Log4Util.d("######. swicthToPanel. type = " + mPanelType);

        LayoutParams lp = (LayoutParams) getLayoutParams();
        // Before the view is attached it has no layout params, so new ones are made at screen
        // width.
        if (lp == null) {
            lp = new LayoutParams(getResources().getDisplayMetrics().widthPixels,
                        LayoutParams.WRAP_CONTENT);
        }
        // Width always follows the current screen width, even when params already existed.
        lp.width = getResources().getDisplayMetrics().widthPixels;

        if (mPanelType == PANEL_TYPE_HONEY) {
            // Grids are shown only when EmotionUtil already holds honey emoji; otherwise the
            // download tip takes their place.
            if (emojiExist()) {
                lp.height = LayoutParams.WRAP_CONTENT;
                mEmojiPanel.setVisibility(VISIBLE);
                mDownloadTip.setVisibility(GONE);
                setBackgroundResource(R.color.ccp_tools_bg);
                doEmoji(mHoneyList);
            } else {
                // The tip's height scales with width by integer math: a 720 px screen gives 720 *
                // 289 / 640 = 325 px.
                lp.height = lp.width * 289 / 640;
                // A non-null mHoneyInfo means a download is already running, so the stored percent
                // is shown in place of the button.
                if (mHoneyInfo != null) {
                    // The tag tells onClick which package to fetch; it is set in both branches
                    // because the same button serves honey and clock.
                    mDownload.setTag(PANEL_TYPE_HONEY);
                    mEmojiPanel.setVisibility(GONE);
                    mDownload.setVisibility(GONE);
                    mDownloadProgress.setVisibility(VISIBLE);
                    mDownloadProgress.setProgress(mHoneyInfo.mProgress);
                } else {
                    mDownload.setTag(PANEL_TYPE_HONEY);
                    mEmojiPanel.setVisibility(GONE);
                    mDownload.setVisibility(VISIBLE);
                    mDownload.setBackgroundResource(R.drawable.im_talk_send_blue);
                    mDownloadProgress.setVisibility(GONE);
                }
                // The name label shows only on the honey tip; the clock tip hides it.
                mEmojiName.setVisibility(VISIBLE);
                mDownloadTip.setVisibility(VISIBLE);
                setBackgroundResource(R.drawable.ccp_emoji_honey_bg);
            }
        } else if (mPanelType == PANEL_TYPE_CLOCK) {
            if (emojiExist()) {
                lp.height = LayoutParams.WRAP_CONTENT;
                mEmojiPanel.setVisibility(VISIBLE);
                mDownloadTip.setVisibility(GONE);
                setBackgroundResource(R.color.ccp_tools_bg);
                doEmoji(mClockList);
            } else {
                lp.height = lp.width * 289 / 640;
                if (mClockInfo != null) {
                    mDownload.setTag(PANEL_TYPE_CLOCK);
                    mEmojiPanel.setVisibility(GONE);
                    mDownload.setVisibility(GONE);
                    mDownloadProgress.setVisibility(VISIBLE);
                    mDownloadProgress.setProgress(mClockInfo.mProgress);
                } else {
                    mDownload.setTag(PANEL_TYPE_CLOCK);
                    mEmojiPanel.setVisibility(GONE);
                    mDownload.setVisibility(VISIBLE);
                    mDownload.setBackgroundResource(R.drawable.im_talk_send_yellow);
                    mDownloadProgress.setVisibility(GONE);
                }
                mEmojiName.setVisibility(GONE);
                mDownloadTip.setVisibility(VISIBLE);
                setBackgroundResource(R.drawable.ccp_emoji_clock_bg);
            }
        } else if (mPanelType == PANEL_TYPE_CLASSICAL) {
            // Classical has no download step: it always uses WRAP_CONTENT height and shows its
            // grids.
            lp.height = LayoutParams.WRAP_CONTENT;
            mDownload.setTag(PANEL_TYPE_CLASSICAL);
            mEmojiPanel.setVisibility(VISIBLE);
            mDownloadTip.setVisibility(GONE);
            setBackgroundResource(R.color.ccp_tools_bg);
            doEmoji(mArrayList);
        }
        // Setting the params at the end applies the new width, height and content in one relayout.
        setLayoutParams(lp);
    }

    /**
     * Checks EmotionUtil's cache only for clock and honey; for classical the list stays null, so
     * this returns false, and only the honey and clock branches call it.
     */
    private boolean emojiExist() {
        List<CCPEmoji> emojis = null;
        if (mPanelType == PANEL_TYPE_CLOCK) {
            emojis = EmotionUtil.getInstace().getEmojiCache(PANEL_TYPE_CLOCK);
        } else if (mPanelType == PANEL_TYPE_HONEY) {
            emojis = EmotionUtil.getInstace().getEmojiCache(PANEL_TYPE_HONEY);
        }
        return emojis != null && !emojis.isEmpty();
    }

    /**
     * 初始化表情键盘
     *
     * @param arrayList 已创建的表情页，为空时重新创建
     */
    private void doEmoji(ArrayList<EmojiGrid> arrayList) {
        // Clears the flipper, then either re-adds cached pages or, when the list is empty, builds
        // them with doEmoji(), which also fills the list for next time.
        Log4Util.d("######. doEmoji. size = " + arrayList.size() + ", array list = "
                    + arrayList + ", panel type = " + mPanelType);
        mFlipper.removeAllViews();
        mFlipper.releaseFlipper();
        if (arrayList == null || arrayList.isEmpty()) {
            doEmoji();
            return;
        }

        // Cached grids go back in order with the current click listener, so a listener set after
        // building still applies.
        for (EmojiGrid grid : arrayList) {
            mFlipper.addView(grid, new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
            grid.setOnEmojiItemClickListener(mItemClickListener);
        }

        // With zero or one page the dots are hidden but keep their space (INVISIBLE, not GONE).
        if (arrayList.size() <= 1) {
            mDotView.setVisibility(View.INVISIBLE);
        } else {
            mDotView.setVisibility(View.VISIBLE);
            mDotView.setDotCount(arrayList.size());
            if (mPanelType == PANEL_TYPE_CLOCK
                        || mPanelType == PANEL_TYPE_HONEY) {
                // 当前页最多定位到第3页
                int pageIndex = mFlipper.getVisiableIndex();
                if (pageIndex > 2) {
                    pageIndex = 2;
                }
                mFlipper.processVelocity(pageIndex, -1);
            }
            // The selected dot follows whatever page the flipper reports as visible after any
            // repositioning above.
            mDotView.setSelectedDot(mFlipper.getVisiableIndex());
        }
    }

    /**
     * Builds new grids for the current kind and stores them in the matching list.
     */
    private void doEmoji() {
        Log4Util.d("######. doEmoji. panel type = " + mPanelType);
        int cellCount;
        // Classical pages hold 20 cells, honey and clock 8; the same numbers are passed to
        // initEmojiGrid below.
        if (mPanelType == PANEL_TYPE_CLASSICAL) {
            cellCount = 20;
        } else {
            cellCount = 8;
        }
        // Float division before ceil rounds partial pages up: 45 honey emoji / 8 = 5.625, giving 6
        // pages. Zero emoji gives 0 pages, so no grid is added and the list stays empty.
        int pages = (int) Math.ceil(
                    (float) EmotionUtil.getInstace().getEmojiSize(mPanelType)
                                / cellCount);
        if (mPanelType == PANEL_TYPE_CLASSICAL) {
            for (int i = 0; i < pages; i++) {
                EmojiGrid grid = new EmojiGrid(getContext(), mPanelType);
                grid.initEmojiGrid(20, i, pages, i + 1, 7, getWidth());
                grid.setOnEmojiItemClickListener(mItemClickListener);

                mFlipper.addView(grid, new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
                mFlipper.setInterceptTouchEvent(true);
                // Storing the grid lets the next switch to this kind reuse it through
                // doEmoji(list).
                mArrayList.add(grid);
            }
            // Returning early skips the dot setup below, leaving the dots invisible for a single
            // page or none.
            if (mArrayList.size() <= 1) {
                mDotView.setVisibility(View.INVISIBLE);
                return;
            }
        } else if (mPanelType == PANEL_TYPE_HONEY) {
            for (int i = 0; i < pages; i++) {
                EmojiGrid grid = new EmojiGrid(getContext(), mPanelType);
                grid.initEmojiGrid(8, i, pages, i + 1, 4, getWidth());
                grid.setOnEmojiItemClickListener(mItemClickListener);

                mFlipper.addView(grid, new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
                mFlipper.setInterceptTouchEvent(true);
                mHoneyList.add(grid);
            }
            if (mHoneyList.size() <= 1) {
                mDotView.setVisibility(View.INVISIBLE);
                return;
            }
        } else if (mPanelType == PANEL_TYPE_CLOCK) {
            for (int i = 0; i < pages; i++) {
                EmojiGrid grid = new EmojiGrid(getContext(), mPanelType);
                grid.initEmojiGrid(8, i, pages, i + 1, 4, getWidth());
                grid.setOnEmojiItemClickListener(mItemClickListener);

                mFlipper.addView(grid, new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
                mFlipper.setInterceptTouchEvent(true);
                mClockList.add(grid);
            }
            if (mClockList.size() <= 1) {
                mDotView.setVisibility(View.INVISIBLE);
                return;
            }
        }
        // Reached only with two or more pages; a fresh build always starts on the first dot.
        mDotView.setVisibility(View.VISIBLE);
        mDotView.setDotCount(pages);
        mDotView.setSelectedDot(0);
    }

    /**
     * 移除翻页控件和小圆点控件中的所有布局
     */
    public void setPanelGone() {
        mFlipper.removeAllViews();
        mDotView.removeAllViews();
    }

    /**
     * 释放表情键盘的布局资源
     */
    public void releaseAppPanel() {
        // After this the flipper and dot view are null, so the panel must not be switched or
        // rebuilt again; onFlipperPage checks mDotView for null for this reason.
        setPanelGone();
        mFlipper.setOnFlipperListner(null);
        mFlipper.setOnCCPFlipperMeasureListener(null);
        if (mArrayList != null && mArrayList.size() > 0) {
            for (EmojiGrid grid : mArrayList) {
                if (grid != null) {
                    grid.releaseEmojiView();
                }
            }
        }
        if (mHoneyList != null && mHoneyList.size() > 0) {
            for (EmojiGrid grid : mHoneyList) {
                if (grid != null) {
                    grid.releaseEmojiView();
                }
            }
        }
        if (mClockList != null && mClockList.size() > 0) {
            for (EmojiGrid grid : mClockList) {
                if (grid != null) {
                    grid.releaseEmojiView();
                }
            }
        }
        mArrayList.clear();
        mHoneyList.clear();
        mClockList.clear();
        mFlipper = null;
        mDotView = null;
    }

    public void setOnEmojiItemClickListener(
                EmojiGrid.OnEmojiItemClickListener listener) {
        // Applies to grids built or re-added after this call, since existing grids keep the
        // listener they were given.
        mItemClickListener = listener;
    }

    public final EmojiGrid.OnEmojiItemClickListener getOnEmojiItemClickListener() {
        return mItemClickListener;
    }

    @Override
    public void onFlipperPage(int start, int arrival) {
        // The arrival page is clamped so the index passed to setSelectedDot is never above
        // getDotCount().
        int pages = arrival;
        if (mDotView != null) {
            if (pages > mDotView.getDotCount()) {
                pages = mDotView.getDotCount();
            }
            mDotView.setSelectedDot(pages);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the download button is handled; its Integer tag comes from swicthToPanel.
        if (v == mDownload) {
            int type = (Integer) v.getTag();
            if (type == PANEL_TYPE_HONEY) {
                // doDownload
                Log4Util.d("######. onClick. download honey");
                // A new DownloadInfo at 0 marks the honey download as running, so a later
                // swicthToPanel shows progress and not the button.
                mHoneyInfo = new DownloadInfo();
                mHoneyInfo.mProgress = 0;
                // The package name and file name must match the literals that the callback and
                // receiver compare against.
                doDownload("http://cdn.emojistore.example/download/emoji/honey.zip",
                            "honey_emojis",
                            "honey_emojis");
            } else if (type == PANEL_TYPE_CLOCK) {
                // doDownload
                Log4Util.d("######. onClick. download clock");
                mClockInfo = new DownloadInfo();
                mClockInfo.mProgress = 0;
                doDownload("http://cdn.emojistore.example/download/emoji/alarm.zip",
                            "clock_emojis",
                            "clock_emojis");
            }
        }
    }

    /**
     * Starts the download and handles the result in the callback: on success it stores the id and
     * URI and begins listening for progress and completion; on failure it clears state and removes
     * partial output.
     */
    private void doDownload(String downloadUrl, final String pkgName, final String name) {
        Helper.downloadFile(getContext(), 0, downloadUrl,
                    pkgName, name, "", new Helper.OnDownloadFileListener() {
                        @Override
                        public void onDownload(long id, int errno){
                            // Looked up before the branch because both need it: success reads its
                            // URI, and failure deletes its download record.
                            PackageInfos infos = PackageInfos.getPackageInfo(
                                        getContext().getContentResolver(), pkgName);
                            // Success needs errno 0 and a non-negative id; any other mix goes to
                            // the failure branch.
                            if (errno == 0 && id >= 0) {
                                // Only a record with download type 0 is acted on; otherwise
                                // nothing happens, not even a toast.
                                if (infos != null
                                            && infos.getDownloadType() == 0) {
                                    if ("honey_emojis".equals(pkgName)) {
                                        // mHoneyInfo or mClockInfo was set by onClick just before
                                        // this download started, so it is non-null here.
                                        mHoneyInfo.mId = id;
                                        mHoneyInfo.mUri = infos.getDownloadUri();
                                    } else if ("clock_emojis".equals(pkgName)) {
                                        mClockInfo.mId = id;
                                        mClockInfo.mUri = infos.getDownloadUri();
                                    }
                                    // Swaps the button for a progress bar at zero until the
                                    // observer reports progress.
                                    mDownload.setVisibility(GONE);
                                    mDownloadProgress.setVisibility(VISIBLE);
                                    mDownloadProgress.setProgress(0);
                                    // The receiver listens for two completion actions on the
                                    // application's local broadcast manager, not system-wide.
                                    IntentFilter intentFilter = new IntentFilter("cxwx.action.DOWNLOAD_FINISH");
                                    intentFilter.addAction("cxwx.intent.action.DOWNLOAD_COMPLETED");
                                    LocalBroadcastManager.getInstance(SecretApplication.getInstance()).registerReceiver(mReceiver,
                                                intentFilter);
                                    // Watches only this download's URI (notifyForDescendants
                                    // false); the observer matches changes against the stored
                                    // mUri.
                                    getContext().getContentResolver().registerContentObserver(
                                                infos.getDownloadUri(),
                                                false, mObserver);
                                }
                            } else {
                                // The error code picks the toast: 3, 5 and 2 have their own
                                // messages, and any other code shows the generic failure text.
                                if (errno == 3) {
                                    ToastUtil.shortToast(getContext(), R.string.toast_download_no_network);
                                } else if (errno == 5) {
                                    ToastUtil.shortToast(getContext(), R.string.toast_download_no_sdcard);
                                } else if (errno == 2) {
                                    ToastUtil.shortToast(getContext(), R.string.toast_download_sdcard_not_enough);
                                } else {
                                    ToastUtil.shortToast(getContext(), R.string.toast_download_failed);
                                }
                                // Clearing the info makes the next swicthToPanel show the download
                                // button again, and a regular file left at the emoji path is
                                // deleted.
                                File file = null;
                                if ("honey_emojis".equals(name)) {
                                    mHoneyInfo = null;
                                    file = new File(Constants.Path.EMOJI_HONEY);
                                } else if ("clock_emojis".equals(name)) {
                                    mClockInfo = null;
                                    file = new File(Constants.Path.EMOJI_CLOCK);
                                }
                                if (infos != null) {
                                    infos.deleteDownload(getContext());
                                }
                                if (file != null && file.exists() && file.isFile()) {
                                    file.delete();
                                }
                            }
                        }
                    });
    }

    /**
     * Undoes the receiver and observer registrations made when a download starts.
     */
    public void release() {
        LocalBroadcastManager.getInstance(SecretApplication.getInstance()).unregisterReceiver(mReceiver);
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Expects the package name in extra_id and the unpacked path in extra_data, and ignores any
     * intent missing either.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pkgName = intent.getStringExtra("extra_id");
            String path = intent.getStringExtra("extra_data");
            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(pkgName)) {
                return;
            }
            PackageInfos infos = PackageInfos.getPackageInfo(context.getContentResolver(),
                        pkgName);
            // Uses the same download-type filter as the start callback, so only records of type 0
            // are handled.
            if (infos != null
                        && infos.getDownloadType() == 0) {
                Log4Util.d("onReceive. pck name = " + pkgName
                            + ", panel type = " + mPanelType);
                if ("honey_emojis".equals(pkgName)) {
                    // Clearing the info ends the progress display, and the saved path lets
                    // EmotionUtil.initEmoji load this kind.
                    mHoneyInfo = null;
                    PreferenceManager.getInstance(context).putSharedString(
                                "key_emoji_paht_honey", path);
                    EmotionUtil.initEmoji(PANEL_TYPE_HONEY);
                    // Rebuilds the panel only if honey is showing; otherwise the next switch finds
                    // the cache filled and builds grids then.
                    if (mPanelType == PANEL_TYPE_HONEY) {
                        swicthToPanel(PANEL_TYPE_HONEY);
                    }
                } else if ("clock_emojis".equals(pkgName)) {
                    mClockInfo = null;
                    PreferenceManager.getInstance(context).putSharedString(
                                "key_emoji_paht_clock", path);
                    EmotionUtil.initEmoji(PANEL_TYPE_CLOCK);
                    if (mPanelType == PANEL_TYPE_CLOCK) {
                        swicthToPanel(PANEL_TYPE_CLOCK);
                    }
                }
            }
        }
    };

    /**
     * Tracks one running download: its id, last percent (0 to 100) and the content URI the
     * observer compares against.
     */
    class DownloadInfo {
        long mId;
        int mProgress;
        Uri mUri;
    }

    /**
     * Null means no download is running for that kind; swicthToPanel, the observer and the
     * receiver all check this.
     */
    private DownloadInfo mHoneyInfo;
    private DownloadInfo mClockInfo;

    private ContentObserver mObserver = new ContentObserver(getHandler()) {
        // Column order matters: the query reads current_bytes at index 1 and total_bytes at index
        // 2.
        private final String[] DOWNLOAD_PROJECTION =
                new String[] { "_id",
                               "current_bytes",
                               "total_bytes" };
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (uri == null) {
               return;
            }

            // Drops changes that do not belong to the download of the panel now shown; on the
            // classical panel neither check applies.
            if (mPanelType == PANEL_TYPE_HONEY && (mHoneyInfo == null || !uri.equals(mHoneyInfo.mUri))) {
                return;
            }

            if (mPanelType == PANEL_TYPE_CLOCK && (mClockInfo == null || !uri.equals(mClockInfo.mUri))) {
                return;
            }

            Cursor cursor = null;
            try {
                cursor = getContext().getContentResolver().query(uri,
                            DOWNLOAD_PROJECTION, null, null, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    final long total = cursor.getLong(2);
                    final long current = cursor.getLong(1);
                    // total > 0 prevents division by zero when the size is not yet known.
                    if (total > 0 && current >= 0) {
                        // Computed in long before the cast, so large files do not overflow: 3000
                        // of 12000 bytes gives 300000 / 12000 = 25.
                        int progress = (int) (current * 100 / total);
                        mDownloadProgress.setProgress(progress);
                        // Stores the percent in the matching info so reopening that panel starts
                        // the bar from it.
                        if (mHoneyInfo != null && uri.equals(mHoneyInfo.mUri)) {
                            mHoneyInfo.mProgress = progress;
                        } else if (mClockInfo != null && uri.equals(mClockInfo.mUri)) {
                            mClockInfo.mProgress = progress;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closed in finally so the cursor is released whether the read succeeds or throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    };
}
