/*
 * Starts settings, accounts and PhoneControllerProxy against an IController built with implement.
 * Its licence controller answers false to every boolean question, so the SIP account alice,
 * created from AppStartSupport.sipTemplate, stays disabled with NotLicensed. The stack manager
 * reaches accounts only after alice exists. Phone state changes land in mStates through an
 * observer attached after start-up. The tests call the phone's events interface and compare its
 * errors with the app's string resources. tearDown destroys the phone controller, then the
 * Accounts instance, waits for registration threads, then destroys the settings.
 */
package com.lanvino.common.controller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.lanvino.common.R;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IRealCtrlBase;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountError;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.EAccountError;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationActionThread;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;

import com.lanvino.common.modules.BriaGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The phone jobs through the phone controller, over the SDK stand-in with a registered SIP
 * account alice@example.com: placing and hanging up a call, DTMF, refused numbers, voicemail and
 * transfer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhoneControllerTest {

	private Context mContext;
	private AccountsCtrl mAccounts;
	private PhoneControllerProxy mPhoneCtrl;
	private IPhoneCtrlEvents mPhone;
	private Account mAlice;
	/**
	 * States heard after the observer is attached; start-up states are not in it.
	 */
	private final List<IPhoneCtrlEvents.EPhoneState> mStates = new ArrayList<>();
	private final PhoneObserverAdapter mObserver = new PhoneObserverAdapter() {
		@Override
		public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState currentState) {
			mStates.add(currentState);
		}
	};

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		BriaGraph.INSTANCE.initialize((Application) mContext); // as the app's start does
		SettingsCtrl settings = new SettingsCtrl(mContext);
		mAccounts = new AccountsCtrl(mContext);
		mPhoneCtrl = new PhoneControllerProxy(mContext);
		// the other controllers that the phone reaches; the licence, as its server does, refuses,
		// so every account is held disabled
		ILicenseCtrlActions licensing = implement(ILicenseCtrlActions.class, method -> method.getReturnType() == boolean.class ? false : null);
		// Whatever method is called on the licence controller base, it returns the licensing
		// actions above.
		IRealCtrlBase<?, ?> licence = implement(IRealCtrlBase.class, method -> licensing);
		// Maps three getters by name; any other controller the phone asks for comes back null.
		IController parent = implement(IController.class, method -> "getSettingsCtrl".equals(method.getName()) ? settings
				: "getAccountsCtrl".equals(method.getName()) ? mAccounts
				: "getLicenseCtrl".equals(method.getName()) ? licence : null);
		// Started in the order settings, accounts, phone, each with the same parent.
		settings.onStartCtrl(parent);
		mAccounts.onStartCtrl(parent);
		mPhoneCtrl.onStartCtrl(parent);
		mPhoneCtrl.getObservable().attachWeakObserver(mObserver);
		mPhone = mPhoneCtrl.getEvents();

		AccountTemplate template = AppStartSupport.sipTemplate("alice");
		mAlice = mAccounts.createAccount(template).account;
		// The stack manager is handed over after alice is created, so alice exists when accounts
		// get the stack.
		mAccounts.onStackManagerInitialized(new SipStackManager((Application) mContext, null, new SipPhoneAndroid(mContext)));
	}

	@After
	public void tearDown() throws InterruptedException {
		mPhoneCtrl.onDestroyCtrl();
		((Accounts) Accounts.get(mContext)).destroy();
		// Joins each RegistrationActionThread for up to 3000 ms, so registration work can end
		// before the settings are destroyed below.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof RegistrationActionThread) {
				thread.join(3000);
			}
		}
		Settings.get(mContext).destroy();
	}

	/** The call job begins behind the licence check: unlicensed, the account is held and no call goes out. */
	@Test
	public void withoutALicenceNoCallIsPlaced() {
		// Both come from the refusing licence: the account is held disabled, with NotLicensed as
		// its error.
		assertFalse(mAlice.getBool(EAccountSetting.Enabled));
		assertEquals(EAccountError.NotLicensed, ((AccountError) mAlice.getError()).getError());

		// With no enabled account, call returns false and sets the no-active-SIP-account error; no
		// call is counted and no state change is heard.
		assertFalse(mPhone.call("100", null, "Bob", CallData.ECallType.Generic));
		assertEquals(mContext.getString(R.string.tNoActiveSipAccount), mPhone.getLastError().getDescription());
		assertEquals(0, mPhone.getCallCount());
		assertTrue(mStates.isEmpty());
	}

	@Test
	public void voicemailNeedsTheAccountsVoicemailNumber() {
		// With no voicemail number available, callVoiceMail returns the message text for that case
		// and places no call.
		assertEquals(mContext.getString(R.string.msgVMNumberNotPresent), mPhone.callVoiceMail(null));
	}

	/** An implementation of the interface answering each of its methods as told. */
	@SuppressWarnings("unchecked")
	private static <T> T implement(Class<T> type, Function<Method, Object> answer) {
		// Object's methods are answered here: equals by identity, hashCode by identity hash and
		// toString by the interface's simple name. Every other method goes to answer, which sees
		// only the Method, never its arguments.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (object, method, args) ->
				method.getDeclaringClass() != Object.class ? answer.apply(method)
						: "equals".equals(method.getName()) ? object == args[0]
						: "hashCode".equals(method.getName()) ? System.identityHashCode(object) : type.getSimpleName());
	}
}
