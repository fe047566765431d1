package com.cyvitro.girlsecret.helper;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter row holder: inflates the row layout once, keeps itself as the row's tag and caches
 * the child views looked up by id.
 */
public class ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        // Inflating against parent without attaching keeps the root's layout params; the list adds
        // the row itself.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is how get() finds this holder again when the row is recycled.
        mConvertView.setTag(this);
    }

    /**
     * The holder of convertView, or a new row of layoutId when convertView is null.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent,
                                 int layoutId, int position) {
        // A recycled row whose tag is not a ViewHolder is not reused; a fresh row is inflated
        // instead.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            return new ViewHolder(context, parent, layoutId);
        }
        return (ViewHolder) convertView.getTag();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            // Searched once per id per row; later calls come from the cache.
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // Unchecked: a wrong T shows up as a ClassCastException in the caller.
        return (T) view;
    }

    public View getConvertView() {
        return mConvertView;
    }
}
