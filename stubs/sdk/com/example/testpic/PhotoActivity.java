// Stand-in for the photo picker module's PhotoActivity: pages through the picked images
// (Bimp.bmp), starting at extra "ID", and lets one be removed from Bimp. When started with extra
// "isNum" (whether the images are numbered), it also offers to switch the numbering: it finishes
// with RESULT_OK and "isCancel" = isNum. After a removal it finishes with RESULT_OK and
// "isCancel" = !isNum, so the caller refreshes its grid and keeps its numbering.
package com.example.testpic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PhotoActivity extends Activity {

	private ViewPager mPager;
	private TextView mTvIndex;
	private boolean mHasNum;
	private boolean mIsNum;
	private boolean mChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Bimp.bmp.isEmpty()) {
			finish();
			return;
		}
		mHasNum = getIntent().hasExtra("isNum");
		mIsNum = getIntent().getBooleanExtra("isNum", false);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		mPager = new ViewPager(this);
		mPager.setAdapter(mAdapter);
		root.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		mTvIndex = new TextView(this);
		mTvIndex.setTextColor(Color.WHITE);
		mTvIndex.setGravity(Gravity.CENTER);
		bar.addView(mTvIndex, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if (mHasNum) {
			Button btnNum = new Button(this);
			btnNum.setText(mIsNum ? "取消编号" : "加上编号");
			btnNum.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					data.putExtra("isCancel", mIsNum);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			bar.addView(btnNum);
		}
		Button btnDelete = new Button(this);
		btnDelete.setText("删除");
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
		bar.addView(btnDelete);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		int start = getIntent().getIntExtra("ID", 0);
		if (start < 0 || start >= Bimp.bmp.size()) {
			start = 0;
		}
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateIndex();
			}
		});
		mPager.setCurrentItem(start);
		updateIndex();
	}

	@Override
	public void onBackPressed() {
		close();
	}

	private void close() {
		if (mChanged) {
			Intent data = new Intent();
			data.putExtra("isCancel", !mIsNum);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	private void updateIndex() {
		mTvIndex.setText((mPager.getCurrentItem() + 1) + "/" + Bimp.bmp.size());
	}

	private void confirmDelete() {
		new AlertDialog.Builder(this)
				.setMessage("是否删除这张图片")
				.setNegativeButton("否", null)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete(mPager.getCurrentItem());
					}
				})
				.show();
	}

	/** Removes the image at index from Bimp: its bitmap, its path and its place in the count. */
	private void delete(int index) {
		if (index < 0 || index >= Bimp.bmp.size()) {
			return;
		}
		Bimp.bmp.remove(index);
		if (index < Bimp.drr.size()) {
			Bimp.drr.remove(index);
		}
		if (Bimp.max > 0) {
			Bimp.max -= 1;
		}
		mChanged = true;
		if (Bimp.bmp.isEmpty()) {
			close();
			return;
		}
		mAdapter.notifyDataSetChanged();
		updateIndex();
	}

	private final PagerAdapter mAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return Bimp.bmp.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are rebuilt after a removal, since positions shift.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(PhotoActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageBitmap(Bimp.bmp.get(position));
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
			container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};
}
