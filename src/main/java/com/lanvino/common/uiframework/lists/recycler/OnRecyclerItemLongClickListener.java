package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

/**
 * Hears a long click on a recycler row; the long click never also counts as a click.
 */
public interface OnRecyclerItemLongClickListener {
    void onItemLongClick(View item, int position);
}
