/*
 * Binds IconizedListItem rows from a data provider that is set after construction, so the list is
 * empty until setDataProvider. One shared switch decides whether any icons show.
 */
package com.lanvino.common.uiframework.lists.iconized;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;

/**
 * A list of titles, each with its icon when icons are shown.
 */
public class IconizedListAdapter extends AbstractRecyclerAdapter<IconizedListItem, IconizedListAdapter.ViewHolder> {

	/**
	 * False by default, so rows show titles only until setShowIcons(true).
	 */
	private boolean mShowIcons;

	public IconizedListAdapter(RecyclerView recycler) {
		super(recycler, R.layout.list_item_iconized);
	}

	public void setShowIcons(boolean showIcons) {
		mShowIcons = showIcons;
		// Rebinds every row so that the new setting applies to rows already on screen.
		notifyDataChanged();
	}

	@Override
	protected ViewHolder provideNewViewHolder(View view, int type) {
		return new ViewHolder(view);
	}

	@Override
	protected void onNewViewHolderReady(ViewHolder holder, int type) {
	}

	@Override
	protected void onUpdateNeeded(ViewHolder holder, int position) {
		IconizedListItem item = mDataProvider.getItemAt(position);
		holder.title.setText(item.name);
		// An item whose icon id is 0 never shows an icon, even with icons on. Hiding with GONE
		// lets the title take the space, and both branches set visibility because holders are
		// reused.
		if (mShowIcons && item.iconId != 0) {
			holder.icon.setImageResource(item.iconId);
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			holder.icon.setVisibility(View.GONE);
		}
	}

	static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
		final ImageView icon;
		final TextView title;

		ViewHolder(View view) {
			super(view);
			icon = view.findViewById(R.id.list_item_icon);
			title = view.findViewById(R.id.list_item_title);
		}
	}
}
