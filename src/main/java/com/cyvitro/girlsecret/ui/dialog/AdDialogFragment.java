/*
 * Shows a promotional image in a borderless dialog fragment built from a PopupAd through
 * newInstance; onCreate reads the arguments back. View setup wires an optional close button and
 * loads the image. When a link URL exists, tapping the image dismisses the dialog and opens
 * BaseWebView with that URL and title. With a positive duration and closing allowed, a delayed
 * handler message dismisses the dialog after that many milliseconds, and onDismiss clears any
 * message still pending.
 */
package com.cyvitro.girlsecret.ui.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.PopupAd;
import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.ui.fragment.BaseWebView;
import com.cyvitro.girlsecret.utils.LogCat;

/**
 * 活动推广界面
 */
public class AdDialogFragment extends DialogFragment {
	
	public static final String AD_TITLE = "title";
	public static final String AD_IMG_URL = "image";
	public static final String AD_URL = "url";
	public static final String AD_DURATION = "duration";
	public static final String AD_CAN_CLOSE = "canClose";
	public static final String AD_INTERVAL = "interval";
	
	private ImageView mIvAd;
	
	private String mTitle;
	private String mUrl;
	private String mImgUrl;  
	private long mDuration;
	private boolean mCanClose;
	
	/**
	 * Message code for the timeout; onViewCreated posts this same value and the handler matches
	 * it.
	 */
	private static int mMsgTimeOut = 0;
	
	/**
	 * Bound to the looper of the thread that constructs the fragment. It dismisses only while the
	 * dialog is showing and the fragment is resumed, so a late message does not act on a dialog
	 * that has already gone.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message message) {
			// dismiss dialog on time over
			if (message.what == mMsgTimeOut && getDialog() != null && getDialog().isShowing() && isResumed()) {
                try {
                	dismiss();
                } catch (IllegalArgumentException e) {
                	LogCat.e("Error dismissing");
                }
            }
			return true;
		}
	});

    /**
     * Packs every PopupAd field into the argument bundle, so the values come back through
     * getArguments, including when the framework recreates the fragment.
     */
    public static AdDialogFragment newInstance(PopupAd popupAd) {
    	AdDialogFragment frag = new AdDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(AD_IMG_URL, popupAd.getImage());
        bundle.putString(AD_URL, popupAd.getUrl());
        bundle.putString(AD_TITLE, popupAd.getTitle());
        bundle.putLong(AD_DURATION, popupAd.getDuration());
        bundle.putBoolean(AD_CAN_CLOSE, popupAd.isCanClose());
        bundle.putLong(AD_INTERVAL, popupAd.getInterval());
        frag.setArguments(bundle);
        
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no arguments or an empty image URL, no other fields are read; an empty image URL
        // also dismisses the dialog.
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
        	mImgUrl = bundle.getString(AD_IMG_URL);
        	//no image url, no showing
			if (TextUtils.isEmpty(mImgUrl)) {
				dismissAllowingStateLoss();
				return;
			}
			
			mUrl = bundle.getString(AD_URL);
			mTitle = bundle.getString(AD_TITLE);
			mDuration = bundle.getLong(AD_DURATION, 0);
			// A missing flag defaults to closable, and a missing duration defaults to 0, which
			// turns the timeout off.
			mCanClose = bundle.getBoolean(AD_CAN_CLOSE, true);
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// no need to update
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Keeps this fragment instance across configuration changes, so its fields and its handler
    	// survive a rotation.
    	setRetainInstance(true);
    	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x0));  
		// The no-title feature is requested before the content view is inflated and attached to
		// the dialog.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);  
		return inflater.inflate(R.layout.image_ad_dialog, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	mIvAd = (ImageView)view.findViewById(R.id.iv_image_ad);
    	
    	ImageView ivDismiss = (ImageView)view.findViewById(R.id.iv_close);
    	if (ivDismiss != null) {
			// When closing is not allowed, the button stays in the layout but is invisible and has
			// no listener.
			if (mCanClose) {
				ivDismiss.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if (getDialog() != null && getDialog().isShowing() && isResumed()) {
	                        try {
	                        	dismiss();
	                        } catch (IllegalArgumentException e) {
	                        	LogCat.e("Error dismissing");
	                        }
						}
					}
				});
			}else {
				ivDismiss.setVisibility(View.INVISIBLE);
			}
		}
    	
    	if (mIvAd != null) {
    		if (!TextUtils.isEmpty(mImgUrl)) {
    			ImageLoader.getInstance().displayImage(mImgUrl, mIvAd);
    			if (!TextUtils.isEmpty(mUrl)) {
    				mIvAd.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Dismisses first and then opens the web page; the cast requires the
							// host activity to be a BaseActivity.
							if (getDialog() != null && getDialog().isShowing() && isResumed()) {
		                        try {
		                        	dismiss();
		                        } catch (IllegalArgumentException e) {
		                        	LogCat.e("Error dismissing");
		                        }
							}
							
							Bundle bundle = new Bundle();
							bundle.putString("url", mUrl);
							if (!TextUtils.isEmpty(mTitle)) {
								bundle.putString("title", mTitle);
							}
							((BaseActivity)getActivity()).startFragment(BaseWebView.class, bundle);
						}
					});
    			}
    		}
    	}
    	
		// Example: a duration of 5000 with canClose true dismisses the dialog after five seconds,
		// while an ad that cannot be closed never times out.
		if (mDuration > 0 && mCanClose) {
			mHandler.sendEmptyMessageDelayed(mMsgTimeOut, mDuration);
		}
    }
    
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	if (mHandler != null) {
			// Passing null removes every pending message, so a timeout posted earlier cannot fire
			// after the dialog is gone.
			mHandler.removeCallbacksAndMessages(null);
		}
    	super.onDismiss(dialog);
    }

}
