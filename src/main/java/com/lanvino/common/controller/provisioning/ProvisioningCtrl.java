/*
 * Each action looks up Provisioning.get again. After onDestroyCtrl has dropped the instance, a
 * later call creates a fresh one with an empty observer list. getObservable hands out
 * Provisioning's own observer list, so observers attached through this controller are the ones
 * Provisioning notifies.
 */
package com.lanvino.common.controller.provisioning;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.Provisioning;
import com.lanvino.common.util.IObservable;

/**
 * Controller facade over the Provisioning singleton; its observers are those of Provisioning.
 */
public class ProvisioningCtrl
		extends RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions>
		implements IProvisioningCtrlActions {

	public ProvisioningCtrl(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onDestroyCtrl() {
		Provisioning.get(getContext()).destroy();
		super.onDestroyCtrl();
	}

	@Override
	public void logIn(String username, String password, String serverUrl) {
		Provisioning.get(getContext()).logIn(username, password, serverUrl);
	}

	@Override
	public void logOut() {
		Provisioning.get(getContext()).logOut();
	}

	@Override
	public EProvisioningState getLoginState() {
		return Provisioning.get(getContext()).getLoginState();
	}

	@Override
	public IObservable<IProvisioningCtrlObserver> getObservable() {
		return Provisioning.get(getContext()).getObservable();
	}

	@Override
	public IProvisioningCtrlActions getEvents() {
		return this;
	}
}
