package com.lanvino.common.controller.ssm;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/**
 * Service messages need a message source from the provider; no setting of this app names one, so
 * the feature is off: there is never an unread announcement and a check has nothing to ask.
 */
public class SsmController extends RCtrlBase<ISsmControllerObserver, ISsmController> implements ISsmController {

	public SsmController(@NonNull Context context) {
		super(context);
	}

	@Override
	public boolean areSimplifiedServiceMessagesEnabled() {
		return false;
	}

	@Override
	public boolean isAnnouncementRead() {
		return true;
	}

	@Override
	public void scheduleCheck() {
	}

	@Override
	public void cancelAllOperations() {
	}

	@Override
	public ISsmController getEvents() {
		return this;
	}
}
