/*
 * Keeps the user's own presence and relays buddy presence for SIP and XMPP accounts. onStartCtrl
 * builds replayed Rx streams from registration state, the IM-presence setting and phone state, and
 * combines them in calcPresence. Unless passive presence is on, updatePresence pushes each
 * distinct result to the active IM accounts. SIP state lives in the subscriptions and publications
 * maps: registration callbacks create and tear these down, and SDK handler callbacks turn incoming
 * events into observer notifications. XMPP presence arrives through roster handlers, which are
 * attached when an XMPP channel is created or a proxy channel registers. onStartCtrl must run
 * before the methods that use the handler, the license control or the observables it creates.
 */
package com.lanvino.common.controller.presence;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.R;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState;
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.Server;
import com.lanvino.common.controller.im.SipChatParticipantKey;
import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneStateRxObservable;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.SdkFieldDecoder;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.kotlin.ListUtils;
import com.lanvino.common.util.rx.AccountRegistrationStateTracker;
import com.lanvino.common.util.rx.BoolSettingRxObservable;
import com.lanvino.common.xmpp.BareJid;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipPresenceApi;
import com.counterpath.sdk.SipPresencePublication;
import com.counterpath.sdk.SipPresenceSubscription;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.XmppRosterJsonProxy;
import com.counterpath.sdk.handler.SipPresencePublicationHandler;
import com.counterpath.sdk.handler.SipPresenceSubscriptionHandler;
import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.handler.XmppRosterJsonHandler;
import com.counterpath.sdk.pb.Presence;
import com.counterpath.sdk.pb.Xmpproster;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements its own events interface, so getEvents returns this. It is also the SDK handler for
 * SIP presence subscriptions and XMPP rosters, so this one instance is added to every SDK presence
 * or roster API it serves.
 */
