package com.lanvino.common.controller.video;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;

/**
 * Answers whether video calls are possible.
 */
public class VideoController extends RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> implements IVideoCtrlEvents {

	public VideoController(@NonNull Context context) {
		super(context);
	}

	/**
	 * Video needs the feature in the build, the user's video setting, and a SIP account (calls go
	 * over SIP).
	 */
	@Override
	public boolean isVideoEnabled(Account account) {
		ISettingsCtrlActions settings = getController().getSettingsCtrl().getEvents();
		return settings.getBool(ESetting.FeatureVideo)
				&& settings.getBool(ESetting.VideoEnabled)
				&& account.getType() == EAccountType.Sip;
	}

	@Override
	public IVideoCtrlEvents getEvents() {
		return this;
	}
}
