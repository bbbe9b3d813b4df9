package com.lanvino.voip.ui.main.dialer;

import android.support.annotation.DrawableRes;

/**
 * What the dialer and the tablet coordinator show of the primary account: its name, its
 * registration status (text and icon) and whether another account can be chosen.
 */
public class AccountInfo {
	public String accountName;
	public String accountStatus;
	@DrawableRes
	public int accountStatusIconResId;
	public boolean isAccountSelectionPossible;
}