public class PresenceController extends RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents>
		implements IPresenceCtrlEvents, SipPresenceSubscriptionHandler, XmppRosterHandler {
	private static final String LOG_TAG = "PresenceController";

	/**
	 * Values compared with the account's presence-mode setting in updateSipPresence. Only the two
	 * non-default modes are tested there, and in either one a DoNotDisturb status is sent with the
	 * fixed text instead of the user's note.
	 */
	private static class Telefonica {
		public static final int GENBAND_PRESENCE_MODE_DEFAULT = 0;
		public static final int GENBAND_PRESENCE_MODE_TELEFONICA = 100;
		public static final int GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE = 101;
		public static final String TELEFONICA_DND_TEXT = "Do Not Disturb";
	}

	/**
	 * Bookkeeping for one SDK subscription in the subscriptions map. mAccountId holds the account
	 * nickname, and findSub and sipUnsubscribe match on that nickname. mType is 1310 for
	 * subscriptions this client opens in sipSubscribe and 1300 for incoming watcher subscriptions
	 * accepted in onNewPresenceSubscriptionEvent.
	 */
	public final class PresenceSubInfo {
		public final String mAccountId;
		public final SipChatParticipantKey mRemoteAddress;
		public final int mType;

		private PresenceSubInfo(final String accountId, final SipChatParticipantKey remoteAddress, final int type) {
			mAccountId = accountId;
			mRemoteAddress = remoteAddress;
			mType = type;
		}
	}

	/**
	 * Main-looper handler created in onStartCtrl. XMPP roster events, roster reconnection and the
	 * delayed buddy subscription are posted to it, and onDestroyCtrl clears all of its pending
	 * work.
	 */
	private Handler mHandler;
	private ILicenseCtrlActions mLicenseCtrl;

	private BoolSettingRxObservable mImpsSettingRxObservable;

	/**
	 * Concurrent map, so the loops in this class can end and remove subscriptions while iterating
	 * the entry set without a ConcurrentModificationException. Each key is the SDK subscription
	 * object that the handler callbacks pass back.
	 */
	private Map<SipPresenceSubscription, PresenceSubInfo> subscriptions = new ConcurrentHashMap<>();
	/**
	 * At most one SIP publication per presence-agent account. sipAccountConnected creates it,
	 * updateSipPresence publishes through it, and it is removed when the account disconnects or
	 * publishing fails.
	 */
	private Map<Account, SipPresencePublication> publications = new ConcurrentHashMap<>();
	/**
	 * A missing key reads as false. The flag is set to true once buddies are subscribed after a
	 * connect, so a repeated Registered callback does not subscribe again; it is reset to false on
	 * disconnect.
	 */
	private Map<String, Boolean> mAccBuddySubscribed = new HashMap<>();	// buddy subscription flag per account name

	/**
	 * Last own status and note sent over SIP. updateSipPresence writes them, and
	 * onNewPresenceSubscriptionEvent answers a new watcher with them, so a watcher that arrives
	 * later still gets the current state. They are shared by all SIP accounts rather than kept per
	 * account.
	 */
	private EPresenceStatus mLastStatus = EPresenceStatus.Unknown;
	private String mLastCNote = "";
	/**
	 * The three observables below are built in onStartCtrl with replay(1).autoConnect(0), so they
	 * connect at once and cache their latest value. The can-change queries read them with
	 * blockingFirst, which waits only until the first value exists.
	 */
	private Observable<Boolean> mASipAccountIsRegisteredObservable;
	private Observable<Boolean> mAnAccountSupportingPresenceIsRegisteredObservable;
	private Observable<Boolean> mCanChangeToDnDStatusObservable;

	/**
	 * Owns the combined own-presence pipeline from onStartCtrl; it is disposed in onDestroyCtrl.
	 */
	private Disposable mCalculatedPresenceDisposable;
	/**
	 * The current own presence.
	 */
	private OwnPresence mPresence;
	/**
	 * Snapshot taken once in onStartCtrl from the license and the ImPresence setting. It gates
	 * sipSubscribe, xmppSubscribe, xmppUnsubscribe and sipAccountConnected, while calcPresence
	 * rechecks the license and the setting on every emission.
	 */
	private boolean mImpsEnabled;
	/**
	 * Also read once at start. When it is true, each SIP account subscribes to its own address,
	 * and own presence is taken from that self-subscription in onIncomingPresenceStatusEvent.
	 */
	private boolean mFeaturePassivePresence;
	/**
	 * Last status accepted from any SIP subscription, shared across all buddies. It is used only
	 * to suppress an Unknown that follows OnThePhone, Available or Connected.
	 */
	private EPresenceStatus mLastSipPresenceRecvd = EPresenceStatus.Unknown;

	/**
	 * Self-presence listeners; fireOnPresenceUpdate passes them the new and the previous own
	 * presence.
	 */
	private SyncObservableDelegate<ISelfPresenceUpdateObserver> mSelfPresenceUpdateObservable = new SyncObservableDelegate<>();

	/**
	 * Receives 0 whenever a SIP account's IsIMPresence setting changes. This makes the
	 * presence-capable-account stream rescan even when no registration state changed.
	 */
	private PublishSubject<Integer> mAccountIMPresenceSubject = PublishSubject.create();

	/**
	 * Starts at Unknown, so getPresence has a value before onStartCtrl replaces it with the saved
	 * or branded default.
	 */
	public PresenceController(@NonNull final Context context) {
		super(context);
		mPresence = new OwnPresence(EPresenceStatus.Unknown, "");
	}

	private Settings getSettings() {
		return Settings.get(getContext());
	}

	private OwnPresenceRepository getOwnPresenceRepository() {
		return BriaGraph.INSTANCE.getOwnPresenceRepository();
	}

	private SipBuddyAccounts getSipBuddyAccounts() {
		return BriaGraph.INSTANCE.getSipBuddyAccounts();
	}

	private IAccounts getAccounts() {
		return Accounts.get(getContext());
	}

	private AccountRegistrationStateTracker getAccountRegistrationStateTracker() {
		return BriaGraph.INSTANCE.getAccountRegistrationStateTracker();
	}

	@Override
	public void onStartCtrl(IController aController) {
		super.onStartCtrl(aController);

		// The license control and the setting snapshot must be in place before the streams below,
		// because calcPresence calls mLicenseCtrl on its first emission.
		mLicenseCtrl = aController.getLicenseCtrl().getEvents();
		mImpsEnabled = mLicenseCtrl.checkFeature(EFeature.IMPS) && getSettings().getBool(ESetting.ImPresence);
		mFeaturePassivePresence = getSettings().getBool(ESetting.FeaturePassivePresence);

		final OwnPresence defaultPresence = new OwnPresence(EPresenceStatus.Companion.getBrandedOnlineStatus(getSettings()), "");
		final Optional<OwnPresence> presenceFromSettings = getPresenceFromSettings();
		// A saved presence takes priority over the branded online status. The pipeline below may
		// replace this value as soon as all of its sources have emitted.
		mPresence = presenceFromSettings.getHasValue() ? presenceFromSettings.getValue() : defaultPresence;

		mHandler = new Handler(Looper.getMainLooper());

		mImpsSettingRxObservable = new BoolSettingRxObservable(getSettings(), ESetting.ImPresence);

		// Channel events are only triggers. Each Registered or Unregistering SIP event, plus one
		// initial 0, reruns a full scan for a registered SIP account. For example, with two SIP
		// accounts registered and one going Unregistering, the scan still finds one, the value
		// stays true, and distinctUntilChanged emits nothing.
		mASipAccountIsRegisteredObservable = getAccountRegistrationStateTracker()
				.getSipChannelObservable()
				.filter(s -> s.getState() == ESipRegistrationState.Registered
						|| s.getState() == ESipRegistrationState.Unregistering)
				.map(s -> 0) // we cannot use .cast() because s is of type IRegistrationChannelState
				.startWith(0)
				.map(i -> getAccounts().getAccounts(account -> account.getType() == EAccountType.Sip
						&& account.getState() == ERegistrationState.Registered).size() > 0)
				.distinctUntilChanged()
				.doOnNext(exists -> Log.d(LOG_TAG, "Registered SIP account exists: " + exists))
				.replay(1)
				.autoConnect(0);

		// Rescans after any SIP, XMPP or proxy channel event, or after an IsIMPresence change. The
		// 100 ms debounce on the computation scheduler folds a burst of events into one scan. A
		// registered XMPP account counts; a registered SIP account counts only if IsIMPresence is
		// also set, because && binds tighter than ||.
		mAnAccountSupportingPresenceIsRegisteredObservable = Observable.merge(
				getAccountRegistrationStateTracker().getSipChannelObservable().map(s -> 0),
				getAccountRegistrationStateTracker().getXmppChannelObservable().map(s -> 0),
				getAccountRegistrationStateTracker().getXmppProxyChannelObservable().map(s -> 0),
				mAccountIMPresenceSubject
		)
				.startWith(0)
				.debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
				.map(i -> getAccounts().getAccounts(account -> (account.getType() == EAccountType.Xmpp || account.getType() == EAccountType.Sip && account.getBool(EAccountSetting.IsIMPresence))
						&& account.getState() == ERegistrationState.Registered).size() > 0
				)
				.distinctUntilChanged()
				.doOnNext(exists -> Log.d(LOG_TAG, "Registered account supporting presence exists: " + exists))
				.replay(1)
				.autoConnect(0);

		// True when either stream is true, so a registered SIP account without IM presence still
		// allows DnD. calcPresence uses this flag to keep a saved DnD while no presence-capable
		// account is registered.
		mCanChangeToDnDStatusObservable = Observable.combineLatest(
				mAnAccountSupportingPresenceIsRegisteredObservable,
				mASipAccountIsRegisteredObservable,
				(isAccountWithPresenceRegistered, isSipAccountRegistered) -> isAccountWithPresenceRegistered || isSipAccountRegistered
		)
				.distinctUntilChanged()
				.doOnNext(canChange -> Log.d(LOG_TAG, "Can change to DnD: " + canChange))
				.replay(1)
				.autoConnect(0);

		// Recomputes own presence whenever the setting, account availability, DnD ability or phone
		// state changes. combineLatest emits only after all four sources have emitted once.
		// calcPresence reads the field mPresence when it runs, so the in-call branch compares
		// against the presence applied last.
		mCalculatedPresenceDisposable = Observable.combineLatest(
				mImpsSettingRxObservable.getObservable().doOnNext(imps -> Log.d(LOG_TAG, "IMPS settings: " + imps)),
				mAnAccountSupportingPresenceIsRegisteredObservable,
				mCanChangeToDnDStatusObservable,
				PhoneStateRxObservable.INSTANCE.getObservable(),
				(aImpsSetting, aAnyAccWithPresenceRegistered, aCanChangeToDnd, aPhoneState)
						-> calcPresence(mPresence, aImpsSetting, aAnyAccWithPresenceRegistered, aCanChangeToDnd, aPhoneState)
		)
				.distinctUntilChanged()
				.doOnNext(p -> Log.d(LOG_TAG, "Calculated presence: " + p))
				.subscribe(
						p -> {
							// The setting is read live here, not from mFeaturePassivePresence.
							// Turning passive presence on therefore stops automatic updates while
							// the pipeline keeps running.
							if (!getSettings().getBool(ESetting.FeaturePassivePresence)) {
								updatePresence(p);
							}
						},
						e -> CrashInDebug.with(LOG_TAG, e)
				);
	}

	@Override
	public void onReadyCtrl() {
		super.onReadyCtrl();

		// The three observers attached here are the ones detached in onDestroyCtrl.
		getAccounts().attachChangeObserver(mAccountsChangeObserver);
		getAccounts().attachStateObserver(mAccountsStateObserver);
		getSettings().attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.ImPresence));

		// Roster handlers for existing accounts are set up through the companion, which passes
		// each chosen account and its SDK XMPP account to registerXmppHandlers.
		PresenceControllerCompanion.INSTANCE.registerXmppHandlersOnStart(
				Accounts.get(getContext()),
				(account, xmppAccount) -> registerXmppHandlers(account, xmppAccount)
		);
	}

	@Override
	public void onDestroyCtrl() {
		super.onDestroyCtrl();

		// Disposing stops the pipeline, so no later updatePresence call comes from it.
		// removeCallbacksAndMessages(null) then drops every pending runnable, including delayed
		// buddy subscriptions.
		if (mCalculatedPresenceDisposable != null) {
			mCalculatedPresenceDisposable.dispose();
		}

		getAccounts().detachChangeObserver(mAccountsChangeObserver);
		getAccounts().detachStateObserver(mAccountsStateObserver);
		getSettings().detachObserver(mSettingsObserver);
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Picks own presence in priority order. Without the IMPS license or setting the result is
	 * Unknown. With no registered presence-capable account it is Offline, except that a saved DnD
	 * may be kept. During a call with app-managed presence, plain online becomes OnThePhone.
	 * Otherwise the saved presence is used, or branded online if none is saved. Example: IMPS on,
	 * no presence account registered, a SIP account registered and DoNotDisturb saved gives
	 * DoNotDisturb; saved Away gives Offline.
	 */
	private OwnPresence calcPresence(OwnPresence aPresence, boolean aImpsSetting, boolean aAnyAccWithPresenceRegistered, boolean aCanChangeToDnd, IPhoneCtrlEvents.EPhoneState aPhoneState) {
		// The license is checked on every emission rather than trusting the start-time snapshot in
		// mImpsEnabled.
		boolean shouldUseImps = mLicenseCtrl.checkFeature(EFeature.IMPS) && aImpsSetting;
		if (!shouldUseImps) {
			return new OwnPresence(EPresenceStatus.Unknown, "");
		}

		// With no registered account able to carry presence, only DnD survives, and only when some
		// account, SIP included, could still honour it. Every result in this branch has an empty
		// note.
		if (!aAnyAccWithPresenceRegistered) {
			if (!aCanChangeToDnd) {
				return new OwnPresence(EPresenceStatus.Offline, "");
			}

			final Optional<OwnPresence> presenceFromSettings = getPresenceFromSettings();
			if (!presenceFromSettings.getHasValue()) {
				return new OwnPresence(EPresenceStatus.Offline, "");
			}

			final EPresenceStatus status = presenceFromSettings.getValue().getStatus();
			if (status != EPresenceStatus.DoNotDisturb) {
				return new OwnPresence(EPresenceStatus.Offline, "");
			} else {
				return new OwnPresence(status, "");
			}
		}

		// In a call with app-managed presence, only plain online with no note becomes OnThePhone.
		// Any other status or a custom note, such as Away or "lunch", is returned unchanged as the
		// current mPresence.
		if (aPhoneState == IPhoneCtrlEvents.EPhoneState.eInCall && getSettings().getBool(ESetting.FeatureManagePresenceByApp)) {
			if (aPresence.getStatus() == EPresenceStatus.Companion.getBrandedOnlineStatus(getSettings()) && TextUtils.isEmpty(aPresence.getRealPresenceNote())) {
				return new OwnPresence(EPresenceStatus.OnThePhone, "");
			}
			return aPresence;
		}

		// Outside a call the saved presence comes back. This also undoes an OnThePhone set during
		// the call, because that value went through updatePresence and was never saved.
		final Optional<OwnPresence> presenceFromSettings = getPresenceFromSettings();
		if (presenceFromSettings.getHasValue()) {
			return presenceFromSettings.getValue();
		}

		return new OwnPresence(EPresenceStatus.Companion.getBrandedOnlineStatus(getSettings()), "");
	}

	/**
	 * Sends the new presence to the active IM accounts, then replaces mPresence and tells
	 * self-presence observers the old and new values. Nothing is saved here; updateAndSavePresence
	 * adds the save.
	 */
	private void updatePresence(OwnPresence aNewPresence) {
		Log.d(LOG_TAG, "updatePresence - " + aNewPresence);

		String statusNote = aNewPresence.getRealPresenceNote();
		// The note is blanked only for what is sent. mPresence still stores aNewPresence with its
		// original note.
		if (getSettings().getBool(ESetting.FeatureDisableMyStatusNote) || aNewPresence.getStatus() == EPresenceStatus.AppearOffline) {
			statusNote = "";
		}

		// Only SIP and XMPP accounts from the ACTIVE_IM filter are updated; other account types
		// fall through both branches.
		for (Account account : getAccounts().getAccounts(AccountsFilter.ACTIVE_IM)) {
			EAccountType type = account.getType();
			Log.d(LOG_TAG, "updatePresence " + account.getId() + " " + account.getNickname() + " type: " + type);

			if (type == EAccountType.Sip) {
				updateSipPresence(account, aNewPresence.getStatus(), statusNote);
			} else if (type == EAccountType.Xmpp) {
				updateXmppPresence(account, aNewPresence.getStatus(), statusNote);
			}
		}

		// The previous value is kept before the overwrite so observers receive both.
		OwnPresence prevPresence = mPresence;

		mPresence = aNewPresence;

		fireOnPresenceUpdate(mPresence, prevPresence);
	}

	@NonNull
	@Override
	public Optional<OwnPresence> getPresenceFromSettings() {
		return getOwnPresenceRepository().getPresenceFromSettings();
	}

	@Nullable
	@Override
	public OwnPresence getPresence() {
		return mPresence;
	}

	/**
	 * Opens an outgoing (1310) subscription unless one already exists for the same API, nickname
	 * and address. A repeated call therefore changes nothing and still returns true. Returns false
	 * when IMPS was off at start, an argument is null, or the account has no SDK SIP account.
	 */
	@Override
	public boolean sipSubscribe(Account account, SipChatParticipantKey remoteAddress) {
		if (!mImpsEnabled || account == null || remoteAddress == null) {
			return false;
		}

		SipAccount sipAccount = account.getSdkSipAccount();
		if (sipAccount == null) {
			return false;
		}

		SipPresenceApi api = SipPresenceApi.get(sipAccount);
		if (findSub(api, account.getNickname(), remoteAddress, 1310) == null) {
			SipPresenceSubscription sub = api.createSubscription();

			Presence.PresenceSubscriptionSettings setting = new Presence.PresenceSubscriptionSettings();
			// The single SubscribeRefresh value sets the expiry and both resubscribe bounds; for
			// example, 600 makes all three 600 seconds.
			int seconds = account.getInt(EAccountSetting.SubscribeRefresh);
			setting.setExpiresSeconds(seconds);
			setting.setMinTimeBeforeResubscribeInSeconds(seconds);
			setting.setMaxTimeBeforeResubscribeInSeconds(seconds);
			sub.applySubscriptionSettings(setting);

			PresenceSubInfo si = new PresenceSubInfo(account.getNickname(), remoteAddress, 1310);
			// The key is formatted as an email-style address and then given a SIP form before it
			// is added as the participant.
			String recipient = SipAddressUtils.sipify(remoteAddress.getFormattedAsEmailAddress());
			sub.addParticipant(recipient);
			sub.start();
			// Stored under the SDK object, so the status, state and end callbacks can find this
			// entry with subscriptions.get.
			subscriptions.put(sub, si);

			// Observers get Unknown at once, so the buddy has a neutral state until the first
			// status event arrives.
			notifyObserver(aObs -> aObs.onRemoteSipEndPresenceChanged(remoteAddress,
					new BuddyPresence(EPresenceStatus.Unknown, "")));
		}

		return true;
	}

	/**
	 * Ends only the outgoing (1310) subscription for this nickname and address. findSub gets a
	 * null API here, so it searches across all APIs. Returns true whenever one is found; observers
	 * hear Offline only if the entry was still in the map when it was removed.
	 */
	@Override
	public boolean sipUnsubscribe(String aAccountName, SipChatParticipantKey remoteAddress) {
		if (remoteAddress == null) {
			CrashInDebug.with(LOG_TAG, "remoteAddress is null");
			return false;
		}
		PresenceSubInfo si;
		SipPresenceSubscription sub = findSub(null, aAccountName, remoteAddress, 1310);
		if (sub != null) {
			sub.end();
			si = subscriptions.remove(sub);

			if (si != null) {
				notifyObserver(aObs -> aObs.onRemoteSipEndPresenceChanged(remoteAddress,
						new BuddyPresence(EPresenceStatus.Offline, "")));
			}
			return true;
		}

		return false;
	}

	/**
	 * Ends every subscription to this address, whatever its account or type, including accepted
	 * watcher subscriptions. No observer is notified.
	 */
	@Override
	public void cancelAllSipSubscriptions(SipChatParticipantKey remoteAddress) {
		if (remoteAddress == null) {
			CrashInDebug.with(LOG_TAG, "remoteAddress is null");
			return;
		}
		for (Map.Entry<SipPresenceSubscription, PresenceSubInfo> e : ListUtils.filter(subscriptions.entrySet(), entry -> Objects.equals(entry.getValue().mRemoteAddress, remoteAddress))) {
			SipPresenceSubscription sub = e.getKey();
			sub.end();
			subscriptions.remove(sub);
		}
	}

	/**
	 * Brings the subscriptions in line with a wanted key set: the companion picks the entries to
	 * end and the keys that still lack one. Ending runs first, then each missing key is subscribed
	 * through a registered account for its server; keys whose server has no registered account are
	 * skipped.
	 */
	@Override
	public void updateSipSubscriptions(Set<SipChatParticipantKey> keys) {

		for (Map.Entry<SipPresenceSubscription, PresenceSubInfo> item : PresenceControllerCompanion.INSTANCE.getSubscriptionsToCancel(keys, subscriptions)) {
			final SipPresenceSubscription sub = item.getKey();
			sub.end();
			subscriptions.remove(sub);
		}

		for (SipChatParticipantKey key : PresenceControllerCompanion.INSTANCE.getSubscriptionsToCreate(keys, subscriptions)) {
			final Optional<Account> accountOpt = getSipBuddyAccounts().findRegisteredAccountForServer(key.getServer());
			if (accountOpt.getHasValue()) {
				sipSubscribe(accountOpt.getValue(), key);
			}
		}
	}

	/**
	 * Asks the account's roster to subscribe to the JID with no groups, using the JID as the
	 * display name when alias is empty. Returns false when IMPS was off at start, a name is empty
	 * or the account has no roster. true only means the request was made.
	 */
	@Override
	public boolean xmppSubscribe(String accountName, String remoteJid, String alias) {
		if (!mImpsEnabled || TextUtils.isEmpty(accountName) || TextUtils.isEmpty(remoteJid)) {
			return false;
		}

		XmppRoster xmppRoster = ImpsUtils.getXmppRoster(accountName);
		if (xmppRoster != null) {
			Log.d(LOG_TAG, "xmppSubscribe " + xmppRoster.hashCode() + " acc:" + accountName + " jid: " + remoteJid + "display_name: " + alias);

			List<String> groups = new ArrayList<>();
			xmppRoster.subscribePresence(remoteJid, alias.isEmpty() ? remoteJid : alias, "", groups);
		} else {
			Log.e(LOG_TAG, "xmppSubscribe error - xmppRoster is null!");
			return false;
		}

		return true;
	}

	/**
	 * Calls both roster operations, dropping the subscription to the JID and the one accepted from
	 * it. It returns false in the same cases as xmppSubscribe.
	 */
	@Override
	public boolean xmppUnsubscribe(String accountName, String remoteJid) {
		if (!mImpsEnabled || TextUtils.isEmpty(accountName) || TextUtils.isEmpty(remoteJid)) {
			return false;
		}

		XmppRoster xmppRoster = ImpsUtils.getXmppRoster(accountName);
		if (xmppRoster != null) {
			Log.d(LOG_TAG, "xmppUnsubscribe " + xmppRoster.hashCode() + " acc:" + accountName + " jid: " + remoteJid);

			xmppRoster.unsubscribePresence(remoteJid);
			xmppRoster.cancelAcceptedSubscription(remoteJid,"");
		} else {
			Log.e(LOG_TAG, "xmppUnsubscribe error - xmppRoster is null!");
			return false;
		}

		return true;
	}

	// This method does not ensure that the status is only sent if this is a supported action
	@Override
	public void updateAndSavePresence(OwnPresence aPresence) {
		// Applied before saving, so the value calcPresence later reads from settings is the one
		// just sent. This path runs even when passive presence has turned off the automatic
		// pipeline.
		updatePresence(aPresence);

		getOwnPresenceRepository().savePresenceToSettings(aPresence);
	}

	/**
	 * Blocks the caller until the replayed stream has a value; after that it returns the cached
	 * latest value.
	 */
	@Override
	public boolean canChangeToDnDStatus() {
		return mCanChangeToDnDStatusObservable.blockingFirst();
	}

	/**
	 * Same blocking read as canChangeToDnDStatus, but this stream's first value arrives only after
	 * its 100 ms debounce.
	 */
	@Override
	public boolean canChangeCustomNote() {
		// A custom note needs a registered account that supports presence
		return mAnAccountSupportingPresenceIsRegisteredObservable.blockingFirst();
	}

	/**
	 * Turns an SDK status event into a buddy presence for observers, and drops events for
	 * subscriptions that are not in the map. A canned Other or Unknown is refined from the raw
	 * XML. When passive presence is on and the subscription targets the account's own address,
	 * mPresence is replaced from the event as well.
	 */
	@Override
	public void onIncomingPresenceStatusEvent(SipPresenceSubscription sub, Presence.PresenceEvents.IncomingPresenceStatusEvent e) {
		Log.d(LOG_TAG, "onIncomingPresenceStatusEvent h:" + sub.handle() + " s:" + SdkFieldDecoder.decodePresenceStatus(e.getStatus()));
		PresenceSubInfo si = subscriptions.get(sub);
		if (si == null) {
			Log.w(LOG_TAG, "Incoming presence status for unrecognized subscription " + sub.handle());
			return;
		}

		EPresenceStatus status = TypeMapping.mapCannedStatus(e.getStatus());
		String note = "";

		// The note comes from the nano status update when one is present; both levels of getter
		// may be null.
		if (e.getStatusUpdate() != null && e.getStatusUpdate().getNano() != null) {
			note = e.getStatusUpdate().getNano().note;
		}

		// Map presence state "other" (or unknown) to a real status from the XML
		// "other" => can be mapped to BeRightBack, Away, DoNotDisturb or Available
		if (status == EPresenceStatus.Other || status == EPresenceStatus.Unknown) {
			// The XML result replaces both status and note, so on this path any note from the
			// canned update is discarded.
			Pair<EPresenceStatus, String> statusAndNote = mapOtherPresenceFromXml(e.getXml());
			status = statusAndNote.first;
			note = statusAndNote.second;
        }

        if (status == EPresenceStatus.Unknown) {
        	// if received Unknown presence and prev status was one of busy, available, connected
			// then do not show status dot
			if (mLastSipPresenceRecvd == EPresenceStatus.OnThePhone
					|| mLastSipPresenceRecvd == EPresenceStatus.Available
					|| mLastSipPresenceRecvd == EPresenceStatus.Connected) {
				// Returning here also leaves mLastSipPresenceRecvd unchanged, so later Unknown
				// events keep being suppressed until some other status arrives.
				return;
			}
		}

		mLastSipPresenceRecvd = status;

		// Finds the app account behind this subscription's SDK account, so its own key can be
		// compared with the remote address.
		Account account = getAccounts().getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(sub.getApi().getAccount()));
		String accountName = account.getNickname();
		SipChatParticipantKey key = SipChatParticipantKey.Companion.createFromAccount(account);
		// This is a self-subscription when the account's own key equals the subscription's
		// address. The check runs only when passive presence was on at start.
		if (mFeaturePassivePresence && Objects.equals(key, si.mRemoteAddress)) {
			Log.d(LOG_TAG, "onIncomingPresenceStatusEvent - incoming self presence, a:" + si.mRemoteAddress + " acc:" + accountName);

			// If note is same as the default status, we set an empty note to display the status on the hidden
			// note field since there would be no difference otherwise when showing as status and note
			if (note != null && TextUtils.equals(status.getString(getContext()).toLowerCase(), note.toLowerCase())) {
				note = "";
			}

			OwnPresence prevPresence = mPresence;

			// Unlike updatePresence, nothing is published or saved here; only mPresence and the
			// self-presence observers change.
			mPresence = new OwnPresence(status, note);

			fireOnPresenceUpdate(mPresence, prevPresence);
		}

		Log.d(LOG_TAG, "incoming presence a:" + si.mRemoteAddress + " s:" + status.getString(getContext()) + " n:" + note + " acc:" + accountName);

		// Observers are notified for self-subscriptions too, so the own address also gets a buddy
		// presence.
		BuddyPresence pres = new BuddyPresence(status, note);
		notifyObserver(aObs -> aObs.onRemoteSipEndPresenceChanged(si.mRemoteAddress,
				pres));
	}

	/**
	 * Handles a remote party asking to watch this account. Only type 1300 requests are handled;
	 * other types get no accept or reject here. An accepted request is stored as a 1300 entry,
	 * answered with the last SIP status and note, and mirrored by an outgoing subscription to the
	 * same key. Any other 1300 request is rejected with SIP 404.
	 */
	@Override
	public void onNewPresenceSubscriptionEvent(SipPresenceSubscription sub, Presence.PresenceEvents.NewPresenceSubscriptionEvent e) {
		Log.d(LOG_TAG, "onNewPresenceSubscriptionEvent  h:" + sub.handle() + " t:" + SdkFieldDecoder.decodeSubscriptionType(e.getSubscriptionType()) + " addr: " + e.getRemoteAddress());
		// The SIP form is stripped so that the address can parse as a key.
		String remoteAddress = SipAddressUtils.unSipify(e.getRemoteAddress());

		// We don't care about other types except Watching
		if (e.getSubscriptionType() == 1300) {
			Account account = getAccounts().getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(sub.getApi().getAccount()));

			// authorize only buddies on the account's domain when IM presence is enabled for it
			SipChatParticipantKey key = SipChatParticipantKey.Companion.tryCreateFromString(remoteAddress);
			Server accountServer = Server.Companion.tryCreateFromString(account.getStr(EAccountSetting.Domain));
			// If either the remote key or the account domain fails to parse, the request is
			// rejected; so is a watcher on another domain, even when IM presence is on.
			boolean doIAuthorize
					= key != null
					&& accountServer != null
					&& Objects.equals(accountServer, key.getServer())
					&& account.getBool(EAccountSetting.IsIMPresence);

			if (doIAuthorize) {
				PresenceSubInfo si = new PresenceSubInfo(account.getNickname(), key, 1300);
				subscriptions.put(sub, si);
				// Before any updateSipPresence call this answers with Unknown and an empty note.
				sub.accept(TypeMapping.mapPresenceStatus(mLastStatus), mLastCNote);
				Log.d(LOG_TAG, "Subscription accepted, subscribing to: " + key);
				// subscribe back to the watching buddy
				sipSubscribe(account, key);
			} else {
				sub.reject(EStandardSipStatus.SC_NOT_FOUND.getCode());
			}
		}
	}

	/**
	 * Called by the SDK end event and, with retry 0, by sipAccountDisconnected. A watcher (1300)
	 * entry with no retry is dropped, and the outgoing subscription to the same buddy is ended
	 * too. An outgoing (1310) entry stays in the map here and observers see the buddy as Offline.
	 */
	private void handleSubscriptionEnded(SipPresenceSubscription sub, int aRetryTime) {
		PresenceSubInfo si = subscriptions.get(sub);
		if (si != null) {
			Log.d(LOG_TAG, "handleSubscriptionEnded a:" + si.mRemoteAddress + " t:" + si.mType);

			if (aRetryTime == 0 && si.mType == 1300) {
				// If retryTime is 0, remote side did not suggest we try again
				subscriptions.remove(sub);
				sipUnsubscribe(si.mAccountId, si.mRemoteAddress);
			}

			if (si.mType == 1310) {
				notifyObserver(aObs -> aObs.onRemoteSipEndPresenceChanged(si.mRemoteAddress,
						new BuddyPresence(EPresenceStatus.Offline, "")));
			}
		}
	}

	@Override
	public void onPresenceSubscriptionEndedEvent(SipPresenceSubscription sub,
												 Presence.PresenceEvents.PresenceSubscriptionEndedEvent e) {
		Log.i(LOG_TAG, "onPresenceSubscriptionEndedEvent  h:" + sub.handle() + " end reason:" + SdkFieldDecoder.decodeSubscriptionEndReason(e.getEndReason()) + " retry time:" + e.getRetryTime());
		// The server's retry time is passed on; any nonzero value keeps a watcher entry in the
		// map.
		handleSubscriptionEnded(sub, e.getRetryTime());
	}

	@Override
	public void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription sub,
														Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent e) {
		Log.i(LOG_TAG, "onPresenceSubscriptionStateChangedEvent  h:" + sub.handle() + " state:" + SdkFieldDecoder.decodeSubscriptionState(e.getSubscriptionState()));
		// Only subscriptions in the map are handled. State 1410 shows the buddy as
		// PendingAuthorization, 1400 and 1430 show it as Unknown, and any other state sends
		// nothing.
		if (subscriptions.containsKey(sub)) {
			EPresenceStatus ps = null;
			PresenceSubInfo si = subscriptions.get(sub);
			switch (e.getSubscriptionState()) {
				case 1410:
					ps = EPresenceStatus.PendingAuthorization;
					break;
				case 1400:
				case 1430:
					ps = EPresenceStatus.Unknown;
					break;
			}
			if (ps != null) {
				BuddyPresence pres = new BuddyPresence(ps, "");
				notifyObserver(aObs -> aObs.onRemoteSipEndPresenceChanged(si.mRemoteAddress,
						pres));
			}
		}
	}

	@Override
	public void onPresenceReadyToSendEvent(SipPresenceSubscription sub,
										   Presence.PresenceEvents.PresenceReadyToSendEvent e) {
		// Only logs the outgoing XML; no state changes.
		Log.d(LOG_TAG, "onPresenceReadyToSendEvent, h:" + sub.handle() + e.getXml());
	}

	@Override
	public void onXmppRosterPresenceEvent(XmppRoster aApi, Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent aEvent) {
		// The work is posted to the main handler, so the account lookup and observer calls run on
		// the main thread. A composite canned presence is used directly; otherwise the status is
		// combined across the contact's resources, starting from Offline with an empty note.
		mHandler.post(() -> {
			Account account = getAccounts().getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(aApi.getApi().getAccount()));
			if (account == null) {
				Log.d(LOG_TAG, "onXmppRosterPresenceEvent - acc null or not registered, skip operation");
				return;
			}

			String accName = account.getNickname();
			String remoteAddress = ImpsUtils.getRemoteAddress(aEvent.getRosterItem().getAddress());
			EPresenceStatus status = EPresenceStatus.Offline;
			String note = "";

			if (aEvent.getCompositeCannedPresence() != null) { // composite status
				Xmpproster.XmppCannedPresence presenceCanned = aEvent.getCompositeCannedPresence();
				status = ImpsUtils.getXmppUIPresenceStatusFromSDKCannedStatus(presenceCanned.getStatus());
				note = presenceCanned.getNote();
				Log.d(LOG_TAG, "onXmppRosterPresenceEvent - acc:" + accName + " jid:" + remoteAddress + " " + presenceCanned.getStatus() + " " + status + " " + note);
			} else {
				StringBuilder sb = new StringBuilder("jid: " + remoteAddress + ", res: " + aEvent.getResource()
						+ ", resCount:" +  aEvent.getRosterItem().getResourceCount());
				Xmpproster.RosterItem rosterItem = aEvent.getRosterItem();
				// Strict > keeps the first of equally ranked resources. For example, if one
				// resource has priority 2 and a later one priority 3, the later one's status and
				// text are used. With no resources the result stays Offline.
				if (rosterItem.getResourceCount() > 0) {
					for (Xmpproster.ResourceItem resource : aEvent.getRosterItem().getResourceList()) {
						String resourceNote = resource.getPresenceStatusText();
						int presenceType = resource.getPresenceType();
						int generalActivityType = resource.getUserActivityGeneralType();
						int specificActivityType = resource.getUserActivitySpecificType();
						EPresenceStatus resourcePresence = ImpsUtils.getXmppUIPresenceStatusFromJni(presenceType, generalActivityType, specificActivityType);
						sb.append("[res: " + resource.getResource() + " - "
								+ resourcePresence.getString(getContext())
								+ " (pt:" + presenceType + ", ga:" + generalActivityType + ", sa: " + specificActivityType + ")"
								+ "] ");
						if (ImpsUtils.getAggregationPriority(resourcePresence) > ImpsUtils.getAggregationPriority(status)) {
							status = resourcePresence;
							note = resourceNote;
						}
					}
				}
				Log.d(LOG_TAG, "onXmppRosterPresenceEvent " + sb.toString());
			}

			// A contact appearing offline is reported to observers as plain Offline.
			if (status == EPresenceStatus.AppearOffline) {
				status = EPresenceStatus.Offline;
			}

			BareJid bareJid = BareJid.Companion.from(remoteAddress);
			// An address that cannot become a bare JID ends the handling with no observer call.
			if (bareJid == null) {
				CrashInDebug.with(LOG_TAG, "Failed to create BareJid: " + remoteAddress);
				return;
			}

			// The key pairs the account identifier with the JID, so the same contact on two
			// accounts gives two distinct keys.
			XmppChatParticipantKey cp = new XmppChatParticipantKey(account.getIdentifier(), bareJid);

			final BuddyPresence buddyPresence = new BuddyPresence(status, note);
			notifyObserver(aObs -> aObs.onRemoteXmppEndPresenceChanged(cp, buddyPresence));
		});
	}

	@Override
	public void onXmppRosterSubscriptionRequestEvent(XmppRoster aApi, Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent aEvent) {
		// Subscription requests are only logged; nothing here accepts or rejects them.
		Log.d(LOG_TAG, "onXmppRosterSubscriptionRequestEvent " + aEvent.getAddress());
	}

	@Override
	public void onXmppRosterUnsubscriptionRequestEvent(XmppRoster aApi, Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent aEvent) {
		Log.d(LOG_TAG, "onXmppRosterUnsubscriptionRequestEvent");
	}

	/**
	 * Roster updates and failed updates are ignored; the roster keeps its own state.
	 */
	@Override
	public void onXmppRosterUpdateEvent(XmppRoster aApi, Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent aEvent) {
	}

	@Override
	public void onXmppRosterUpdateFailedEvent(XmppRoster aApi, Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent aEvent) {
	}

	@Override
	public void onXmppRosterErrorEvent(XmppRoster aApi, Xmpproster.XmppRosterEvents.XmppRosterErrorEvent aEvent) {
		Log.d(LOG_TAG, "onXmppRosterErrorEvent");
	}

	/**
	 * Reacts only to SIP accounts whose IsIMPresence setting changed. It pings the
	 * presence-capable stream, then sets up presence when the setting is now on and the account is
	 * registered, or tears it down when the setting is now off.
	 */
	private IAccountsChangeObserver mAccountsChangeObserver = new IAccountsChangeObserver() {
		@Override
		public void onAccountsChanged(AccountsChangeInfo aInfo) {
			for (Account account : aInfo.getUpdatedAccounts()) {
				// We only care about SIP account setting changes for now
				if (account.getType() != EAccountType.Sip
						|| !aInfo.getChangedSettings(account).contains(EAccountSetting.IsIMPresence)) {
					continue;
				}

				// We are removing or adding accounts.. notify the subject
				mAccountIMPresenceSubject.onNext(0);

				if (account.getBool(EAccountSetting.IsIMPresence)) {
					if (account.getState() == ERegistrationState.Registered) {
						sipAccountConnected(account);
					}
				} else {
					sipAccountDisconnected(account);
				}
			}
		}
	};

	private IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {

		@Override
		public void onStateChanged(@NonNull Account aAccount,
								   @NonNull ERegistrationState aState) {

		}

		// Drives setup for each channel. SIP Registered connects presence; Unregistering,
		// Unregistered or RegistrationFailed disconnect it. XMPP Created or proxy Registered
		// attaches roster handlers, and XMPP Deleted or proxy Unregistered detaches them. For
		// either XMPP channel, an overall Registered state then runs xmppAccountConnected.
		@Override
		public void onChannelStateChanged(@NonNull Account aAccount,
										  @NonNull AbstractRegistrationManager.RegistrationChannelId aChannelId,
										  @NonNull IRegistrationChannelState aState) {
			if (aChannelId.getChannel() == ERegistrationChannel.Sip) {
				// The cast relies on the SIP channel reporting ESipRegistrationState; the XMPP and
				// proxy channels are cast the same way below.
				ESipRegistrationState sipState = (ESipRegistrationState) aState;
				if (sipState == ESipRegistrationState.Registered) {
					sipAccountConnected(aAccount);
				} else if (sipState == ESipRegistrationState.Unregistering
						|| sipState == ESipRegistrationState.Unregistered
						|| sipState == ESipRegistrationState.RegistrationFailed) {
					sipAccountDisconnected(aAccount);
				}

			} else if (aChannelId.getChannel() == ERegistrationChannel.Xmpp
					|| aChannelId.getChannel() == ERegistrationChannel.XmppProxy) {
				if (aChannelId.getChannel() == ERegistrationChannel.Xmpp) {
					EXmppRegistrationState xmppState = (EXmppRegistrationState) aState;

					if (xmppState == EXmppRegistrationState.Created) {
						XmppAccount xmppAccount = aAccount.getSdkXmppAccount();
						registerXmppHandlers(aAccount, xmppAccount);
					} else if (xmppState == EXmppRegistrationState.Deleted) {
						XmppAccount xmppAccount = aAccount.getSdkXmppAccount();
						unregisterXmppHandlers(xmppAccount);
					}
				} else if (aChannelId.getChannel() == ERegistrationChannel.XmppProxy) {
					EXmppProxyRegistrationState xmppProxyState = (EXmppProxyRegistrationState) aState;
					if (xmppProxyState == EXmppProxyRegistrationState.Registered) {
						XmppAccount xmppAccount = aAccount.getSdkXmppAccount();
						registerXmppHandlers(aAccount, xmppAccount);
					} else if (xmppProxyState == EXmppProxyRegistrationState.Unregistered) {
						XmppAccount xmppAccount = aAccount.getSdkXmppAccount();
						unregisterXmppHandlers(xmppAccount);
					}
				}
				// Checked after the handler step, so a proxy channel that has just registered
				// already has its roster handler when the roster is reconnected.
				if (aState.getState() == ERegistrationState.Registered) {
					xmppAccountConnected(aAccount);
				} else if (aState.getState() == ERegistrationState.Unregistered
						|| aState.getState() == ERegistrationState.RegistrationFailed) {
				}
			}
		}
	};

	/**
	 * Sets up SIP presence for a registered account: a publication when the account is a presence
	 * agent, this object as subscription handler, and buddy subscriptions once per connection. It
	 * returns early when the account is disabled, IMPS was off at start, IsIMPresence is off, a
	 * tunnel account is enabled, or there is no SDK SIP account.
	 */
	private void sipAccountConnected(Account account) {
		Log.i(LOG_TAG, "accountConnected " + account.getIdentifier());

		// Ignore presence messages if account is not enabled or if strettoTunnel is enabled for this account
		if (!account.isEnabled()) {
			Log.e(LOG_TAG, "accountConnected - Unexpected case, account is disabled " + account.getIdentifier());
			return;
		}

		boolean isIMPSEnabled = mImpsEnabled && account.getBool(EAccountSetting.IsIMPresence)
				&& !account.isStrettoTunnelAccountEnabled();

		Log.d(LOG_TAG, "accountConnected - IMPS: " + isIMPSEnabled + " SMS: " + account.getBool(EAccountSetting.IsSMS));

		// if we dont support instant messaging, we won't support presence
		if (!isIMPSEnabled) {
			return;
		}

		Log.d(LOG_TAG, "IMPS is enabled for account: " + account.getIdentifier());

		// Retrieve presence api
		SipAccount sipAccount = account.getSdkSipAccount();
		if (sipAccount == null) {
			Log.e(LOG_TAG, "Unable to retrieve SIP account");
			return;
		}

		SipPresenceApi papi = SipPresenceApi.get(sipAccount);

		// Create publication for account
		if (account.getBool(EAccountSetting.IsPresenceAgent)) {
			// Removing before adding keeps a repeated connect from adding the shared publication
			// handler twice.
			papi.removePublicationHandler(mSipPresencePublicationHandler);
			papi.addPublicationHandler(mSipPresencePublicationHandler);

			Log.i(LOG_TAG, "PublishPresence:  Attempt to create publication");
			SipPresencePublication pub =
					papi.createPublication(account.getInt(EAccountSetting.PublishRefresh));
			Log.i(LOG_TAG, "PublishPresence: create publication finished");
			// Stored per account so that updateSipPresence can publish through it and
			// sipAccountDisconnected can end it.
			publications.put(account, pub);
		}

		// Probably cheaper to do this than prove that it isn't necessary
		papi.addSubscriptionHandler(this);

		// Subscribe to all our buddies
		if (getAccountBuddySubscribed(account.getNickname())) {
			Log.d(LOG_TAG, "accountConnected - buddies already subscribed.");
			return;
		}

		// subscribeSipBuddies does its work 100 ms later on the main handler, but the flag below
		// is set now, so a second connect within that window returns early above.
		subscribeSipBuddies(account);

		// The self-subscription is made here and again inside the delayed task. The second call
		// finds the existing 1310 entry through findSub and adds nothing.
		if (mFeaturePassivePresence) {
			SipChatParticipantKey cp = SipChatParticipantKey.Companion.createFromAccount(account);
			Log.d(LOG_TAG, "accountConnected - Subscribing to self " + cp + " on account " + account.getIdentifier());
			sipSubscribe(account, cp);
		}

		setAccountBuddySubscribed(account.getNickname(), true);
	}

	/**
	 * Acts only for an enabled account that uses push notifications and has an SDK XMPP account;
	 * its roster presence is refreshed through reConnectRoster. Other XMPP accounts get buddy
	 * presence only from roster events.
	 */
	private void xmppAccountConnected(Account account) {
		Log.i(LOG_TAG, "accountConnected " + account.getIdentifier());

		// Ignore presence messages if account is not enabled
		if (!account.isEnabled()) {
			Log.e(LOG_TAG, "accountConnected - Unexpected case, account is disabled " + account.getIdentifier());
			return;
		}

		// Reconnect the roster when push notifications are used
		XmppAccount xmppAccount = account.getSdkXmppAccount();
		if (xmppAccount != null && account.getBool(EAccountSetting.UsePushNotifications)) {
			Log.d(LOG_TAG, "accountConnected - reconnectRoster");
			reConnectRoster(account, xmppAccount);
		}
	}

	/**
	 * Undoes sipAccountConnected. It ends the publication and detaches this handler. If buddies
	 * were subscribed, it also ends every subscription made through this account's presence API,
	 * shows those buddies as Unknown and clears the flag. The buddies are then subscribed again
	 * through a registered account for the same domain, if one is found.
	 */
	private void sipAccountDisconnected(Account account) {
		String accountName = account.getNickname();
		Log.i(LOG_TAG, "accountDisConnected. Reset buddy subscribe flag for account: " + accountName);

		// Retrieve sip sipAccount, api, and publication match with our account
		SipAccount sipAccount = account.getSdkSipAccount();
		if (sipAccount == null) {
			return;
		}

		SipPresenceApi sipPresenceApi = SipPresenceApi.get(sipAccount);
		if (sipPresenceApi == null) {
			return;
		}

		// Attempt to remove publication
		if (account.getBool(EAccountSetting.IsPresenceAgent)) {
			Log.i(LOG_TAG, "accountDisConnected - remove publication");
			SipPresencePublication publication = publications.remove(account);
			if (publication != null)
				publication.end();

			sipPresenceApi.removePublicationHandler(mSipPresencePublicationHandler);
		}

		// Remove all subscriptions that come from this sipPresenceApi
		sipPresenceApi.removeSubscriptionHandler(this);

		// Skip if buddies are already unsubscribed
		if (!getAccountBuddySubscribed(accountName)) {
			return;
		}

		// The live entry set of the concurrent map is iterated while entries are removed from it;
		// the map allows this without throwing.
		Set<Map.Entry<SipPresenceSubscription, PresenceSubInfo>> entries = subscriptions.entrySet();
		List<SipChatParticipantKey> btsToSubscribe = new ArrayList<>();
		List<SipPresenceSubscription> subs = new ArrayList<>(subscriptions.keySet());
		for (Map.Entry<SipPresenceSubscription, PresenceSubInfo> item : entries) {
			if (item.getKey().getApi() == sipPresenceApi) {
				item.getKey().end();
				// Runs with retry 0 before removal. For a 1300 entry it also ends the matching
				// 1310 subscription; for a 1310 entry observers first hear Offline, then the
				// Unknown below.
				handleSubscriptionEnded(item.getKey(), 0);
				subscriptions.remove(item.getKey());
				// Addresses of both watcher and outgoing entries are collected, so a buddy with
				// both appears twice. The second sipSubscribe finds the first and adds nothing.
				btsToSubscribe.add(item.getValue().mRemoteAddress);
				notifyObserver(aObs -> aObs.onRemoteSipEndPresenceChanged(item.getValue().mRemoteAddress,
						new BuddyPresence(EPresenceStatus.Unknown, "")));
			}
		}

		setAccountBuddySubscribed(accountName, false);

		// The replacement account is chosen by this account's domain, not by each buddy's server.
		Server server = Server.Companion.tryCreateFromString(account.getStr(EAccountSetting.Domain));
		if (server != null) {
			Optional<Account> registeredAccountForServerOpt = getSipBuddyAccounts().findRegisteredAccountForServer(server);
			if (registeredAccountForServerOpt.getHasValue()) {
				for (SipChatParticipantKey btk : btsToSubscribe) {
					sipSubscribe(registeredAccountForServerOpt.getValue(), btk);
				}
			}
		}
	}

	/**
	 * Adds this object as roster handler only once, using the contains check. It creates the
	 * account's roster, stored by nickname, when none exists, except for push-notification
	 * accounts, whose roster is created in reConnectRoster from the handle the proxy reports.
	 */
	private void registerXmppHandlers(Account account, XmppAccount xmppAccount) {
		if (xmppAccount == null) {
			Log.e(LOG_TAG, "xmppAccount not present");
			return;
		}

		Log.d(LOG_TAG, "registerXmppHandlers");

		XmppApiRoster xmppApiRoster = XmppApiRoster.get(xmppAccount);
		if (xmppApiRoster != null) {
			if (!xmppApiRoster.getHandlers().contains(this)) {
				xmppApiRoster.addHandler(this);
			}

			// Used XmppProxyRoster if push notification enabled
			XmppRoster roster = ImpsUtils.getXmppRoster(account.getNickname());
			// Create XmppRoster only if we are not connecting push notification proxy server.
			if (roster == null && !account.getBool(EAccountSetting.UsePushNotifications)) {
				ImpsUtils.createXmppRoster(account.getNickname(), XmppApiRoster.get(xmppAccount));
			}
		} else {
			Log.e(LOG_TAG, "Unable to retrieve xmppApiRoster for account - " + xmppAccount.handle().get());
		}
	}

	/**
	 * Detaches only the handler; the roster created in registerXmppHandlers is left in place.
	 */
	private void unregisterXmppHandlers(XmppAccount xmppAccount) {
		if (xmppAccount == null) {
			Log.e(LOG_TAG, "xmppAccount missing.");
			return;
		}

		Log.d(LOG_TAG, "unregisterXmppHandlers");

		XmppApiRoster xmppApiRoster = XmppApiRoster.get(xmppAccount);
		if (xmppApiRoster != null) {
			if (xmppApiRoster.getHandlers().contains(this)) {
				xmppApiRoster.removeHandler(this);
			}
		}
	}

	private void reConnectRoster(final Account account, final XmppAccount xmppAcc) {
		XmppRosterJsonProxy jsonRoster = (XmppRosterJsonProxy) ImpsUtils.getXmppRoster(account.getNickname());
		// Adds a one-shot JSON roster handler to the cloud XMPP phone on the main thread. Each
		// callback removes the handler first, so only the first roster-state or roster-items event
		// is processed.
		mHandler.post(() -> XmppApiRoster.addHandler(BriaGraph.INSTANCE.getCloudServicesManager().getCloudXmppPhone(), new XmppRosterJsonHandler.XmppRosterJsonHandlerAdapter() {
			@Override
			public void onRosterState(Xmpproster.XmppRosterJsonEvents.XmppRosterStateEvent roster) {
				XmppApiRoster.removeHandler(this); // We only need one event

				List<Xmpproster.XmppRosterJsonEvents.XmppRosterState> rosters = roster.getXmppRosterStates();
				Log.d(LOG_TAG, "Roster state count = " + rosters.size());

				// Update accounts presence .
				for (Xmpproster.XmppRosterJsonEvents.XmppRosterState item : rosters) {
					int accountHandle = item.getXmppAccountHandle();
					// States for other XMPP accounts in the same event are skipped by comparing
					// SDK handles.
					if (accountHandle != xmppAcc.handle().get()) {
						Log.d(LOG_TAG, "Account handles do not match, accountHandle = " + accountHandle + " xmppAcc.handle().get() = " + xmppAcc.handle().get());
						continue;
					}

					// The first roster state seen for this account creates its roster from the
					// handle the proxy reports, which registerXmppHandlers skipped for push
					// accounts.
					if (ImpsUtils.getXmppRoster(account.getNickname()) == null) {
						ImpsUtils.createXmppRoster(account.getNickname(), XmppApiRoster.get(xmppAcc), item.getXmppRosterHandle());
					}

					List<Xmpproster.RosterItem> rosterItemList = item.getRosterItems();
					Log.d(LOG_TAG, "Roster item count = " + rosterItemList.size());

					updateXmppPushRosterPresence(rosterItemList, account);
				}
			}
			@Override
			public void onRosterItems(Xmpproster.XmppRosterJsonEvents.XmppRosterItemsEvent aRosterItems) {
				// This event is not checked against any account handle, so every item in it is
				// attributed to this account.
				XmppApiRoster.removeHandler(this);

				List<Xmpproster.RosterItem> rosterItems = aRosterItems.getRosterItems();
				Log.d(LOG_TAG, "Roster item count = " + rosterItems.size());

				updateXmppPushRosterPresence(rosterItems, account);
			}
		}));
	}

	/**
	 * Applies the same per-resource combining as onXmppRosterPresenceEvent to each roster item and
	 * fires one observer call per item whose address parses. Unlike that path, it runs on the
	 * caller's thread and never uses a composite canned presence.
	 */
	final void updateXmppPushRosterPresence(List<Xmpproster.RosterItem> rosterItems, final Account account) {
		for( Xmpproster.RosterItem rosterItem : rosterItems ) {
			String remoteAddr = ImpsUtils.getRemoteAddress(rosterItem.getAddress());
			EPresenceStatus presenceJni = EPresenceStatus.Offline;
			String note = "";

			// getResource(0) is only read when the item has at least one resource.
			StringBuilder sb = new StringBuilder("jid: " + remoteAddr + ", res: " + (rosterItem.getResourceCount() > 0 ? rosterItem.getResource(0) : "") + ", resCount:" +  rosterItem.getResourceCount());

			if (rosterItem.getResourceCount() > 0) {
				for (Xmpproster.ResourceItem resource : rosterItem.getResourceList()) {
					String resourceNote = resource.getPresenceStatusText();
					int presenceType = resource.getPresenceType();
					int generalActivityType = resource.getUserActivityGeneralType();
					int specificActivityType = resource.getUserActivitySpecificType();
					EPresenceStatus resourcePresence = ImpsUtils.getXmppUIPresenceStatusFromJni(presenceType, generalActivityType, specificActivityType);
					sb.append("[res: " + resource.getResource() + " - "
							+ resourcePresence.getString(getContext())
							+ " (pt:" + presenceType + ", ga:" + generalActivityType + ", sa: " + specificActivityType + ")"
							+ "] ");
					// Starting from Offline, a resource replaces the current pick only when its
					// priority is strictly higher.
					if (ImpsUtils.getAggregationPriority(resourcePresence) > ImpsUtils.getAggregationPriority(presenceJni)) {
						presenceJni = resourcePresence;
						note = resourceNote;
					}
				}
			}
			Log.d(LOG_TAG, "getRosterState() " + sb.toString());

			if (presenceJni == EPresenceStatus.AppearOffline) {
				presenceJni = EPresenceStatus.Offline;
			}

			Log.d(LOG_TAG, "firing remote presence changed");

			BareJid bareJid = BareJid.Companion.from(remoteAddr);
			if (bareJid == null) {
				CrashInDebug.with(LOG_TAG, "Could not create BareJid: " + remoteAddr);
				// continue rather than return, so one bad address skips only its own item.
				continue;
			}

			// Fire
			XmppChatParticipantKey cp = new XmppChatParticipantKey(account.getIdentifier(), bareJid);
			final BuddyPresence buddyPresence = new BuddyPresence(presenceJni, note);

			notifyObserver(aObs -> aObs.onRemoteXmppEndPresenceChanged(
					cp,
					buddyPresence
			));
		}
	}

	/**
	 * Runs 100 ms later on the main handler. It subscribes to every stored extension on the
	 * account's domain, and to the account itself under passive presence, then sets the flag that
	 * sipAccountConnected already set. Extensions that do not parse as keys are reported through
	 * CrashInDebug and skipped.
	 */
	private void subscribeSipBuddies(final Account sipAccount) {
		// subscribe to the buddies shortly after the account got registered
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String accountName = sipAccount.getNickname();
				Log.d(LOG_TAG, "subscribeSipBuddies - connecting on all buddies, acc " + sipAccount.getIdentifier());
				for (String extension : ContactsDB.get(getContext()).getExtensions(sipAccount.getStr(EAccountSetting.Domain))) {
					SipChatParticipantKey cp = SipChatParticipantKey.Companion.tryCreateFromString(extension);
					if (cp != null) {
						Log.d(LOG_TAG, "subscribeSipBuddies - subscribing to " + cp + " on account " + accountName);
						sipSubscribe(sipAccount, cp);
					} else {
						CrashInDebug.with(LOG_TAG, "Could not create key: " + extension);
					}
				}

				if (mFeaturePassivePresence) {
					SipChatParticipantKey cp = SipChatParticipantKey.Companion.createFromAccount(sipAccount);
					Log.d(LOG_TAG, "subscribeSipBuddies - subscribing to self " + cp + " on account " + accountName);
					sipSubscribe(sipAccount, cp);
				}

				setAccountBuddySubscribed(accountName, true);
			}
		}, 100);
	}

	/**
	 * Linear scan that returns the first entry matching every filter. A null api matches any API
	 * and type -1 matches any type; the address is compared null-safely and the nickname exactly.
	 * Returns null when nothing matches.
	 */
	private SipPresenceSubscription findSub(SipPresenceApi api, String aAccountName, SipChatParticipantKey rem, int type) {
		for (Map.Entry<SipPresenceSubscription, PresenceSubInfo> item : subscriptions.entrySet()) {
			if (api == null || api.equals(item.getKey().getApi())) {
				if (type == -1 || item.getValue().mType == type) {
					if (Objects.equals(rem, item.getValue().mRemoteAddress) && item.getValue().mAccountId.equals(aAccountName)) {
						return item.getKey();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Sends own status over SIP for one account. It publishes through the account's publication,
	 * if there is one, then notifies each accepted watcher (1300) whose server equals the
	 * account's domain. mLastStatus and mLastCNote are overwritten on every call, so the last SIP
	 * account processed decides what new watchers receive.
	 */
	private void updateSipPresence(Account aAccount, EPresenceStatus aStatus, String aNote) {
		String note = aNote;
		// If Telefonica and the status is busy, we hard code the text as "Do Not Disturb"
		if ((aAccount.getInt(EAccountSetting.GenbandPresenceMode) == Telefonica.GENBAND_PRESENCE_MODE_TELEFONICA
				|| aAccount.getInt(EAccountSetting.GenbandPresenceMode) == Telefonica.GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE)
				&& aStatus == EPresenceStatus.DoNotDisturb) {
			note = Telefonica.TELEFONICA_DND_TEXT;
		}

		mLastStatus = aStatus;
		int status = TypeMapping.mapPresenceStatus(mLastStatus);
		mLastCNote = note;

		// Publication
		SipPresencePublication pub = publications.get(aAccount);
		if (pub != null) {
			Log.i(LOG_TAG, "PublishPresence publish status = " + status);
			pub.publish(status, mLastCNote);
		}

		// A domain that fails to parse gives null, and Objects.equals then matches only watchers
		// whose key server is also null.
		Server server = Server.Companion.tryCreateFromString(aAccount.getStr(EAccountSetting.Domain));

		for (Map.Entry<SipPresenceSubscription, PresenceSubInfo> item : subscriptions.entrySet()) {
			if (item.getValue().mType == 1300
					&& Objects.equals(server, item.getValue().mRemoteAddress.getServer())){
				item.getKey().notify(status, mLastCNote);
			}
		}
	}

	/**
	 * Maps the UI status to the SDK canned value and publishes it with the note, sending an empty
	 * note for null. An account without an SDK XMPP account is only logged.
	 */
	private void updateXmppPresence(Account aAccount, EPresenceStatus aStatus, String aNote) {
		Log.i(LOG_TAG, "updateXmppPresence " + aAccount.getNickname() + " " + aStatus + "  " + aNote);

		XmppAccount xmppAccount = aAccount.getSdkXmppAccount();
		if (xmppAccount != null) {
			int presence = ImpsUtils.getXmppSDKCannedPresenceFromUiPresence(aStatus);
			Log.i(LOG_TAG, "updateXmppPresence " + presence + " " + aNote);
			xmppAccount.publishCannedPresence(presence, aNote == null ? "" : aNote);
		} else {
			Log.i(LOG_TAG, "updateXmppPresence no account");
		}
	}

	/**
	 * Return subscribed flag with account name
	 */
	private boolean getAccountBuddySubscribed(String accountName) {
		Boolean value = mAccBuddySubscribed.get(accountName);
		return (value != null) ? value : false;
	}

	/**
	 * Set subscribed flag with accountName
	 */
	private void setAccountBuddySubscribed(String accountName, boolean subscribed) {
		mAccBuddySubscribed.put(accountName, subscribed);
	}

	private SipPresencePublicationHandler mSipPresencePublicationHandler
			= new SipPresencePublicationHandler() {
		@Override
		public void onPublicationSuccess(SipPresencePublication pub,
										 Presence.PresenceEvents.PresencePublicationSuccessEvent e) {
			Log.i(LOG_TAG, "PublishPresence: publication success = " + e);
		}

		@Override
		public void onPublicationFailure(SipPresencePublication pub,
										 Presence.PresenceEvents.PresencePublicationFailureEvent e) {
			Log.i(LOG_TAG, "PublishPresence: publication failure = " + e.getReason());
			// A failed publication is removed from the map and ended, so later updates skip
			// publishing for that account until sipAccountConnected creates a new one.
			publications.values().remove(pub);
			pub.end();
		}

		@Override
		public void onPublicationRemove(SipPresencePublication pub,
										Presence.PresenceEvents.PresencePublicationRemoveEvent e) {
			Log.i(LOG_TAG, "PublishPresence: publication remove = " + e);
		}
	};

	@Override
	public IObservable<ISelfPresenceUpdateObserver> getSelfPresenceUpdateObservable() {
		return this.mSelfPresenceUpdateObservable;
	}

	/**
	 * Callers set mPresence before calling this, so an observer that calls getPresence sees the
	 * new value.
	 */
	private void fireOnPresenceUpdate(final OwnPresence aBrandedPresence, final OwnPresence oldBrandedPresence) {
		mSelfPresenceUpdateObservable.notifyObservers(
				o -> o.onPresenceUpdate(aBrandedPresence, oldBrandedPresence)
		);
	}

	/**
	 * Reacts only to the ImPresence setting. Turning it off disables enabled XMPP accounts and
	 * tears down presence on registered SIP accounts that have IM presence. Turning it on restores
	 * accounts marked EnabledBefore.
	 */
	private ISettingsObserver mSettingsObserver = new ISettingsObserver() {
		@Override
		public void onSettingsChanged(Set<ESetting> changedSettings) {
			if (changedSettings.contains(ESetting.ImPresence)) {
				boolean imPresenceEnabled = getSettings().getBool(ESetting.ImPresence);
				Log.d(LOG_TAG, "ImPresence is now " + imPresenceEnabled);
				// Turning IM presence off disables XMPP accounts and marks them EnabledBefore so
				// they can be re-enabled later (the mark is stored after the disable, which clears
				// it); SIP accounts stay registered and only drop presence.
				if (!imPresenceEnabled) {
					for (Account account : getAccounts().getAccounts()) {
						if (account.isEnabled()) {
							if (account.getType() == EAccountType.Xmpp) {
								getAccounts().disableAccount(account);
								AccountData.Transaction mark = account.getData().getTransaction();
								mark.set(EAccountSetting.EnabledBefore, true);
								getAccounts().updateAccount(account, mark);
							} else if (account.getType() == EAccountType.Sip
									&& account.getBool(EAccountSetting.IsIMPresence)
									&& account.getState() == ERegistrationState.Registered) {
								sipAccountDisconnected(account);
							}
						}
					}
				} else {
					// Only disabled accounts marked EnabledBefore are considered. For XMPP, the
					// mark is cleared directly on the account data, not through a transaction as
					// on the disable path, and then the account is enabled.
					for (Account account : getAccounts().getAccounts()) {
						if (!account.isEnabled()
								&& account.getBool(EAccountSetting.EnabledBefore)) {
							if (account.getType() == EAccountType.Xmpp) {
								account.getData().set(EAccountSetting.EnabledBefore, false);
								getAccounts().enableAccount(account);
							} else if (account.getType() == EAccountType.Sip
									&& account.getBool(EAccountSetting.IsIMPresence)
									&& account.getState() == ERegistrationState.Registered) {
								sipAccountConnected(account);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Derives status and note from the raw presence XML by plain string search. An rpid:other
	 * value equal to the localized be-right-back string gives BeRightBack. With the feature
	 * setting checked below, any other value gives Away for basic open or DoNotDisturb for basic
	 * closed, with the value as the note; for example, "In a meeting" with closed gives
	 * DoNotDisturb and that note. Without rpid:other, XML containing a tuple maps open to
	 * Available and closed to Away. Anything else stays Unknown with an empty note.
	 */
	private Pair<EPresenceStatus, String> mapOtherPresenceFromXml(String aXml) {
		EPresenceStatus presence = EPresenceStatus.Unknown;
		String note = "";

		final String PRESENCE = "rpid:other";
		final String BASIC =  "basic";

		String value = findTagValueInXml(aXml, PRESENCE);	// try for RPID element
		if (!TextUtils.isEmpty(value)) {
			if (value.equalsIgnoreCase(getContext().getString(R.string.pr_status_be_right_back))) {
				presence = EPresenceStatus.BeRightBack;
			} else {
				if (getSettings().getBool(ESetting.FeatureGenband)) {
					// find basic element
					String basicValue = findTagValueInXml(aXml, BASIC);
					if (basicValue.equalsIgnoreCase("open")) {
						presence = EPresenceStatus.Away;
						note = value;
					} else if (basicValue.equalsIgnoreCase("closed")) {
						presence = EPresenceStatus.DoNotDisturb;
						note = value;
					}
				}
			}
		} else if (aXml.contains("<tuple")) {
			String status = findTagValueInXml(aXml, BASIC);	// find basic element
			if (!TextUtils.isEmpty(status)) {
				if (status.equalsIgnoreCase("open")) {
					presence = EPresenceStatus.Available;
				} else if (status.equalsIgnoreCase("closed")) {
					presence = EPresenceStatus.Away;
				}
			}
		}

		return new Pair<EPresenceStatus, String>(presence, note);
	}

	/**
	 * Returns the text between the first exact opening tag and the next matching closing tag, or
	 * an empty string if either is missing. Tags with attributes or a different prefix do not
	 * match: for "basic", "<basic>open</basic>" gives "open", but "<p:basic>open</p:basic>" gives
	 * "".
	 */
	private String findTagValueInXml(String aXml, String aTagValue) {
		String removeStart = "<" + aTagValue + ">";
		String removeEnd = "</" + aTagValue + ">";
		String resultString = null;

		int startIndex = aXml.indexOf(removeStart);
		if (startIndex != -1) {
			int endIndex = aXml.indexOf(removeEnd, startIndex + removeStart.length());
			if (endIndex != -1) {
				resultString = aXml.substring(startIndex + removeStart.length(), endIndex);
			}
		}
		return resultString == null ? "" : resultString;
	}

	/**
	 * Returns this controller, which implements its own events interface.
	 */
	@Override
	public IPresenceCtrlEvents getEvents() {
		return this;
	}
}
