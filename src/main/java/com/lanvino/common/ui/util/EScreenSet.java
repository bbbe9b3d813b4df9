package com.lanvino.common.ui.util;

import com.lanvino.common.uiframework.screens.IScreenSetEnum;

/**
 * The screen sets of the app: one per main tab, and GENERAL for screens outside the tabs.
 */
public enum EScreenSet implements IScreenSetEnum {
	GENERAL,
	DIALER,
	CONTACTS,
	HISTORY,
	CHAT,
	SETTINGS
}
