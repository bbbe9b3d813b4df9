package com.lanvino.voip.ui.main.dialer.quickstart;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem;

import java.util.List;

/**
 * The branded items of the quick start menu, as the branding or provisioning set them.
 */
public class QuickStartCustomItemsProvider
{
	private final ISettingsCtrlActions mSettings;

	public QuickStartCustomItemsProvider( @NonNull ISettingsCtrlActions settings )
	{
		mSettings = settings;
	}

	@NonNull
	public List<CustomQuickStartMenuItem> getCustomQuickStartItems()
	{
		return mSettings.getList( ESetting.CustomQuickStartMenuItems, CustomQuickStartMenuItem.class );
	}
}
