package com.lanvino.common.controller.phone;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.util.INotificationAction;

/**
 * The phone controller as the controller framework sees it: it lives with the other controllers
 * and keeps the observers, and hands the phone's actions to its PhoneController.
 */
public class PhoneControllerProxy extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> {

	private final PhoneController mPhone;

	public PhoneControllerProxy(@NonNull Context context) {
		super(context);
		mPhone = new PhoneController(this);
	}

	@Override
	public void onReadyCtrl() {
		super.onReadyCtrl();
		mPhone.start();
	}

	@Override
	public void onDestroyCtrl() {
		mPhone.destroy();
		super.onDestroyCtrl();
	}

	@Override
	public IPhoneCtrlEvents getEvents() {
		return mPhone;
	}

	void notifyPhoneObservers(@NonNull INotificationAction<IPhoneCtrlObserver> action) {
		notifyObserver(action);
	}
}
