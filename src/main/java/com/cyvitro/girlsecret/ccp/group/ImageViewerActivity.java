/*
 * Shows image file paths full screen in a swipeable pager. launch puts the paths and a start
 * position into the intent. onCreate copies them, builds the pager and jumps to that position, or
 * to the last image if none was given. Each page is a CustomGifView loaded from its path, or a
 * placeholder when the file is gone, and tapping any page closes the activity. onDestroy empties
 * the list, after which the adapter reports zero pages.
 */
package com.cyvitro.girlsecret.ccp.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ccp.group.baseui.CustomGifView;
import com.cyvitro.girlsecret.ui.activity.CCPBaseActivity;

import java.io.File;
import java.util.ArrayList;

public class ImageViewerActivity extends CCPBaseActivity {
    public static void launch(Context context, ArrayList<String> msgs, int currPosition) {
	    // A null or empty list opens nothing, so the activity never starts from here without
	    // pages. currPosition is passed on without a range check.
	    if (msgs != null && !msgs.isEmpty()) {
        	Intent intent = new Intent(context, ImageViewerActivity.class);
        	intent.putExtra("ccp_curr_position", currPosition);
        	intent.putStringArrayListExtra("extra_data", msgs);
            context.startActivity(intent);
	    }
    }
    
    private ArrayList<String> mMsgs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
    		return;
    	}
    	
    	ArrayList<String> list = getIntent().getStringArrayListExtra("extra_data");
        // Finishing here guarantees mMsgs is non-empty for the rest of the activity.
        if (list == null || list.isEmpty()) {
            finish();
            return;
        }

        // The adapter reads only this list, which onDestroy later clears.
        mMsgs = new ArrayList<String>();
        mMsgs.addAll(list);
        
        setContentView(R.layout.ccp_layout_image_viewer);

        mImagePager = (ViewPager) findViewById(R.id.ccp_chat_image_view_pager);
        mImagePager.setAdapter(new ImageViewerAdapter());
        // Defaults to the last image. launch always sets the position extra, so the default
        // applies only to intents built some other way.
        int pos = mMsgs.size() - 1;
        if (getIntent().hasExtra("ccp_curr_position")) {
            pos = getIntent().getIntExtra("ccp_curr_position", pos);
        }
        mImagePager.setCurrentItem(pos, true);
    } 
    private ViewPager mImagePager;

    @Override
    protected void onDestroy() {
        // With the list nulled, getCount falls back to 0, so the adapter never indexes a cleared
        // list.
        if (mMsgs != null) {
            mMsgs.clear();
            mMsgs = null;
        }
        super.onDestroy();
    }

    class ImageViewerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mMsgs == null ? 0 : mMsgs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
            // reusing cached ones.
            return POSITION_NONE;
        }

        private String getItem(int position) {
            String ret = null;
            // Out-of-range positions yield null instead of throwing.
            if (position >= 0 && position < getCount()) {
                ret = mMsgs.get(position);
            }
            return ret;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String path = getItem(position);
            CustomGifView view = new CustomGifView(ImageViewerActivity.this);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            File file = new File(path);
            // A blank path, a missing file or a directory all get the placeholder. release is
            // called before the placeholder is set on the view.
            if (TextUtils.isEmpty(path) || !file.exists() || !file.isFile()) {
                // 表示图片被移除了
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.release();
                view.setImageResource(R.drawable.ccp_chat_default_img_orig);
            } else {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImagePath(path, 0, false);
            }
            // The view must be added to the container and returned, because destroyItem later
            // removes it by this same object.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only objects made by instantiateItem are views here, and each one is removed from
            // the container when its page leaves the pager's range.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
        
    }
}
