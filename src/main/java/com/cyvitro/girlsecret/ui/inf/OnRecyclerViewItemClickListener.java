/*
 * Callback that reports a click on a list item, with the item's view and position.
 */
package com.cyvitro.girlsecret.ui.inf;

import android.view.View;

public interface OnRecyclerViewItemClickListener {
    void onItemClick(View v, int position);/*第**项item被点击*/
}
