// Stand-in for the photo picker module's TestPicActivity: lists the device's images (MediaStore),
// lets the user tick some and confirm, and appends the picked paths to Bimp.drr, then finishes
// with RESULT_OK. Started plainly (12 images at most in Bimp.drr, several per pick) or through
// launch(context, multiple, max).
package com.example.testpic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TestPicActivity extends Activity {

	public static final String EXTRA_MULTIPLE = "multiple";
	public static final String EXTRA_MAX = "max";

	/** The publish screens take at most 12 images. */
	public static final int DEFAULT_MAX = 12;

	private static final int COLUMNS = 3;

	private final List<String> mPaths = new ArrayList<String>();
	private final Set<String> mSelected = new LinkedHashSet<String>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
	private final LruCache<String, Bitmap> mThumbs = new LruCache<String, Bitmap>(60);

	private boolean mMultiple;
	private int mMax;
	private int mRemaining;
	private int mCellSize;
	private Button mBtnDone;
	private ImageAdapter mAdapter;

	/**
	 * Opens the picker. multiple: whether several images can be ticked (otherwise a tap picks one
	 * and closes); max: how many paths Bimp.drr may hold in all.
	 */
	public static void launch(Context context, boolean multiple, int max) {
		Intent intent = new Intent(context, TestPicActivity.class);
		intent.putExtra(EXTRA_MULTIPLE, multiple);
		intent.putExtra(EXTRA_MAX, max);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMultiple = getIntent().getBooleanExtra(EXTRA_MULTIPLE, true);
		mMax = getIntent().getIntExtra(EXTRA_MAX, DEFAULT_MAX);
		mRemaining = Math.max(0, mMax - Bimp.drr.size());
		mCellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
		queryImages();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		GridView grid = new GridView(this);
		grid.setNumColumns(COLUMNS);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mAdapter = new ImageAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(mPaths.get(position));
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		int pad = dp(8);
		bar.setPadding(pad, pad, pad, pad);
		Button cancel = new Button(this);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		bar.addView(cancel);
		mBtnDone = new Button(this);
		mBtnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		bar.addView(mBtnDone);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if (!mMultiple) {
			mBtnDone.setVisibility(View.GONE);
		}
		updateDone();

		setContentView(root);
		if (mPaths.isEmpty()) {
			Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		mDecoder.shutdownNow();
		super.onDestroy();
	}

	/** The paths of the device's images, newest first. */
	private void queryImages() {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media.DATA}, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					if (path != null) {
						mPaths.add(path);
					}
				}
			}
		} catch (SecurityException e) {
			// Without the storage permission there is nothing to list.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void toggle(String path) {
		if (mSelected.remove(path)) {
			mAdapter.notifyDataSetChanged();
			updateDone();
			return;
		}
		if (mSelected.size() >= mRemaining) {
			Toast.makeText(this, "亲爱的，只可以上传" + mMax + "张哦",
					Toast.LENGTH_SHORT).show();
			return;
		}
		mSelected.add(path);
		if (!mMultiple) {
			confirm();
			return;
		}
		mAdapter.notifyDataSetChanged();
		updateDone();
	}

	private void updateDone() {
		mBtnDone.setText("完成(" + mSelected.size() + "/" + mRemaining + ")");
		mBtnDone.setEnabled(!mSelected.isEmpty());
	}

	/** Appends the ticked paths to Bimp.drr in the order they were ticked, skipping ones already there. */
	private void confirm() {
		for (String path : mSelected) {
			if (!Bimp.drr.contains(path)) {
				Bimp.drr.add(path);
			}
		}
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/** Decodes a thumbnail off the main thread and shows it if the view still shows that path. */
	private void loadThumb(final ImageView view, final String path) {
		Bitmap cached = mThumbs.get(path);
		view.setTag(path);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageDrawable(null);
		mDecoder.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bm = null;
				try {
					bm = Bimp.decodeSampled(path, Math.max(1, mCellSize));
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Bitmap thumb = bm;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (thumb != null) {
							mThumbs.put(path, thumb);
						}
						if (path.equals(view.getTag())) {
							view.setImageBitmap(thumb);
						}
					}
				});
			}
		});
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return mPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell = (FrameLayout) convertView;
			ImageView image;
			TextView mark;
			if (cell == null) {
				cell = new FrameLayout(TestPicActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mCellSize));
				image = new ImageView(TestPicActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				mark = new TextView(TestPicActivity.this);
				mark.setText("✓");
				mark.setTextColor(Color.WHITE);
				mark.setGravity(Gravity.CENTER);
				mark.setBackgroundColor(0xFFFF6699);
				int size = dp(24);
				cell.addView(mark, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
			} else {
				image = (ImageView) cell.getChildAt(0);
				mark = (TextView) cell.getChildAt(1);
			}
			String path = mPaths.get(position);
			loadThumb(image, path);
			boolean selected = mSelected.contains(path);
			mark.setVisibility(selected ? View.VISIBLE : View.GONE);
			if (selected) {
				image.setColorFilter(0x66000000);
			} else {
				image.clearColorFilter();
			}
			return cell;
		}
	}
}
