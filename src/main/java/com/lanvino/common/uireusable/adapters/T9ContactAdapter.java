package com.lanvino.common.uireusable.adapters;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.t9.T9ListItem;

/**
 * The dialer's quick-search matches: the contact's name over the matched number. The rows take
 * the dialer's number-box colour; in multi-window mode they drop the photo to fit the short list.
 */
public class T9ContactAdapter extends AbstractContactAdapter<T9ListItem> {

	@ColorInt
	private int mBackgroundColor = Color.WHITE;
	private boolean mMultiWindowMode;

	public T9ContactAdapter(RecyclerView recyclerView) {
		super(recyclerView, null);
	}

	public void setViewHolderBackgroundColor(@ColorInt int color) {
		mBackgroundColor = color;
		notifyDataChanged();
	}

	public void setMultiWindowMode(boolean multiWindowMode) {
		mMultiWindowMode = multiWindowMode;
		notifyDataChanged();
	}

	@Override
	protected void onUpdateNeeded(ContactViewHolder holder, int position) {
		T9ListItem item = getDataProvider().getItemAt(position);
		int textColor = Coloring.getContrastColor(mBackgroundColor);
		holder.getContent().setBackgroundColor(mBackgroundColor);
		holder.itemName1.setText(item.getName());
		holder.itemName1.setTextColor(textColor);
		holder.itemName2.setText("");
		holder.itemAdditionalNote.setVisibility(View.VISIBLE);
		holder.itemAdditionalNote.setText(item.getNumber());
		holder.itemAdditionalNote.setTextColor(textColor);
		holder.itemPhoto.setVisibility(mMultiWindowMode ? View.GONE : View.VISIBLE);
	}
}
