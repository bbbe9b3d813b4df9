/*
 * Lists the caller's ArrayListItem rows in a recycler, inflating one row layout and binding each
 * item's two texts. The list is wrapped rather than copied, so later changes by the caller show
 * after notifyDataChanged.
 */
package com.lanvino.common.uiframework.lists.array;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.util.List;

/**
 * Shows a fixed list of two-line rows; an empty secondary text hides its line.
 */
public class ArrayListAdapter extends AbstractRecyclerAdapter<ArrayListItem, ArrayListAdapter.ViewHolder> {

	public ArrayListAdapter(@NonNull RecyclerView recycler, @NonNull final List<ArrayListItem> items) {
		super(recycler, new ISimpleDataProvider<ArrayListItem>() {
			@Override
			public int getItemsCount() {
				return items.size();
			}

			@Override
			public ArrayListItem getItemAt(int position) {
				return items.get(position);
			}

			@Override
			public void clean() {
				// Empties the caller's own list, not a copy of it.
				items.clear();
			}
		}, R.layout.list_item_array);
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
		ArrayListItem item = mDataProvider.getItemAt(position);
		holder.primary.setText(item.getPrimaryText());
		holder.secondary.setText(item.getSecondaryText());
		// Visibility is set on every bind because holders are reused. Without that, a row that hid
		// its subtitle would keep it hidden for a later item that has one. An item ("Work", "")
		// shows only its title.
		holder.secondary.setVisibility(TextUtils.isEmpty(item.getSecondaryText()) ? View.GONE : View.VISIBLE);
	}

	static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
		final TextView primary;
		final TextView secondary;

		ViewHolder(View view) {
			super(view);
			// Both views are looked up once per holder, in the list_item_array layout.
			primary = view.findViewById(R.id.list_item_title);
			secondary = view.findViewById(R.id.list_item_subtitle);
		}
	}
}
