/*
 * Fills a grid or list with square thumbnails of a subject's images, showing at most the first
 * twelve. Each cell is reused through ViewHolder and sized to imgWidth on both sides. It is
 * labelled from CreateSubject.options by position, unless its image has iindex -1, and it is
 * loaded through the image loader from a URL built from the image's sign.
 */
package com.cyvitro.girlsecret.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.helper.ViewHolder;
import com.cyvitro.girlsecret.model.Image;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.ui.fragment.BaseFragment;
import com.cyvitro.girlsecret.ui.fragment.CreateSubject;
import com.cyvitro.girlsecret.utils.PosterUtil;

public class SubjectImageAdatper extends BaseAdapter {

	private Subject subject;
	private int imgWidth;
	private BaseFragment fragment;
	public SubjectImageAdatper(Subject subject, int imgWidth, BaseFragment fragment) {
		super();
		this.subject = subject;
		this.imgWidth = imgWidth;
		this.fragment = fragment;
	}
	
	/**
	 * Replaces all three values; views that are already bound only pick them up once the adapter
	 * is refreshed and getView runs again.
	 */
	public void setParams(Subject subject, int imgWidth, BaseFragment fragment){
		this.subject = subject;
		this.imgWidth =imgWidth;
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		// at most 12 images are shown
		return subject.images.length <= 12 ? subject.images.length : 12;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(fragment.getContext(),convertView, parent , R.layout.subject_img_layout, position);
		ImageView siv = (ImageView) holder.getView(R.id.iv_img);
		TextView tvCaseNum = (TextView) holder.getView(R.id.tv_case_num);
		
		// Position is always below getCount, so it is at most 11 and indexes within images.
		Image image = subject.images[position];
		if(image.iindex != -1){
			if(position < 12){
				tvCaseNum.setText(new StringBuilder().append(CreateSubject.options[position]).toString());
			}
		}else {
			tvCaseNum.setVisibility(View.GONE);
		}
		
		siv.setScaleType(ImageView.ScaleType.CENTER_CROP);  
		RelativeLayout.LayoutParams layoutParams  =  (RelativeLayout.LayoutParams)  siv.getLayoutParams(); 
        if (layoutParams == null) {
			layoutParams = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
		}else {
			layoutParams.height = imgWidth;
			layoutParams.width = imgWidth;
		}
        siv.setLayoutParams(layoutParams); 
		// Requests a size of imgWidth by imgWidth under the "simple" style; for example, a width
		// of 200 gives "200*200".
		String url = PosterUtil.genImageUrl(subject.images[position].sign, "simple", new StringBuilder().append(imgWidth).append("*").append(imgWidth).toString());
		// The URL is kept as the view's tag, so a recycled cell that already shows the same image
		// is not loaded again.
		if (!url.equals(siv.getTag())) {
			ImageLoader.getInstance().displayImage(url, siv, FillLayoutHelper.thumbnailOptions); 
			siv.setTag(url);
		}
		return holder.getConvertView();
	}


}
