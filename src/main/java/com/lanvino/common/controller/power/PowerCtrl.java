/*
 * A BroadcastReceiver on the application context feeds charger changes into
 * onPowerConnectionStateChanged. The receiver is registered in onStartCtrl and unregistered in
 * onDestroyCtrl. That method schedules mLogout on a main-looper Handler and sets mLogoutScheduled,
 * which logOut and cancelLogout clear. The logout itself is handed to the provisioning controller
 * through getController(). The class is its own actions object.
 */
package com.lanvino.common.controller.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

/**
 * Logout when charging: with ESetting.LogoutWhenCharging on, putting the device on charge logs the
 * user out of provisioning after ESetting.LogoutWhenChargingTimeInterval seconds, unless the logout
 * is cancelled or the charger is removed first. Observers hear every charger change on the main
 * thread, after the logout is scheduled.
 */
public class PowerCtrl extends RCtrlBase<IPowerCtrlObserver, IPowerCtrlActions> implements IPowerCtrlActions {

	private static final String TAG = "PowerCtrl";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The Runnable is kept in a field so removeCallbacks can match this same instance. A new
	 * method reference each time would not be removed.
	 */
	private final Runnable mLogout = this::logOut;
	private boolean mLogoutScheduled;

	private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only the two power actions, so anything but CONNECTED is treated
			// as a disconnect.
			onPowerConnectionStateChanged(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()));
		}
	};

	public PowerCtrl(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		// Registering here means onDestroyCtrl has to unregister from the same application
		// context.
		getContext().getApplicationContext().registerReceiver(mPowerReceiver, filter);
	}

	@Override
	public void onDestroyCtrl() {
		getContext().getApplicationContext().unregisterReceiver(mPowerReceiver);
		// A pending logout is cancelled so it cannot fire after the controller is torn down.
		cancelLogout();
		super.onDestroyCtrl();
	}

	private void onPowerConnectionStateChanged(boolean isConnected) {
		ISettingsCtrlActions settings = getController().getSettingsCtrl().getEvents();
		// Plugging in with the setting off schedules nothing and leaves any pending logout as it
		// is. Only a disconnect cancels.
		if (isConnected && settings.getBool(ESetting.LogoutWhenCharging)) {
			int seconds = settings.getInt(ESetting.LogoutWhenChargingTimeInterval);
			Log.i(TAG, "charging: logout in " + seconds + " s");
			// The old callback is removed first so a replug restarts the countdown instead of
			// adding a second one. For example, 300 s becomes 300000 ms, and the long factor keeps
			// the product from overflowing an int.
			mHandler.removeCallbacks(mLogout);
			mHandler.postDelayed(mLogout, seconds * 1000L);
			mLogoutScheduled = true;
		} else if (!isConnected) {
			cancelLogout();
		}
		notifyObserver(observer -> observer.onPowerConnectionStateChanged(isConnected));
	}

	private void logOut() {
		// The flag is cleared as soon as the delayed task runs, because nothing is pending any
		// more.
		mLogoutScheduled = false;
		Log.i(TAG, "logging out: the device has been charging");
		getController().getProvisioningCtrl().getEvents().logOut();
	}

	@Override
	public boolean isLogoutScheduled() {
		return mLogoutScheduled;
	}

	@Override
	public void cancelLogout() {
		mHandler.removeCallbacks(mLogout);
		mLogoutScheduled = false;
	}

	@Override
	public IPowerCtrlActions getEvents() {
		return this;
	}
}
