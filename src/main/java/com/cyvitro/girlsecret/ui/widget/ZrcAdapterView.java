package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the Zrc pull-to-refresh views, which show the items of an adapter of type T.
 */
public abstract class ZrcAdapterView<T extends Adapter> extends ViewGroup {

    /**
     * Same parameters as AdapterView's click listener, but with the Zrc view as the parent.
     */
    public interface OnItemClickListener {
        void onItemClick(ZrcAdapterView<?> parent, View view, int position, long id);
    }

    public ZrcAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
