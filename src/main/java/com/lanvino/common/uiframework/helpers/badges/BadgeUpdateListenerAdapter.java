/*
 * Turns events from accounts, registration, SSM, settings, remote sync, own presence,
 * buddy-request counts, the call log and IM data into calls on one BadgeChangeListener that name
 * the badge to refresh. Only a BadgeId is passed, never the new badge value. The constructor
 * attaches every source and destroy detaches the same sources and disposes both Rx subscriptions
 * before dropping the listener. Some events touch two badges and a few are ignored.
 */
package com.lanvino.common.uiframework.helpers.badges;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.mwi.IMwiObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver;
import com.lanvino.common.controller.presence.ISelfPresenceUpdateObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.remotesync.IRemoteSyncObserver;
import com.lanvino.common.controller.remotesync.RemoteSync;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.ssm.SsmUpdate;
import com.lanvino.common.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BadgeUpdateListenerAdapter
    implements
        IAccountsCtrlObserver,
        ISsmControllerObserver,
        ISettingsObserver,
        IBuddyCtrlObserver,
        IRemoteSyncObserver,
        IMwiObserver
{
    private static final String TAG = "BadgeUpdateListenerAdapter";

    /**
     * Not final because destroy clears it. Every callback dereferences it, so events must stop
     * arriving before destroy nulls it.
     */
    private BadgeChangeListener mListener;
    private final BuddyRequests mBuddyRequests;
    /**
     * Only these four settings are passed to the settings controller. onSettingsChanged maps the
     * first two to SETTINGS and the last two to CHAT.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(
            ESetting.ForwardCalls,
            ESetting.ForwardToNumber,
            ESetting.ImPresence,
            ESetting.Sms
    );

    /**
     * A change of the user's own presence refreshes the CHAT badge. It is kept in a field so
     * destroy can detach the same instance.
     */
    private ISelfPresenceUpdateObserver mSelfPresenceUpdateObserver = new ISelfPresenceUpdateObserver() {
        @Override
        public void onPresenceUpdate(OwnPresence oldPresence, OwnPresence newPresence) {
            mListener.onBadgeInfoChanged(BadgeId.CHAT);
        }
    };

    /**
     * Any change in the pending buddy-request count refreshes the CONTACTS badge. Both counts are
     * ignored.
     */
    private IBuddyRequestNumberObserver mBuddyRequestNumberObserver = new IBuddyRequestNumberObserver() {
        @Override
        public void onBuddyRequestNumberChanged(int oldBuddyRequestNumber, int newBuddyRequestNumber) {
            mListener.onBadgeInfoChanged(BadgeId.CONTACTS);
        }
    };

    /**
     * Null until the call-log subscription is made. dispose() tolerates null.
     */
    @Nullable
    private Disposable mCountOfUnreadMissedCallsDisposable;
    /**
     * Stays null when no IM data exists at construction time.
     */
    @Nullable
    private Disposable mImDataChangedDisposable;

    /**
     * Notified whenever the information shown on a badge may have changed.
     */
    public interface BadgeChangeListener {
        void onBadgeInfoChanged(BadgeId badge);
    }

    /**
     * The listener is stored before any source is attached, so a callback fired during attachment
     * already finds it.
     */
    public BadgeUpdateListenerAdapter(@NonNull BadgeChangeListener listener, @NonNull Observables observables, @NonNull Controllers controllers, BuddyRequests buddyRequests) {
        mListener = listener;
        mBuddyRequests = buddyRequests;

        // Begin observing other controllers/observables:
        observables.accounts.attachWeakObserver(this);
        controllers.presence.getSelfPresenceUpdateObservable().attachWeakObserver(mSelfPresenceUpdateObserver);
        mBuddyRequests.getBuddyRequestNumberObservable().attachWeakObserver(mBuddyRequestNumberObserver);
        observables.ssm.attachWeakObserver(this);
        observables.buddy.attachWeakObserver(this);

        // Each emitted count triggers a HISTORY refresh, and the count itself is discarded. An
        // error is only logged, and under Rx rules it ends the subscription.
        mCountOfUnreadMissedCallsDisposable = controllers.callLog.getApi()
                .getCountOfUnreadMissedCalls()
                .subscribe(integer -> mListener.onBadgeInfoChanged(BadgeId.HISTORY),
                        throwable -> Log.e(TAG, "CallLogApi error", throwable));
        RemoteSync.attachObserver(this);
        // The observed-setting set limits which changes reach onSettingsChanged.
        controllers.settings.attachObserver(this, mObservedSettings);

        // The check runs once. If IM data appears later, IM changes never refresh CHAT for this
        // instance.
        if (controllers.im.getImData() != null) {
            // Three change streams are merged, then sample keeps at most the latest event per 500
            // ms window. For example, ten changes inside one window give a single CHAT refresh.
            // The refresh runs on an io thread, so the listener is called off the main thread.
            mImDataChangedDisposable = controllers.im.getImData().getObservableOnDataChanged()
                    .mergeWith(Controllers.get().im.getImData().getChatRoomRepo().getDataChangedObservable())
                    .mergeWith(Controllers.get().im.getImData().getObservableOnCounterChanged())
                    .sample(500, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(aVoid -> mListener.onBadgeInfoChanged(BadgeId.CHAT),
                            throwable -> Log.e(TAG, "Throwable: " + throwable.getMessage()));
        }
    }

    /**
     * Detaches all observers, disposes the subscriptions and releases the listener.
     */
    public void destroy(@NonNull Observables observables, @NonNull Controllers controllers) {
        // Mirrors the constructor's attachments one for one. Settings are detached without passing
        // the setting set.
        observables.accounts.detachObserver(this);
        controllers.presence.getSelfPresenceUpdateObservable().detachObserver(mSelfPresenceUpdateObserver);
        mBuddyRequests.getBuddyRequestNumberObservable().detachObserver(mBuddyRequestNumberObserver);
        observables.ssm.detachObserver(this);
        observables.buddy.detachObserver(this);
        RemoteSync.detachObserver(this);
        controllers.settings.detachObserver(this);
        dispose(mImDataChangedDisposable);
        dispose(mCountOfUnreadMissedCallsDisposable);

        // Cleared last, after every source is detached and both subscriptions are disposed.
        mListener = null;
    }

    // ================================================
    // IAccountsCtrlObserver
    // ================================================

    @Override
    public void onAccountsChanged(AccountsChangeInfo aChangeInfo)   {
        // Any change to the account set refreshes SETTINGS.
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    @Override
    public void onMwiCountChanged(Account account) {
        // A message-waiting count change affects only the PHONE badge.
        mListener.onBadgeInfoChanged(BadgeId.PHONE);
    }

    @Override
    public void onStateChanged(@NonNull Account aAccount,@NonNull  ERegistrationState aNewState) {
        // A registration state change can alter both the phone and the settings badge, so both are
        // refreshed.
        mListener.onBadgeInfoChanged(BadgeId.PHONE);
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    /**
     * Per-channel state changes do not refresh any badge.
     */
    @Override
    public void onChannelStateChanged(
            @NonNull  Account aAccount, @NonNull AbstractRegistrationManager.RegistrationChannelId aAudioChannelId, @NonNull IRegistrationChannelState aNewState)
    {
        // Not interested.
    }

    // ================================================
    // ISsmControllerObserver
    // ================================================

    @Override
    public void onSsmUpdate(SsmUpdate aSsmUpdate)
    {
        // Every SSM update refreshes SETTINGS, whatever its content.
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    // ================================================
    // IBuddyCtrlObserver
    // ================================================

    @Override
    public void onBuddyListUpdated() {};

    /**
     * Buddy events reach this adapter but refresh no badge. Buddy-request counts arrive through
     * the separate observer instead.
     */
    @Override
    public void onBuddyPresenceChanged(Buddy aBuddy) {};

    @Override
    public void onFetchRangeCompleted() {};

    // ================================================
    // ISettingsObserver
    // ================================================

    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings) {
        // The two call-forwarding settings map to SETTINGS. A single change set can refresh both
        // SETTINGS and CHAT.
        if (aChangedSettings.contains(ESetting.ForwardCalls) || aChangedSettings.contains(ESetting.ForwardToNumber)) {
            mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
        }
        // Presence and SMS settings map to CHAT.
        if (aChangedSettings.contains(ESetting.ImPresence) || aChangedSettings.contains(ESetting.Sms)) {
            mListener.onBadgeInfoChanged(BadgeId.CHAT);
        }
    };

    // ================================================
    // IRemoteSyncObserver
    // ================================================

    @Override
    public void onRemoteSyncCompleted() {
        // A completed sync is the only remote-sync event that refreshes CHAT.
        mListener.onBadgeInfoChanged(BadgeId.CHAT);
    }

    /**
     * Every other remote-sync event, errors and connection changes included, refreshes SETTINGS.
     */
    @Override
    public void onSyncableAccountsChanged() {
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }


    @Override
    public void onSyncError(String errorCode, String errorMessage) {
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    @Override
    public void onConnected() {
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    @Override
    public void onDisconnected() {
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    @Override
    public void onSyncAccountsDisabled() {
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    @Override
    public void onRegisterSmsApiAccount() {
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    // ============================================================================================
    // Utils
    // ============================================================================================

    private void dispose(@Nullable Disposable disposable) {
        // Either subscription may never have been created, so null is skipped.
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
