/*
 * Shows recent visitors in recycler rows. Each row has a circular portrait loaded by ImageLoader,
 * the visitor's user name and a relative time text built from the visit's time. The last row also
 * shows a "more" label. On each bind, the row's root view is tagged with its position. The adapter
 * listens for clicks on every row, reads that tag back and forwards the view and position to the
 * listener set through setOnItemClickListener. Unlike the album adapter, it requires a non-null
 * visit list from the constructor onward.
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
import com.cyvitro.girlsecret.model.Visit;
import com.cyvitro.girlsecret.ui.inf.OnRecyclerViewItemClickListener;
import com.cyvitro.girlsecret.utils.PosterUtil;

import java.util.List;

public class VisitAdapter extends RecyclerView.Adapter<VisitAdapter.ViewHolder>
        implements View.OnClickListener{
    private OnRecyclerViewItemClickListener mOnItemClickListener;
    private List<Visit> mVisitsList;
    private LayoutInflater mInflater;

    public VisitAdapter(Context context, List<Visit> visits) {
        mInflater = LayoutInflater.from(context);
        mVisitsList = visits;
    }

    @Override
    public int getItemCount() {
        // There is no null guard here, so a null list passed to the constructor fails as soon as
        // the count is asked for.
        return mVisitsList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_visit_homepage, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.rootView = view;
        holder.mIVUserPortrait = (ImageView) view.findViewById(R.id.iv_item_visit);
        holder.mTVUserName = (TextView) view.findViewById(R.id.tv_name_item_visit);
        holder.mTVLastDate = (TextView) view.findViewById(R.id.tv_date_item_visit);
        holder.mTVMore = (TextView) view.findViewById(R.id.tv_more_visit);
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The tag must be rewritten on every bind because holders are recycled; onClick casts it
        // to int.
        holder.rootView.setTag(position);
        holder.mTVMore.setVisibility(View.INVISIBLE);
        Visit visit = mVisitsList.get(position);
        // The portrait URL is built from the visit's portrait sign with the size string passed as
        // given.
        ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl(visit.getPortraitSign(), "200*200"),
                holder.mIVUserPortrait, FillLayoutHelper.thumbnailOptions);
        holder.mTVUserName.setText(visit.getUserName());
        // The stored time must be a decimal string that fits in an int, otherwise Integer.parseInt
        // throws NumberFormatException and the bind fails.
        holder.mTVLastDate.setText(PosterUtil.verboseIntaractTime(Integer.parseInt(visit.getTime())));
        // With 10 visits only position 9 shows the label; the else branch hides it again on
        // recycled holders.
        if (position == mVisitsList.size() - 1) {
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
        ImageView mIVUserPortrait;
        TextView mTVUserName;
        TextView mTVLastDate;
        TextView mTVMore;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener itemClickListener){
        mOnItemClickListener = itemClickListener;
    }
}
