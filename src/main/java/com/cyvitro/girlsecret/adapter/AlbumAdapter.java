/*
 * Shows a list of albums as recycler rows, each with a thumbnail that ImageLoader fetches from a
 * URL built out of the album's image sign. The last row also shows a "more" label. On each bind,
 * the row's root view is tagged with its position. The adapter is itself the click listener for
 * every row: it reads that tag back and passes the view and position to the listener set through
 * setOnItemClickListener. A null album list gives zero rows.
 */
package com.cyvitro.girlsecret.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Album;
import com.cyvitro.girlsecret.ui.inf.OnRecyclerViewItemClickListener;
import com.cyvitro.girlsecret.utils.PosterUtil;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder>
        implements View.OnClickListener{
    private List<Album> mAlbums;

    private LayoutInflater mInflater;

    private OnRecyclerViewItemClickListener mOnItemClickListener;

    public AlbumAdapter(Context context, List<Album> albums) {
        mInflater = LayoutInflater.from(context);
        mAlbums = albums;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so the RecyclerView never calls onBindViewHolder, which
        // assumes the list is non-null.
        return mAlbums == null ? 0 : mAlbums.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_album_homepage, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.rootView = view;
        holder.mIVAlbum = (ImageView) view.findViewById(R.id.iv_item_album);
        holder.mTVMore = (TextView) view.findViewById(R.id.tv_more_album);
        // One shared listener serves every row; the row is identified only by the position tag
        // written in onBindViewHolder.
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The tag must be rewritten on every bind because holders are recycled across positions,
        // and onClick casts it straight to int.
        holder.rootView.setTag(position);
        ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(mAlbums.get(position).getImageSign()),
                holder.mIVAlbum, FillLayoutHelper.thumbnailOptions);
        // With 5 albums only position 4 shows the label; the else branch hides it on a recycled
        // holder that was once the last row.
        if (position == mAlbums.size() - 1) {
            holder.mTVMore.setVisibility(View.VISIBLE);
        } else {
            holder.mTVMore.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is registered are ignored.
        if(mOnItemClickListener != null){
            mOnItemClickListener.onItemClick(v, (int)v.getTag());
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        View rootView;
        ImageView mIVAlbum;
        TextView mTVMore;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener itemClickListener) {
        mOnItemClickListener = itemClickListener;
    }
}
