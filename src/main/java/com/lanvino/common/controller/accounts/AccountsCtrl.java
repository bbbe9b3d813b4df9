/*
 * Bridges the accounts store, reached through Accounts.get with the app context, to this
 * controller's observers and to the rest of the app. Store events arrive through two forwarding
 * observers, which onStartCtrl attaches. They are re-sent to this controller's observers through
 * notifyObserver. Lifecycle hooks drive the store: registration starts once the SIP stack is
 * ready, background and foreground changes are passed on, and billing changes become licence
 * updates. The account methods hand each call to the store, and onDestroyCtrl detaches the
 * forwarders before destroying the store.
 */
package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsShutdownReadyListener;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.ILicenseChecker;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.mwi.IMwi;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.sdkwrapper.SipStackManager;

import java.util.List;

public class AccountsCtrl
        extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions>
        implements IAccountsCtrlActions
{
    private static final String     TAG = "AccountsCtrl";
    /**
     * Built in the constructor and attached to the store in onStartCtrl; it turns each store
     * change into onAccountsChanged on this controller's observers.
     */
    private IAccountsChangeObserver     mAccountsChangeObserver;
    /**
     * Forwards registration and channel state changes from the store to this controller's
     * observers; the same instance must be passed to detach in onDestroyCtrl.
     */
    private IAccountsStateObserver      mAccountsStateObserver  = new IAccountsStateObserver() {
        @Override
        public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
            fireOnStateChanged(account, state);
        }

        @Override
        public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId id, @NonNull IRegistrationChannelState state) {
            fireOnChannelStateChanged(account, id, state);
        }
    };
    /**
     * Handed to the store in initRegistration so the store can ask for the licence state whenever
     * it needs it.
     */
    private ILicenseChecker             mLicenseChecker;
    /** A subscription bought or ended changes the licence, which the accounts are told. */
    private final IBillingCtrlObserver  mBillingObserver = new IBillingCtrlObserver() {
        @Override
        public void onInitialisationFinished() {
        }

        @Override
        public void onSubscriptionStateChanged() {
            ((Accounts) Accounts.get(getContext())).onLicenseChanged();
        }

        @Override
        public void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased) {
        }

        @Override
        public void onBillingNotificationPending() {
        }
    };

    /**
     * Only creates the forwarders here; nothing is attached to the store until onStartCtrl.
     */
    public AccountsCtrl(@NonNull Context context) {
        super(context);
        mAccountsChangeObserver = info -> fireOnAccountsChanged(info);

        // Evaluated on each call rather than at construction, so the answer follows the licence
        // controller's current state, reached through getController().
        mLicenseChecker = () -> {
            return getController().getLicenseCtrl().getEvents().isLicensed();
        };
    }

    /**
     * notifyObserver runs the lambda once for each attached observer, passing the account and its
     * new state unchanged.
     */
    private void fireOnStateChanged(Account account, ERegistrationState state) {
        notifyObserver(observer -> observer.onStateChanged(account, state));
    }

    private void fireOnChannelStateChanged(Account account, AbstractRegistrationManager.RegistrationChannelId id, IRegistrationChannelState state) {
        notifyObserver(observer -> observer.onChannelStateChanged(account, id, state));
    }

    private void fireOnAccountsChanged(AccountsChangeInfo info) {
        notifyObserver(observer -> observer.onAccountsChanged(info));
    }

    /**
     * Attaching after super.onStartCtrl means store events are forwarded only once the base start
     * has run.
     */
    @Override
    public void onStartCtrl(IController aController) {
        super.onStartCtrl(aController);
        Accounts.get(getContext()).attachChangeObserver(mAccountsChangeObserver);
        Accounts.get(getContext()).attachStateObserver(mAccountsStateObserver);
    }

    /**
     * The observers are detached before destroy, so no events are forwarded while the store tears
     * down; super runs last, after the store is gone.
     */
    @Override
    public void onDestroyCtrl() {
        Accounts.get(getContext()).detachChangeObserver(mAccountsChangeObserver);
        Accounts.get(getContext()).detachStateObserver(mAccountsStateObserver);
        ((Accounts) Accounts.get(getContext())).destroy();
        super.onDestroyCtrl();
    }

    /**
     * Registration cannot start before the SIP phone exists, so it is set up here with the licence
     * checker and the current background flag, which lets the first registration match the app's
     * state.
     */
    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager pStackMgr) {
        super.onStackManagerInitialized(pStackMgr);
        ((Accounts)Accounts.get(getContext())).initRegistration(pStackMgr.getSipPhone(), mLicenseChecker, isAppInBackground());

    }

    /**
     * Registered with attachWeakObserver; the final mBillingObserver field keeps the observer
     * reachable for as long as this controller lives.
     */
    @Override
    public void onReadyCtrl() {
        super.onReadyCtrl();
        getController().getBillingCtrl().getObservable().attachWeakObserver(mBillingObserver);
    }

    /**
     * Passed to the store after the base class has handled the switch.
     */
    @Override
    public void onAppInBackground() {
        super.onAppInBackground();
        ((Accounts)Accounts.get(getContext())).onAppInBackground();
    }

    @Override
    public void onAppInForeground() {
        super.onAppInForeground();
        ((Accounts)Accounts.get(getContext())).onAppInForeground();
    }

    /**
     * The getters below ask the store on every call and keep no copies, so results always reflect
     * its current contents.
     */
    @Override
    @Nullable
    public Account getAccount(int accId) {
        return Accounts.get(getContext()).getAccount(accId);
    }

    @Override
    @Nullable
    public Account getAccount(String serverId) {
        return Accounts.get(getContext()).getAccount(serverId);
    }

    /**
     * Kept for callers that still find accounts by nickname.
     */
    @Deprecated
    @Override
    @Nullable
    public Account getAccountByNickname(String nickname) {
        return Accounts.get(getContext()).getAccountByNickname(nickname);
    }

    @Override
    @NonNull
    public List<Account> getAccounts() {
        return Accounts.get(getContext()).getAccounts();
    }

    @Override
    @NonNull
    public List<Account> getAccounts(@NonNull IAccountsFilter filter) {
        return Accounts.get(getContext()).getAccounts(filter);
    }

    /**
     * Unlike the list variant, this carries no nullability annotation, so callers should not rely
     * on getting a non-null result.
     */
    @Override
    public Account getAccount(@NonNull IAccountsFilter filter) {
        return Accounts.get(getContext()).getAccount(filter);
    }

    @Override
    @Nullable
    public Account getPrimaryAccount() {
        return Accounts.get(getContext()).getPrimaryAccount();
    }

    @Override
    public boolean isPrimaryAccount(@NonNull Account account) {
        return Accounts.get(getContext()).isPrimaryAccount(account);
    }

    @Override
    public void setPrimaryAccount(@NonNull Account account) {
        Accounts.get(getContext()).setPrimaryAccount(account);
    }

    @Override
    @NonNull
    public CreateAccountResult createAccount(@NonNull AccountTemplate template) {
        return Accounts.get(getContext()).createAccount(template);
    }

    /**
     * Same template input as createAccount, but the store's createTemporaryAccount path is used.
     */
    @Override
    @NonNull
    public CreateAccountResult createTemporaryAccount(@NonNull AccountTemplate template) {
        return Accounts.get(getContext()).createTemporaryAccount(template);
    }

    @Override
    public void updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction) {
        Accounts.get(getContext()).updateAccount(account, transaction);
    }

    @Override
    public void deleteAccount(@NonNull Account account) {
        Accounts.get(getContext()).deleteAccount(account);
    }

    @Override
    public void enableAccount(@NonNull Account account) {
        Accounts.get(getContext()).enableAccount(account);
    }

    @Override
    public void disableAccount(@NonNull Account account) {
        Accounts.get(getContext()).disableAccount(account);
    }

    @Override
    public void enableAllAccounts() {
        Accounts.get(getContext()).enableAllAccounts();
    }

    @Override
    public void disableAllAccounts() {
        Accounts.get(getContext()).disableAllAccounts();
    }

    /**
     * Observers attached here go straight to the store rather than to this controller's list, so
     * they get events directly, not through notifyObserver.
     */
    @Override
    public void attachStateObserver(@NonNull IAccountsStateObserver observer) {
        Accounts.get(getContext()).attachStateObserver(observer);
    }

    @Override
    public void detachStateObserver(@NonNull IAccountsStateObserver observer) {
        Accounts.get(getContext()).detachStateObserver(observer);
    }

    @Override
    public void attachChangeObserver(@NonNull IAccountsChangeObserver observer) {
        Accounts.get(getContext()).attachChangeObserver(observer);
    }

    @Override
    public void detachChangeObserver(@NonNull IAccountsChangeObserver observer) {
        Accounts.get(getContext()).detachChangeObserver(observer);
    }

    @Override
    public IMwi getMwi() {
        return Accounts.get(getContext()).getMwi();
    }

    /**
     * Whatever the store returns is passed back to the caller unchanged.
     */
    @Override
    public boolean prepareShutdown(IAccountsShutdownReadyListener listener, boolean timeout) {
        return Accounts.get(getContext()).prepareShutdown(listener, timeout);
    }

    @Override
    public void updateAccountPoints(Account account) {
        Accounts.get(getContext()).updateAccountPoints(account);
    }

    /**
     * Returning this routes calls made through the action interface to the delegating methods
     * above.
     */
    @Override
    public IAccountsCtrlActions getEvents() {
        return this;
    }
}
