package com.cyvitro.girlsecret.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.testpic.Bimp;
import com.example.testpic.FileUtils;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ui.fragment.CreateSecret;
import com.cyvitro.girlsecret.ui.widget.SelectableRoundedImageView;

import java.io.IOException;

/**
 * Grid of the images picked for a new secret or diary. Bimp.drr holds the picked paths and
 * Bimp.bmp the scaled bitmaps shown here; Bimp.max counts the paths already scaled. Each scaled
 * image is also saved with FileUtils.saveBitmap under its base name, which is the file the
 * publish step uploads (FileUtils.SDPATH + name + ".JPEG").
 */
public class ImgGVAdapterForCreatSubject extends BaseAdapter {
    private LayoutInflater mInflater;
    private boolean mHasNumber;
    /**
     * True while a worker thread is scaling an image; it keeps update() from starting a second,
     * parallel chain.
     */
    private boolean mLoading;
    /**
     * Results are posted to the main looper, so Bimp lists change only on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ImgGVAdapterForCreatSubject(Context context, boolean hasNumber) {
        mInflater = LayoutInflater.from(context);
        mHasNumber = hasNumber;
    }

    /**
     * Scales the paths added to Bimp.drr since the last call, one by one on a worker thread, and
     * refreshes the grid after each.
     */
    public void update() {
        notifyDataSetChanged();
        if (!mLoading) {
            loadNext();
        }
    }

    /**
     * Scales one image at a time and stops once Bimp.max has caught up with Bimp.drr.size().
     */
    private void loadNext() {
        if (Bimp.max >= Bimp.drr.size()) {
            mLoading = false;
            return;
        }
        mLoading = true;
        // index and path are captured so the result can be matched against the lists when it comes
        // back.
        final int index = Bimp.max;
        final String path = Bimp.drr.get(index);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = Bimp.revitionImageSize(path);
                    if (bitmap != null) {
                        // The base name lies between the last "/" and the last "."; e.g.
                        // "/sdcard/DCIM/a.b.jpg" gives "a.b".
                        String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                        FileUtils.saveBitmap(bitmap, name);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed scale or an IOException leaves result null, which removes the path
                // below.
                final Bitmap result = bitmap;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The lists may have been cleared while the image was being scaled.
                        if (Bimp.max == index && index < Bimp.drr.size() && path.equals(Bimp.drr.get(index))) {
                            if (result != null) {
                                Bimp.bmp.add(result);
                                Bimp.max += 1;
                            } else {
                                // An unreadable image is dropped so drr and bmp stay parallel.
                                Bimp.drr.remove(index);
                            }
                        }
                        notifyDataSetChanged();
                        // The chain continues after every result, even a discarded one. After a
                        // removal, Bimp.max is unchanged, so the path that moved into index is
                        // scaled next.
                        loadNext();
                    }
                });
            }
        }).start();
    }

    @Override
    public int getCount() {
        // The count follows Bimp.bmp, so only images already scaled are shown.
        return Bimp.bmp.size();
    }

    @Override
    public Object getItem(int position) {
        return Bimp.bmp.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.image_add, parent, false);
            holder = new ViewHolder();
            holder.image = (SelectableRoundedImageView) convertView.findViewById(R.id.iv_img);
            holder.tvNum = (TextView) convertView.findViewById(R.id.iv_close);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.image.setImageBitmap(Bimp.bmp.get(position));
        holder.image.setCornerRadiusesDP(5, 5, 5, 5);
        // The label is the vote option letter of this image: A for the first, B for the second...
        holder.tvNum.setText(String.valueOf(CreateSecret.markNums[position % CreateSecret.markNums.length]));
        // INVISIBLE keeps the label's space, so every cell keeps the same layout with or without
        // numbers.
        holder.tvNum.setVisibility(mHasNumber ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private static class ViewHolder {
        SelectableRoundedImageView image;
        TextView tvNum;
    }
}
