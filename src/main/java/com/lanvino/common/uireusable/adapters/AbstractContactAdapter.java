package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

import io.reactivex.disposables.Disposable;

/**
 * A selectable list of people, one row each (R.layout.list_item_person): avatar, two name lines,
 * a note line, a presence icon and a community icon. Subclasses bind the rows.
 */
public abstract class AbstractContactAdapter<T extends IPersonListItem>
		extends AbstractMultiSelectRecyclerAdapter<T, AbstractContactAdapter.ContactViewHolder> {

	public static class ContactViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
		public final ImageView itemPhoto;
		public final TextView itemName1;
		public final TextView itemName2;
		public final TextView itemAdditionalNote;
		public final ImageView itemAdditionalIcon;
		public final ImageView itemCommunityIcon;
		/** The pending presence lookup of the row, disposed when the row is bound again. */
		@Nullable
		public Disposable presenceIconDisposable;

		public ContactViewHolder(View view) {
			super(view);
			itemPhoto = view.findViewById(R.id.person_item_photo);
			itemName1 = view.findViewById(R.id.person_item_name1);
			itemName2 = view.findViewById(R.id.person_item_name2);
			itemAdditionalNote = view.findViewById(R.id.person_item_additional_note);
			itemAdditionalIcon = view.findViewById(R.id.person_item_additional_icon);
			itemCommunityIcon = view.findViewById(R.id.person_item_community_icon);
		}

		/** The whole row, whose background shows the selection. */
		public View getContent() {
			return itemView;
		}
	}

	/** Shown instead of the avatar on a selected row (multi selection). */
	protected final Bitmap mCheckMark;
	/** One buffer reused to build the highlighted texts of every row. */
	protected final SpannableStringBuilder mSpannableStringBuilderBuffer = new SpannableStringBuilder();
	/** Highlights the part of a text that matches the search query. */
	protected final ForegroundColorSpan mForegroundColorSpan;

	public AbstractContactAdapter(RecyclerView recycler, @Nullable ISimpleDataProvider<T> dataProvider) {
		super(recycler, dataProvider, R.layout.list_item_person);
		int photoSize = recycler.getResources().getDimensionPixelSize(R.dimen.person_item_photo_size);
		mCheckMark = createCheckMark(photoSize);
		mForegroundColorSpan = new ForegroundColorSpan(getBrandColor());
	}

	/**
	 * The data provider when it filters by a query, otherwise null.
	 */
	@Nullable
	public IFilterableDataProvider getAdvancedDataProvider() {
		return getDataProvider() instanceof IFilterableDataProvider ? (IFilterableDataProvider) getDataProvider() : null;
	}

	@Override
	protected ContactViewHolder provideNewViewHolder(View view, int type) {
		return new ContactViewHolder(view);
	}

	@Override
	protected void onNewViewHolderReady(ContactViewHolder holder, int type) {
	}
}
