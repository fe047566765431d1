/*
 * Shows a splash image whose URL, click URL and duration come from preferences, then opens
 * MainActivity. init queues an OVER_TIME message for 3000 ms later and starts the image load; the
 * load listener only sets mLoadComplete. When OVER_TIME arrives, the handler posts ENTERT_MAIN
 * either at once or after mDuration - 1000 ms, depending on that flag. ENTERT_MAIN calls
 * enterMain, and onDestroy drops any pending messages.
 */
package com.cyvitro.girlsecret.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.Pref;

public class ImageSplashActivity extends StatisticsBaseActivity {
    public String mUrl;
    public String mImgUrl;
    public int mDuration;
    private ImageView mIvImg;
    /**
     * Handler message codes are carried in arg1, not in what.
     */
    private final char OVER_TIME = 1;
    private final char ENTERT_MAIN = 3;
    /**
     * Written by the load listener and read only when OVER_TIME is handled, so a load that
     * finishes later does not extend the splash.
     */
    public boolean mLoadComplete;
    /**
     * White placeholder while loading or with an empty URI, disk cache, RGB_565 bitmaps and a 3000
     * ms fade-in.
     */
    private DisplayImageOptions imgOption = new DisplayImageOptions.Builder()

    .showImageForEmptyUri(R.color.white).showImageOnLoading(R.color.white).resetViewBeforeLoading(
                    true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(
                    Bitmap.Config.RGB_565).considerExifParams(true).displayer(
                    new FadeInBitmapDisplayer(3000)).build();
    private ImageLoadingListener mImgLodingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String arg0, View arg1) {

        }

        @Override
        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

        }

        @Override
        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
            mLoadComplete = true;
        }

        @Override
        public void onLoadingCancelled(String arg0, View arg1) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_splash);
        mIvImg = (ImageView) findViewById(R.id.iv_img);
        mImgUrl = Pref.get().getString("IMAGE_SPLASH_IMG", "");
        mUrl = Pref.get().getString("IMAGE_SPLASH_URL", "");
        // Defaults to 3000 ms when no duration is stored.
        mDuration = Pref.get().getInt("IMAGE_SPLASH_DURATION",3000);
        init();
    }

    private void init() {
        Message msg = Message.obtain();
        msg.arg1 = OVER_TIME;
        // This fixed 3000 ms timer runs even if the image never loads, so the splash always ends.
        mHandle.sendMessageDelayed(msg, 3000);
        ImageLoader.getInstance().displayImage(mImgUrl, mIvImg, imgOption, mImgLodingListener);


    }

    private Handler mHandle = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Dispatches on arg1 after the default dispatch.
            switch (msg.arg1) {
                case OVER_TIME:
                    Message _msg = new Message();
                    _msg.arg1 = ENTERT_MAIN;
                    // Loaded image: total time is 3000 + (mDuration - 1000) ms, so the default
                    // 3000 gives 5000 ms. A duration of 1000 or less gives no extra delay.
                    if(mLoadComplete) {
                        mHandle.sendMessageDelayed(_msg, mDuration - 1000);
                    }else{
                        mHandle.sendMessage(_msg);
                    }
                    break;
                case ENTERT_MAIN:
                    enterMain();
                    break;
            }

        }
    };

    public void enterMain(){
        // Sets both splash flags in the extras and forwards any launch URI, in the same way as the
        // guide's startMainActivity.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromImageSplashActivity", true);
        bundle.putBoolean("fromSplashActivity", true);
        intent.putExtras(bundle);
        Uri data = getIntent().getData();
        if (data != null) {
            intent.setData(data);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandle != null) {
            // Removes pending OVER_TIME and ENTERT_MAIN messages so enterMain cannot run after the
            // activity is destroyed.
            mHandle.removeCallbacksAndMessages(null);
        }
        // Clears the show flag on every destroy, whether or not the image loaded.
        Pref.get().put("IS_SHOW_IMG_SPLASH",false);
    }
}
