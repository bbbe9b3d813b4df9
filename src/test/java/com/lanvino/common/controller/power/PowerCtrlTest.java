/*
 * Checks that a power controller, started with logout-when-charging on and a 60-second interval,
 * schedules a provisioning logout when the charger connects, drops it when the charger is removed
 * early, and logs out once the interval passes. The setup wires a real settings controller and the
 * power controller to a dynamic-proxy controller whose provisioning actions count logOut calls.
 * Broadcasts go to the Robolectric application, and the main looper is advanced by virtual time,
 * so no real waiting happens.
 */
package com.lanvino.common.controller.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IRealCtrlBase;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Logout when charging: the charger's broadcasts schedule the provisioning logout after the set
 * interval; removing the charger first cancels it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PowerCtrlTest {

	private Context mContext;
	private SettingsCtrl mSettings;
	private PowerCtrl mPower;
	/**
	 * Incremented by any proxy from proxy() that receives logOut.
	 */
	private int mLogouts;
	private final List<Boolean> mHeard = new ArrayList<>();
	private final IPowerCtrlObserver mObserver = mHeard::add;

	@SuppressWarnings("unchecked")
	private <T> T proxy(Class<T> type, String method, Object answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, args) -> {
			if (m.getName().equals(method)) {
				return answer;
			}
			if (m.getName().equals("logOut")) {
				mLogouts++;
				return null;
			}
			throw new UnsupportedOperationException(m.getName());
		});
	}

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mSettings = new SettingsCtrl(mContext);
		mPower = new PowerCtrl(mContext);
		// getEvents hands out the actions proxy, which is how a scheduled logout turns into an
		// increment of mLogouts.
		IRealCtrlBase<?, ?> provisioning = proxy(IRealCtrlBase.class, "getEvents", proxy(IProvisioningCtrlActions.class, "", null));
		IController controller = (IController) Proxy.newProxyInstance(IController.class.getClassLoader(), new Class[]{IController.class},
				(p, m, args) -> m.getName().equals("getSettingsCtrl") ? mSettings : provisioning);
		// Written before either controller starts, and the settings controller is started before
		// the power controller.
		mSettings.set(ESetting.LogoutWhenCharging, true);
		mSettings.set(ESetting.LogoutWhenChargingTimeInterval, 60);
		mPower.getObservable().attachWeakObserver(mObserver);
		mSettings.onStartCtrl(controller);
		mPower.onStartCtrl(controller);
	}

	@After
	public void tearDown() {
		mPower.onDestroyCtrl();
		mSettings.onDestroyCtrl();
		Settings.get(mContext).destroy();
	}

	/**
	 * Sends the broadcast, then advances the paused main looper by the given virtual seconds,
	 * running the receiver and any delayed task due in that time.
	 */
	private void charger(String action, long thenWaitSeconds) {
		mContext.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(thenWaitSeconds));
	}

	@Test
	public void chargingLogsOutAfterTheIntervalUnlessTheChargerIsRemovedFirst() {
		// 59 s is one short of the 60-second interval, so the logout is pending but has not run.
		charger(Intent.ACTION_POWER_CONNECTED, 59);
		assertTrue(mPower.isLogoutScheduled());

		// The 120 s wait after disconnecting shows that no cancelled task fires later.
		charger(Intent.ACTION_POWER_DISCONNECTED, 120);
		assertFalse(mPower.isLogoutScheduled());
		assertEquals(0, mLogouts);

		// This time the full 60 s passes, so the delayed logout runs once and the schedule is
		// cleared.
		charger(Intent.ACTION_POWER_CONNECTED, 60);
		assertEquals(1, mLogouts);
		assertFalse(mPower.isLogoutScheduled());
		assertEquals(Arrays.asList(true, false, true), mHeard);
	}
}
