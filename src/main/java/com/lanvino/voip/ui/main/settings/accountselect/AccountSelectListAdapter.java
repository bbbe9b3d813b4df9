/*
 * Binds account list items to rows of a recycler list. For each position it takes the item from
 * the data provider and writes its selection mark, name, status icon and badge into the row's
 * cached views. The status icon depends on both the account type and the registration state, with
 * one icon set for SIP accounts and another for XMPP accounts. The badge is hidden when the item
 * has none; otherwise it shows an optional icon and trimmed text, both tinted with the contrast
 * colour of red.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.voip.R;

public class AccountSelectListAdapter extends AbstractRecyclerAdapter<AccountSelectListItem, AccountSelectListAdapter.ViewHolder> {

	/**
	 * Hands the recycler and the single row layout to the base adapter, so every row uses the same
	 * layout.
	 */
	AccountSelectListAdapter(RecyclerView recycler) {
		super(recycler, R.layout.account_select_list_item_v2);
	}

	@Override
	protected ViewHolder provideNewViewHolder(final View view, final int type) {
		return new ViewHolder(view);
	}

	/**
	 * Left empty because views are filled per position in onUpdateNeeded rather than once per
	 * holder.
	 */
	@Override
	protected void onNewViewHolderReady(final ViewHolder holder, final int type) {
	}

	@Override
	protected void onUpdateNeeded(final ViewHolder holder, final int position) {
		// Reads from the provider installed through setDataProvider, which the screen sets to the
		// presenter's lock-guarded list.
		final AccountSelectListItem item = mDataProvider.getItemAt(position);

		// INVISIBLE keeps the indicator's space in the layout, unlike GONE, so only the mark's
		// visibility changes between selected and unselected rows.
		holder.selected.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
		holder.name.setText(item.name);
		updateStatusView(holder.status, item.type, item.status);
		updateBadgeView(holder.badgeInfo, item.badgeInfo);
	}

	/**
	 * Caches the four row views found once when a row is inflated, so binding a position does no
	 * view lookups.
	 */
	protected static class ViewHolder extends AbstractViewHolder {

		public ImageView selected;
		public ImageView status;
		public TextView name;
		TextView badgeInfo;

		ViewHolder(final View view) {
			super(view);
			selected = (ImageView) view.findViewById(R.id.account_select_list_selected_indicator);
			status = (ImageView) view.findViewById(R.id.account_select_list_item_status);
			name = (TextView) view.findViewById(R.id.account_select_list_item_name);
			badgeInfo = (TextView) view.findViewById(R.id.account_select_badge_info);
		}
	}

	/**
	 * Chooses the drawable by account type first and registration state second. Unregistering is
	 * shown with the same icon as Unregistered.
	 */
	private void updateStatusView(@NonNull final ImageView imageView, @NonNull final EAccountType type,
								  @NonNull final ERegistrationState status) {
		if (type == EAccountType.Sip) {
			switch (status) {
				case Unregistering:
				case Unregistered:
					imageView.setImageResource(R.drawable.account_status_disabled);
					break;
				case Registering:
					imageView.setImageResource(R.drawable.account_status_trying_to_register);
					break;
				case Registered:
					imageView.setImageResource(R.drawable.account_status_registred);
					break;
				case RegistrationFailed:
					imageView.setImageResource(R.drawable.account_status_registration_failed);
					break;
			}
		} else if (type == EAccountType.Xmpp) {
			switch (status) {
				case Unregistering:
				case Unregistered:
					imageView.setImageResource(R.drawable.im_account_status_disabled);
					break;
				case Registering:
					imageView.setImageResource(R.drawable.im_account_status_trying_to_register);
					break;
				case Registered:
					imageView.setImageResource(R.drawable.im_account_status_registred);
					break;
				case RegistrationFailed:
					imageView.setImageResource(R.drawable.im_account_status_registration_failed);
					break;
			}
		}
	}

	/**
	 * A null badge hides the view entirely with GONE, so the row takes no space for it.
	 */
	private void updateBadgeView(@NonNull final TextView badgeInfoView, @Nullable final BadgeInfo badgeInfo) {
		if (badgeInfo == null) {
			badgeInfoView.setVisibility(View.GONE);
			return;
		}

		// The icon slot is cleared explicitly because this view is reused across items and could
		// still hold a previous item's drawable.
		if (badgeInfo.icon == null) {
			badgeInfoView.setCompoundDrawables(null, null, null, null);
		} else {
			badgeInfoView.setCompoundDrawablesWithIntrinsicBounds(BriaGraph.INSTANCE.getColoring().colorDrawable(
					badgeInfo.icon,
					Coloring.getContrastColor(Color.RED)),
				null,
				null,
				null);
		}

		// Null or blank text becomes an empty string, and the text colour is only set when there
		// is text to show.
		if (badgeInfo.text == null || badgeInfo.text.trim().isEmpty()) {
			badgeInfoView.setText("");
		} else {
			badgeInfoView.setText(badgeInfo.text.trim());
			badgeInfoView.setTextColor(Coloring.getContrastColor(Color.RED));
		}

		// Reached only for a non-null badge, which re-shows a view that an earlier item may have
		// set to GONE.
		badgeInfoView.setVisibility(View.VISIBLE);
	}
}
