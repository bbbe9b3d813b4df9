/*
 * Plain, mutable data holder for one row of the account selection list, built by the presenter
 * from an account and read by the adapter.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;

public class AccountSelectListItem {
	public int id;
	public ERegistrationState status;
	public boolean selected;
	public EAccountType type;
	public String name;
	/**
	 * Holds the "user@domain" string built by the presenter; the adapter does not display it.
	 */
	public String info;
	/**
	 * Null means no badge, which the adapter shows by hiding the badge view.
	 */
	@Nullable
	public BadgeInfo badgeInfo;

	public AccountSelectListItem(final int id, final boolean selected, final EAccountType type,
								 final ERegistrationState status, final String name, final String info,
								 @Nullable final BadgeInfo badgeInfo) {
		this.id = id;
		this.selected = selected;
		this.name = name;
		this.type = type;
		this.status = status;
		this.info = info;
		this.badgeInfo = badgeInfo;
	}
}
