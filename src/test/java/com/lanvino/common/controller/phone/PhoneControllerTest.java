package com.lanvino.common.controller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.ToneGenerator;
import android.os.Looper;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.lanvino.common.R;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IRealCtrlBase;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationActionThread;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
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
		SettingsCtrl settings = new SettingsCtrl(mContext);
		mAccounts = new AccountsCtrl(mContext);
		mPhoneCtrl = new PhoneControllerProxy(mContext);
		// the other controllers that the phone reaches; accounts are enabled only when licensed, so
		// this test's own licence controller holds a licence (nothing else of it answers yes)
		ILicenseCtrlActions licensing = implement(ILicenseCtrlActions.class, method -> "isLicensed".equals(method.getName()));
		IRealCtrlBase<?, ?> licence = implement(IRealCtrlBase.class, method -> licensing);
		IController parent = implement(IController.class, method -> "getSettingsCtrl".equals(method.getName()) ? settings
				: "getAccountsCtrl".equals(method.getName()) ? mAccounts
				: "getLicenseCtrl".equals(method.getName()) ? licence : null);
		settings.onStartCtrl(parent);
		mAccounts.onStartCtrl(parent);
		mPhoneCtrl.onStartCtrl(parent);
		mPhoneCtrl.getObservable().attachWeakObserver(mObserver);
		mPhone = mPhoneCtrl.getEvents();

		AccountTemplate template = new AccountTemplate("test", EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		template.set(EAccountSetting.Password, "secret");
		mAlice = mAccounts.createAccount(template).account;
		mAccounts.onStackManagerInitialized(new SipStackManager((Application) mContext, null, new SipPhoneAndroid(mContext)));
		await("alice registered", () -> mAlice.getChannelState(ERegistrationChannel.Sip).getState() == ERegistrationState.Registered);
	}

	@After
	public void tearDown() throws InterruptedException {
		mPhoneCtrl.onDestroyCtrl();
		((Accounts) Accounts.get(mContext)).destroy();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof RegistrationActionThread) {
				thread.join(3000);
			}
		}
		Settings.get(mContext).destroy();
	}

	@Test
	public void aCallIsPlacedConnectsAndEndsOnHangup() {
		assertTrue(mPhone.call("100", null, "Bob", CallData.ECallType.Generic));
		assertEquals(1, mPhone.getCallCount());
		assertEquals(IPhoneCtrlEvents.EPhoneState.eInCall, PhoneStateRxObservable.INSTANCE.getObservable().blockingFirst());
		assertEquals("sip:100@example.com", mPhone.getLastCalled());

		await("connected", () -> mPhone.getActiveCall().getCallState() == ECallStates.STATE_CONNECTED);
		assertEquals(CallInfo.ECallState.ACTIVE, mPhone.getCallsApi().getActiveCall().getState());

		mPhone.hangupAll();
		await("ended", () -> mPhone.getCallCount() == 0);
		assertEquals(IPhoneCtrlEvents.EPhoneState.eIdle, mPhone.getPhoneState());
		assertEquals("[eInCall, eIdle]", mStates.toString());
	}

	@Test
	public void dtmfDigitsAreSentOnTheCallAndHeard() {
		ShadowToneGenerator.reset();
		mPhone.call("100", null, null, CallData.ECallType.Generic);

		mPhone.getCallsApi().sendDtmf("5#");

		assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(0).type());
		assertEquals(ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(1).type());
	}

	@Test
	public void anInvalidNumberOrAnUnregisteredAccountIsRefused() {
		assertFalse(mPhone.call("10 0!", null, null, CallData.ECallType.Generic));
		assertEquals(mContext.getString(R.string.tInvalidNumberDialed), mPhone.getLastError().getDescription());

		mAccounts.disableAccount(mAlice);
		await("alice unregistered", () -> mAlice.getChannelState(ERegistrationChannel.Sip).getState() == ERegistrationState.Unregistered);
		assertFalse(mPhone.call("100", null, null, CallData.ECallType.Generic));
		assertEquals(mContext.getString(R.string.tNoActiveSipAccount), mPhone.getLastError().getDescription());
		assertEquals(0, mPhone.getCallCount());
	}

	@Test
	public void voicemailIsCalledOnTheAccountsVoicemailNumber() {
		assertEquals(mContext.getString(R.string.msgVMNumberNotPresent), mPhone.callVoiceMail(null));

		AccountData.Transaction transaction = mAlice.getData().getTransaction();
		transaction.set(EAccountSetting.VMNumber, "8500");
		mAccounts.updateAccount(mAlice, transaction);

		assertNull(mPhone.callVoiceMail(mAlice.getNickname()));
		assertEquals("sip:8500@example.com", mPhone.getActiveCall().getRemoteUri());
	}

	@Test
	public void aTransferredCallIsLeft() {
		mPhone.call("100", null, null, CallData.ECallType.Generic);
		await("connected", () -> mPhone.getActiveCall().isTransferPossible());
		CallData call = mPhone.getActiveCall();

		mPhone.transfer(call.getCallId(), "200", null, false);

		await("left", () -> mPhone.getCallCount() == 0);
		assertEquals("sip:200@example.com", call.getForwardTo());
	}

	/** Runs the main looper while the SDK's thread works, until the condition holds (at most 10 s). */
	private static void await(String what, BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out waiting: " + what, condition.getAsBoolean());
	}

	/** An implementation of the interface answering each of its methods as told. */
	@SuppressWarnings("unchecked")
	private static <T> T implement(Class<T> type, Function<Method, Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (object, method, args) ->
				method.getDeclaringClass() != Object.class ? answer.apply(method)
						: "equals".equals(method.getName()) ? object == args[0]
						: "hashCode".equals(method.getName()) ? System.identityHashCode(object) : type.getSimpleName());
	}
}
