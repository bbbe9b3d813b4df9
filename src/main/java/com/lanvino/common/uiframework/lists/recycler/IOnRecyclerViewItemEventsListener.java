package com.lanvino.common.uiframework.lists.recycler;

/**
 * Hears both clicks and long clicks on recycler rows.
 */
public interface IOnRecyclerViewItemEventsListener extends OnRecyclerItemClickListener, OnRecyclerItemLongClickListener {
}
