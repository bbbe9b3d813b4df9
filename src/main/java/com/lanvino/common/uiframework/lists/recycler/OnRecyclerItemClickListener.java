package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

/**
 * Hears a click on a recycler row.
 */
public interface OnRecyclerItemClickListener {
    void onItemClick(View item, int position);
}
