/*
 * Keeps the process-wide set of SIP accounts, persisted ones in AccountsStorage plus in-memory
 * temporary ones, and drives each account's registration manager as accounts are created, changed,
 * enabled, deleted, licensed or reached by push messages. A single instance comes from
 * get(context), and initRegistration must bind the SIP phone and licence checker before any
 * account gets a registration manager; until then the create paths skip that setup. Storage
 * results come back as AccountsChangeInfo, which is handed first to the registration managers and
 * then to change observers, posted to the main thread. Registration callbacks arrive through an
 * internal account observer, which saves accounts, relays state and completes a pending shutdown
 * requested through prepareShutdown.
 */
package com.lanvino.common.controller.accounts.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilterWithTemporaryAccounts;
import com.lanvino.common.controller.accounts.core.mwi.IMwi;
import com.lanvino.common.controller.accounts.core.mwi.Mwi;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelFactory;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.push_old.PushMessageHelper;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.internal.SetUtils;
import com.counterpath.sdk.android.SipPhoneAndroid;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Accounts
        implements IAccounts
{
    private static final String TAG                    = "Accounts";

    /**
     * When true, shutdown readiness checks are logged at debug level.
     */
    private static final boolean VERBOSE_LOGGING = true;

    /**
     * Guards both the creation of Instance in get() and its clearing in destroy(); Instance is
     * volatile so the double-checked read in get() sees a fully built object.
     */
    private static final Object  InitializerLock       = new Object();
    private static volatile Accounts Instance;

    /**
     * Holds the application context weakly; mContextRef.get() is passed directly to Settings,
     * logging and push-token calls.
     */
    private WeakReference<Context>           mContextRef;
    /**
     * Null until initRegistration runs; the create paths test this reference itself to decide
     * whether a SIP stack exists yet.
     */
    private WeakReference<SipPhoneAndroid>   mSipPhoneAndroidRef;
    /**
     * Also null until initRegistration, and onLicenseChanged does nothing while it is.
     */
    private WeakReference<ILicenseChecker>   mLicenseCheckerRef;
    private AccountsStorage                  mStorage;
    /**
     * Temporary accounts live only in this list; a CopyOnWriteArrayList gives each loop a
     * snapshot, so iteration from the io thread that handles push messages is unaffected by adds
     * or removes made meanwhile.
     */
    private List<Account>                    mTemporaryAccounts;
    /**
     * Passed to every registration set up later, so new accounts start with the current foreground
     * or background state.
     */
    private boolean                          mIsAppInBackground;
    /**
     * Subscription to pushed messages, made in initRegistration and disposed in destroy.
     */
    private Disposable mPushMessageDisposable;
    /**
     * Pending push-token fetch; a running fetch is disposed before a new one replaces it.
     */
    private Disposable mTokenFetchDisposable;

    /**
     * Set by prepareShutdown while registrations still have to wind down; the channel-state
     * callback calls it once, then clears it.
     */
    private IAccountsShutdownReadyListener   mShutdownReadyListener;
    /**
     * Exposed through getMwi and also attached as a change observer, so it receives every change
     * set fired here.
     */
    private Mwi                              mMwi;
    /**
     * Bound to the main looper; runOnUIThread posts through it.
     */
    private Handler                          mMainThreadHandler   = new Handler(Looper.getMainLooper());

    /**
     * State observers receive registration and channel state; change observers receive
     * AccountsChangeInfo sets.
     */
    private AccountsStateObservers mStateObservers;
    private AccountsChangeObservers mChangeObservers;

    /**
     * Lazily builds the single instance with double-checked locking; the context matters only on
     * first creation and later calls ignore it.
     */
    public static IAccounts get(@NonNull Context context)
    {
        if(Instance == null)
        {
            synchronized(InitializerLock)
            {
                if(Instance == null)
                {
                    Instance = new Accounts(context);
                }
            }
        }

        return Instance;
    }

    /**
     * Builds storage from Settings, attaches Mwi to changes and registers for settings changes
     * before the first push-token fetch; no registration is set up here, so accounts stay
     * unregistered until initRegistration.
     */
    private Accounts(@NonNull Context context)
    {
        mContextRef = new WeakReference<>(context.getApplicationContext());
        mStorage = new AccountsStorage(Settings.get(context), context, () -> true);
        mTemporaryAccounts = new CopyOnWriteArrayList<>();

        mStateObservers = new AccountsStateObservers();
        mChangeObservers = new AccountsChangeObservers();

        mMwi = new Mwi(context, mStorage);
        mChangeObservers.attachObserver(mMwi);

        // Observes the union of per-account settings, the global settings of the registration
        // channels and the push mode (handled below and by the SIP registration managers). Any
        // change reaches mSettingsObserver.
        Settings.get(context).attachWeakObserver(mSettingsObserver, SetUtils.union(SetUtils.union(mStorage.getAccountSettings(), RegistrationChannelFactory.getGlobalSettings()), EnumSet.of(ESetting.PushAccountsManagedByClient)));

        // Requests a push token at startup if none is stored yet.
        fetchPushToken();
    }

    /**
     * Initializes registration when SIP stack is created.
     */
    @SuppressLint("RxSubscribeOnError")
    public void initRegistration(@NonNull SipPhoneAndroid sipPhone, @NonNull ILicenseChecker licenseChecker, boolean isAppInBackground)
    {
        // Captured so the push subscription lambda calls processPushMessage on this instance.
        Accounts accounts = this;

        mSipPhoneAndroidRef = new WeakReference<>(sipPhone);
        mLicenseCheckerRef = new WeakReference<>(licenseChecker);
        // Storage receives the same checker before the re-read below runs.
        mStorage.setLicenseChecker(licenseChecker);
        mIsAppInBackground = isAppInBackground;

        // Re-read the accounts when the app is not licensed.
        if(!mLicenseCheckerRef.get().isLicensed())
        {
            // Only a non-empty change set is fired, so observers hear nothing when the re-read
            // matches what was already loaded.
            AccountsChangeInfo accountsChangeInfo = mStorage.readAccounts();
            if (accountsChangeInfo.hasChanges())
            {
                fireOnAccountsChanged(accountsChangeInfo);
            }
        }

        // Every stored and temporary account gets its registration manager here and onCreate right
        // after it is built; other code null-checks getRegistrationManager() because before this
        // call there is none.
        for(Account account : getAllAccounts())
        {
            account.initRegistration(sipPhone, mAccountObserver, mIsAppInBackground);
            account.getRegistrationManager().onCreate();
        }

        // Push payloads are handled on an io thread, so processPushMessage and the managers'
        // onPushMessage run off the main thread.
        mPushMessageDisposable = PushMessageDispatcher.INSTANCE.getObservable()
                .observeOn(Schedulers.io())
                .subscribe(bundle -> accounts.processPushMessage(bundle));
    }

    /**
     * Releases the instance, its subscriptions and observers, and shuts down registrations that are not ready yet.
     */
    public void destroy()
    {
        // Clears the singleton only while it still refers to this object, so destroying an old
        // instance cannot drop a newer one; the next get() then builds a fresh instance.
        synchronized(InitializerLock)
        {
            if((Instance != null) && (Instance == this))
            {
                Instance = null;
            }
        }

        if (mPushMessageDisposable != null && !mPushMessageDisposable.isDisposed()) {
            mPushMessageDisposable.dispose();
        }

        // Mwi is detached before it is destroyed, so no change fired from here reaches it
        // afterwards.
        mChangeObservers.detachObserver(mMwi);
        mMwi.destroy();

        Settings.get(mContextRef.get()).detachObserver(mSettingsObserver);

        // If every manager already reports ready, none is touched; otherwise each account with a
        // manager gets onShutdown, including managers that were already ready.
        if(!isReadyToShutdown())
        {
            for (Account account : getAllAccounts())
            {
                if (account.getRegistrationManager() != null)
                {
                    account.getRegistrationManager().onShutdown();
                }
            }
        }
    }

    /**
     * Records the flag for registrations set up later and forwards the transition to each existing
     * manager; accounts without a manager are skipped.
     */
    public void onAppInBackground()
    {
        mIsAppInBackground = true;
        for (Account account : getAllAccounts()) {
            if (account.getRegistrationManager() != null)
            {
                account.getRegistrationManager().onAppInBackground();
            }
        }
    }
    /**
     * Counterpart of onAppInBackground: clears the flag and forwards onAppInForeground to each
     * existing manager.
     */
    public void onAppInForeground()
    {
        mIsAppInBackground = false;
        for (Account account : getAllAccounts()) {
            if (account.getRegistrationManager() != null)
            {
                account.getRegistrationManager().onAppInForeground();
            }
        }
    }

    /**
     * Routes a push payload in one of two modes picked by PushAccountsManagedByClient: by account
     * UUID to a single enabled SIP account, or invite events to every enabled SIP account.
     */
    private void processPushMessage(Bundle pushData)
    {
        AccountsLog.d(TAG, "processPushMessage - contents: " + pushData.toString());

        if(Settings.get(mContextRef.get()).getBool(ESetting.PushAccountsManagedByClient))
        {
            // In client-managed mode the payload must carry accountUUID; without it nothing is
            // delivered.
            String accountUUID = pushData.getString("accountUUID");
            if(TextUtils.isEmpty(accountUUID))
            {
                AccountsLog.w(TAG, "processPushMessage - account UUID not present in push message data");
                return;
            }

            String event = pushData.getString("event");
            List<Account> accounts = getAllAccounts(AccountsFilter.ENABLED_SIP);
            // Accounts are searched stored first, then temporary, and the first match that
            // qualifies gets the message before the search stops. For example, a tunnelTest event
            // whose UUID matches one stored and one temporary account passes over the stored one
            // and goes to the temporary one, while any other event goes to the stored one.
            for(Account account : accounts)
            {
                if(accountUUID.equals(account.getStr(EAccountSetting.PushAccountUUID)))
                {
                    // The "tunnelTest" event is only delivered to temporary accounts; regular
                    // accounts with a matching UUID are skipped for it.
                    if(!"tunnelTest".equals(event) || account.isTemporary())
                    {
                        account.getRegistrationManager().onPushMessage(pushData);
                        return;
                    }
                }
            }

            // Also reached when the only matches are non-temporary accounts and the event is
            // tunnelTest.
            AccountsLog.w(TAG, "processPushMessage - account not found for UUID: " + accountUUID);
        }
        else
        {
            // Only "gcmInvite" events are forwarded, to every enabled SIP account.
            String messageType = pushData.getString("event");
            // A missing event and any other event type are dropped in this mode.
            if(null != messageType && "gcmInvite".equals(messageType))
            {
                List<Account> accounts = getAllAccounts(AccountsFilter.ENABLED_SIP);
                for(Account account : accounts)
                {
                    account.getRegistrationManager().onPushMessage(pushData);
                }
            }
        }
    }

    /**
     * Temporary accounts are appended to the list storage returns, so stored accounts always come
     * first in iteration order.
     */
    private List<Account> getAllAccounts()
    {
        List<Account> accounts = mStorage.getAccounts();
        accounts.addAll(mTemporaryAccounts);
        return accounts;
    }

    /**
     * Same order as getAllAccounts(): storage applies the filter to stored accounts, and temporary
     * ones are tested here with filter.pass.
     */
    private List<Account> getAllAccounts(IAccountsFilter filter)
    {
        List<Account> accounts = mStorage.getAccounts(filter);
        for(Account account : mTemporaryAccounts)
        {
            if(filter.pass(account))
            {
                accounts.add(account);
            }
        }

        return accounts;
    }

    /**
     * Callback passed to every account's initRegistration; registration managers report through
     * it, and each report updates storage, the observers, or both.
     */
    private IAccountObserver mAccountObserver = new IAccountObserver()
    {
        @Override
        public void onUpdateRequested(Account account, Set<EAccountSetting> updatedSettings)
        {
            // The account is written back even when updatedSettings is null or empty; only a
            // non-empty set produces a change event.
            mStorage.updateAccountInternal(account);

            if(updatedSettings != null && !updatedSettings.isEmpty())
            {
                AccountsChangeInfo accountsChangeInfo = new AccountsChangeInfo();
                accountsChangeInfo.updatedAccounts.put(account, updatedSettings);
                fireOnAccountsChanged(accountsChangeInfo);
            }
        }

        @Override
        public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state)
        {
            fireOnStateChanged(account, state);
        }

        @Override
        public void onChannelStateChanged(@NonNull Account account,
                                          @NonNull AbstractRegistrationManager.RegistrationChannelId channelId,
                                          @NonNull IRegistrationChannelState newState)
        {
            mStorage.updateAccountInternal(account);
            fireOnChannelStateChanged(account, channelId, newState);

            // Locks the observer object itself, so two channel callbacks cannot both fire the
            // listener: the first clears it before the second gets the lock. After it fires once,
            // destroy() releases this instance.
            synchronized(this)
            {
                if(mShutdownReadyListener != null)
                {
                    // Readiness is checked across all accounts on every channel change, so the
                    // listener fires only when the last manager reports ready.
                    if(isReadyToShutdown())
                    {
                        if(VERBOSE_LOGGING) {AccountsLog.d(TAG, "onChannelStateChanged - Ready for shutdown");}
                        mShutdownReadyListener.onReadyToShutdown();
                        mShutdownReadyListener = null;
                        destroy();
                    }
                }
            }

            // With the Phytter feature on, the SIP channel's state decides the points: on
            // Registered they are fetched anew, and in any other state the stored Points value is
            // blanked and observers are told.
            if(BriaGraph.INSTANCE.getAccountBalanceModule()!=null && BriaGraph.INSTANCE.getAccountBalanceModule().isPhytterFeature() && newState.getChannel() == ERegistrationChannel.Sip) {
                if (newState.getState() == ERegistrationState.Registered) {
                    updateAccountPoints(account);
                } else {
                    AccountData.Transaction transaction = account.getData().getTransaction();
                    transaction.set(EAccountSetting.Points, "");
                    AccountsChangeInfo accountsChangeInfo = mStorage.updateAccount(
                            account, transaction, IAccountError.EAccountErrorSource.ActionUpdate);
                    fireOnAccountsChanged(accountsChangeInfo);
                }
            }
        }
    };

    /**
     * Reacts to settings changes in order: fetches a token if the push mode changed, re-reads
     * accounts if an account setting changed, passes the resulting adds, deletes and updates to
     * the managers and observers, then hands the raw changed settings to the managers.
     */
    private ISettingsObserver mSettingsObserver = new ISettingsObserver() {
        @Override
        public void onSettingsChanged(Set<ESetting> changed) {

            // fetchPushToken still does nothing if a token is already stored.
            if(changed.contains(ESetting.PushAccountsManagedByClient))
                fetchPushToken();

            AccountsChangeInfo updates = null;
            // Accounts are re-read only when an account setting is among the changes; changes to
            // global settings alone go straight to the loop at the end.
            if(mStorage.isAccountSettingChanged(changed))
            {

                updates = mStorage.readAccounts();

                if(updates.hasChanges())
                {

                    if(updates.hasAddedAccounts())
                    {
                        for(Account account : updates.getAddedAccounts())
                        {

                            // Before initRegistration no SIP phone is known, so added accounts get
                            // no manager here; initRegistration sets them up later when it walks
                            // all accounts.
                            if(mSipPhoneAndroidRef != null)
                            {
                                account.initRegistration(mSipPhoneAndroidRef.get(), mAccountObserver, mIsAppInBackground);
                                account.getRegistrationManager().onCreate();
                            }
                        }
                    }

                    if(updates.hasRemovedAccounts())
                    {
                        for(Account account : updates.getRemovedAccounts())
                        {

                            // Removed accounts that never got a manager need no teardown.
                            if(account.getRegistrationManager() != null)
                            {
                                account.getRegistrationManager().onDelete();
                            }
                        }
                    }

                    if(updates.hasUpdatedAccounts())
                    {
                        for(Account account : updates.getUpdatedAccounts())
                        {

                            if(account.getRegistrationManager() != null)
                            {
                                // Each manager gets only its own account's changed settings;
                                // enableOrDisable then starts or stops the accounts whose Enabled
                                // value changed.
                                account.getRegistrationManager().onUpdate(updates.getChangedSettings(account));
                            }
                        }
                        enableOrDisable(updates);
                    }

                    fireOnAccountsChanged(updates);
                }
            }

            // When an account setting changed, only the updated accounts plus the temporary ones
            // are notified, even if that set is empty; otherwise all stored accounts plus the
            // temporary ones are.
            final List<Account> ACCOUNTS =
                    null != updates ? updates.getUpdatedAccounts() : mStorage.getAccounts();
            ACCOUNTS.addAll(mTemporaryAccounts);
            for (Account a : ACCOUNTS)
            if (null != a.getRegistrationManager())
            a.getRegistrationManager().onSettingsChanged(changed);
        }
    };

    /**
     * Queues the observer call on the main looper, so the catch covers only the posting; it logs
     * the account and rethrows.
     */
    private void fireOnStateChanged(final Account account, final ERegistrationState state)
    {
        try
        {
            runOnUIThread(() -> mStateObservers.onStateChanged(account, state));
        }
        catch(Exception e)
        {
                AccountsLog.logAccountInfo(TAG, account, mContextRef.get());
                AccountsLog.e(TAG, "Fatal exception in onStateChanged observer - account: " + account.getStr(EAccountSetting.AccountName) + ", state: " + state.name(), e);
            throw e;
        }
    }

    /**
     * Unlike the other two fire methods, this calls state observers directly on the calling
     * thread, so an exception from an observer reaches the catch, which logs the account and
     * rethrows to the channel-state callback.
     */
    private void fireOnChannelStateChanged(Account account,
                                           AbstractRegistrationManager.RegistrationChannelId channelId,
                                           IRegistrationChannelState newState)
    {
        try
        {
            mStateObservers.onChannelStateChanged(account, channelId, newState);
        }
        catch(Exception e)
        {
            AccountsLog.e(TAG, "Fatal exception in onChannelStateChanged observer - account: " + account.getStr(EAccountSetting.AccountName) + ", channel: " + channelId.toString() + ", state: " + newState.getName(), e);
            AccountsLog.logAccountInfo(TAG, account, mContextRef.get());
            throw e;
        }
    }

    /**
     * Logs the change set and then queues the observer call on the main thread; on failure it logs
     * every stored account before rethrowing.
     */
    private void fireOnAccountsChanged(final AccountsChangeInfo accountsChangeInfo)
    {
        accountsChangeInfo.logChanges();

        try
        {
            runOnUIThread(() -> mChangeObservers.onAccountsChanged(accountsChangeInfo));
        }
        catch(Exception e)
        {
            AccountsLog.e(TAG, "Fatal exception in onAccountsChanged observer", e);
            accountsChangeInfo.logChanges();
            for(Account account : getAccounts()) {AccountsLog.logAccountInfo(TAG, account, mContextRef.get());}
            throw e;
        }
    }

    /**
     * Ids below storage's maximum are looked up in storage. Any other id, such as the high ids
     * createTemporaryAccount hands out, is searched among the temporary accounts, and null is
     * returned when none matches.
     */
    @Override
    public @Nullable
    Account getAccount(int accountId)
    {
        if(accountId < mStorage.getMaxAccounts())
        {
            return mStorage.getAccount(accountId);
        }
        else
        {
            for(Account account : mTemporaryAccounts)
            {
                if(account.getId() == accountId)
                {
                    return account;
                }
            }

            return null;
        }
    }

    /**
     * A stored account wins over a temporary one with the same identifier; temporary accounts are
     * scanned only when storage finds nothing.
     */
    @Override
    public @Nullable Account getAccount(String identifier)
    {
        Account account = mStorage.getAccount(identifier);
        if(account == null)
        {
            for(Account temporaryAccount : mTemporaryAccounts)
            {
                if(temporaryAccount.getIdentifier().equals(identifier))
                {
                    account = temporaryAccount;
                    break;
                }
            }
        }

        return account;
    }
    /**
     * Same lookup order as getAccount(String): storage first, then the first temporary account
     * whose nickname matches.
     */
    @Override
    @Deprecated
    public @Nullable Account getAccountByNickname(String nickname)
    {
        Account account = mStorage.getAccountByNickname(nickname);
        if(account == null)
        {
            for(Account temporaryAccount : mTemporaryAccounts)
            {
                if(temporaryAccount.getNickname().equals(nickname))
                {
                    account = temporaryAccount;
                    break;
                }
            }
        }

        return account;
    }

    /**
     * Only stored accounts come from here, and setPrimaryAccount refuses temporary ones.
     */
    @Override
    public @Nullable Account getPrimaryAccount()
    {
        return mStorage.getPrimaryAccount();
    }

    @Override
    public boolean isPrimaryAccount(@NonNull Account account)
    {
        // Compares by id and returns false when there is no primary account.
        return mStorage.getPrimaryAccount() != null && account.getId() == mStorage.getPrimaryAccount().getId();
    }

    @Override
    public void setPrimaryAccount(@NonNull Account account)
    {
        if (account.isTemporary())
        {
            AccountsLog.e(TAG, "setPrimaryAccount() - temporary account can't be set as primary.");
            return;
        }

        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureDisableChangeDefaultAccount))
        {
            AccountsLog.e(TAG, "setPrimaryAccount() - changing of primary account is disabled.");
            return;
        }
        final Account PREVIOUS_DEFAULT_ACCOUNT = mStorage.getPrimaryAccount();
        // Observers are notified only when the primary account object actually changes. The
        // comparison is by reference.
        // The licence, applied again, may hold or release other accounts.
        licenceApplied(mStorage.setPrimaryAccount(account));

        // fire only if primary accounts really changes
        if (mStorage.getPrimaryAccount() != PREVIOUS_DEFAULT_ACCOUNT)
        {
            AccountsChangeInfo accountsChangeInfo = new AccountsChangeInfo();
            accountsChangeInfo.primaryAccountChanged = true;
            fireOnAccountsChanged(accountsChangeInfo);
        }
    }

    @Override
    public @NonNull List<Account> getAccounts()
    {
        return mStorage.getAccounts();
    }

    /**
     * Get all accounts that satisfy specified filter.
     */
    @Override
    public @NonNull List<Account> getAccounts(@NonNull IAccountsFilter filter)
    {
        // Temporary accounts are included only for filters that implement
        // IAccountsFilterWithTemporaryAccounts; any other filter sees stored accounts alone.
        if(filter instanceof IAccountsFilterWithTemporaryAccounts)
        {
            return getAllAccounts(filter);
        }
        else
        {
            return mStorage.getAccounts(filter);
        }
    }

    /**
     * Return first account satisfying specified filter or null if account is not found.
     */
    @Override
    public Account getAccount(@NonNull IAccountsFilter filter)
    {
        // Takes the first account in getAccounts order, so a stored match wins over a temporary
        // one.
        List<Account> accounts = getAccounts(filter);
        if(accounts.isEmpty())
        {
            return null;
        }
        else
        {
            return accounts.get(0);
        }
    }

    @Override
    public @NonNull CreateAccountResult createAccount(@NonNull AccountTemplate accountTemplate)
    {
        // addedAccounts.get(0) is read before the error check, so this requires storage to return
        // at least one added account in every outcome.
        AccountsChangeInfo accountsChangeInfo = mStorage.createAccount(accountTemplate);
        CreateAccountResult result = new CreateAccountResult(accountsChangeInfo.addedAccounts.get(0), accountsChangeInfo.error);

        if(!accountsChangeInfo.hasError())
        {
            Account account = accountsChangeInfo.addedAccounts.get(0);

            // Registration is set up now only if initRegistration has already run; otherwise
            // initRegistration covers this account when it runs.
            if(mSipPhoneAndroidRef != null)
            {
                account.initRegistration(mSipPhoneAndroidRef.get(), mAccountObserver, mIsAppInBackground);
                account.getRegistrationManager().onCreate();
            }

            // Before observers are told, any account storage lists as updated with a changed
            // Enabled value is started or stopped.
            enableOrDisable(accountsChangeInfo);
            fireOnAccountsChanged(accountsChangeInfo);
        }

        return result;
    }

    @Override
    public @NonNull CreateAccountResult createTemporaryAccount(@NonNull AccountTemplate accountTemplate)
    {
        AccountsChangeInfo accountsChangeInfo = new AccountsChangeInfo();

        // New ids count down from Integer.MAX_VALUE, staying above storage's id range that
        // getAccount(int) checks. With no temporary accounts the id is MAX_VALUE. With ids
        // MAX_VALUE and MAX_VALUE-1 in that order, the first step gives MAX_VALUE-1 and the second
        // gives MAX_VALUE-2.
        int id = Integer.MAX_VALUE;
        for(Account account : mTemporaryAccounts)
        {
            if(id >= account.getId())
            {
                id = account.getId() - 1;
            }
        }

        // The account is built from the template without touching storage; only its Id is set here
        // before it joins the list.
        Account account = new Account(mContextRef.get(), accountTemplate);
        account.getData().set(EAccountSetting.Id, id);

        mTemporaryAccounts.add(account);

        if(!accountsChangeInfo.hasError())
        {
            if(mSipPhoneAndroidRef != null)
            {
                account.initRegistration(mSipPhoneAndroidRef.get(), mAccountObserver, mIsAppInBackground);
                account.getRegistrationManager().onCreate();
            }

            accountsChangeInfo.addedAccounts.add(account);
            fireOnAccountsChanged(accountsChangeInfo);
        }

        return new CreateAccountResult(account, accountsChangeInfo.error);
    }

    @Override
    public void updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction)
    {
        AccountsChangeInfo accountsChangeInfo;
        if(account.isTemporary())
        {
            accountsChangeInfo = new AccountsChangeInfo();
            // A temporary account's transaction must carry the account's own Id; on a mismatch the
            // result is AccountNotFound and nothing is applied.
            if(account.getId() != transaction.getInt(EAccountSetting.Id))
            {
                accountsChangeInfo.error = new AccountError(EAccountError.AccountNotFound, IAccountError.EAccountErrorSource.ActionUpdate);
            }
            else
            {
                // An empty set of changes leaves updatedAccounts empty, so the no-changes branch
                // below only logs.
                Set<EAccountSetting> changes = transaction.applyUpdates();
                if(!changes.isEmpty())
                {
                    accountsChangeInfo.updatedAccounts.put(account, changes);
                }
            }
        }
        else
        {
            accountsChangeInfo = mStorage.updateAccount(account, transaction, IAccountError.EAccountErrorSource.ActionUpdate);
        }

        if(accountsChangeInfo.hasError())
        {
            AccountsLog.e(TAG, "updateAccount - error: " + accountsChangeInfo.error.getMessage(mContextRef.get(), account.getData()));
        }
        else
        {
            if(accountsChangeInfo.hasUpdatedAccounts())
            {
                // An account that is both disabled and in internal error is only stopped: its
                // manager gets no onUpdate and enableOrDisable is skipped.
                if(account.hasErrorInternal() && !account.getBool(EAccountSetting.Enabled))
                {
                    if(account.getRegistrationManager() != null)
                    {
                        account.getRegistrationManager().onDisable();
                    }
                }
                else
                {
                    Set<EAccountSetting> changedSettings = accountsChangeInfo.getChangedSettings(account);
                    if(account.getRegistrationManager() != null)
                    {
                        account.getRegistrationManager().onUpdate(changedSettings);
                    }
                    // released by the licence applied again
                    enableOrDisable(accountsChangeInfo);
                }

                // Observers hear of the update from both branches, but not after an error or when
                // nothing changed.
                fireOnAccountsChanged(accountsChangeInfo);
            }
            else
            {
                AccountsLog.d(TAG, "updateAccount - no changes");
            }
        }
    }

    @Override
    public void deleteAccount(@NonNull Account account)
    {
        AccountsChangeInfo updatedAccounts;

        // Temporary accounts are simply removed from memory, and the change info built here never
        // carries an error.
        if(account.isTemporary())
        {
            updatedAccounts = new AccountsChangeInfo();
            mTemporaryAccounts.remove(account);
            updatedAccounts.removedAccounts.add(account);
        }
        else
        {
            updatedAccounts = mStorage.deleteAccount(account);
        }

        if(updatedAccounts.hasError())
        {
            AccountsLog.e(TAG, "deleteAccount - error: " + updatedAccounts.error.getMessage(mContextRef.get(), account.getData()));
            // Store the error in the account's internal data.
            account.setError(updatedAccounts.error);
            // On failure the error is stored on the account, and state observers get its current
            // state instead of a change event.
            fireOnStateChanged(account, account.getState());
        }
        else if(updatedAccounts.hasRemovedAccounts())
        {
            // The manager is deleted before observers learn of the removal.
            if(account.getRegistrationManager() != null)
            {
                account.getRegistrationManager().onDelete();
            }

            enableOrDisable(updatedAccounts);
            fireOnAccountsChanged(updatedAccounts);
        }
    }

    @Override
    public void enableAccount(@NonNull Account account)
    {
        // The manager is enabled only when no error is reported, the account has no internal
        // error, and it reads Enabled afterwards; an internal error fires a state event instead.
        AccountData.Transaction transaction = account.getData().getTransaction();
        transaction.set(EAccountSetting.Enabled, true);
        AccountsChangeInfo accountsChangeInfo;

        if(account.isTemporary())
        {
            accountsChangeInfo = new AccountsChangeInfo();
            Set<EAccountSetting> changes = transaction.applyUpdates();
            if(!changes.isEmpty())
            {
                accountsChangeInfo.updatedAccounts.put(account, changes);
            }
        }
        else
        {
            accountsChangeInfo = mStorage.updateAccount(account, transaction, IAccountError.EAccountErrorSource.ActionEnable);
        }

        if(accountsChangeInfo.hasError())
        {
            AccountsLog.e(TAG, "enableAccount - error: " + accountsChangeInfo.error.getMessage(mContextRef.get(), account.getData()));
            // Store the error in the account's internal data.
            account.setError(accountsChangeInfo.error);
            // Notify about the error.
            fireOnStateChanged(account, account.getState());
        }
        else
        {
            // Notify about an internal error.
            if(account.hasErrorInternal())
            {
                fireOnStateChanged(account, account.getState());
            }
            else if(account.getBool(EAccountSetting.Enabled))
            {
                if(account.getRegistrationManager() != null)
                {
                    account.getRegistrationManager().onEnable();
                }
            }
        }

        // Observers get the change info in every outcome, even after an error or when nothing
        // changed.
        fireOnAccountsChanged(accountsChangeInfo);
    }

    @Override
    public void disableAccount(@NonNull Account account)
    {
        // Mirrors enableAccount, except that an error is only logged: it is not stored on the
        // account and no state event fires.
        AccountData.Transaction transaction = account.getData().getTransaction();
        transaction.set(EAccountSetting.Enabled, false);
        AccountsChangeInfo accountsChangeInfo;

        if(account.isTemporary())
        {
            accountsChangeInfo = new AccountsChangeInfo();
            Set<EAccountSetting> changes = transaction.applyUpdates();
            if(!changes.isEmpty())
            {
                accountsChangeInfo.updatedAccounts.put(account, changes);
            }
        }
        else
        {
            accountsChangeInfo = mStorage.updateAccount(account, transaction, IAccountError.EAccountErrorSource.ActionDisable);
        }

        if(accountsChangeInfo.hasError())
        {
            AccountsLog.e(TAG, "disableAccount - error: " + accountsChangeInfo.error.getMessage(mContextRef.get(), account.getData()));
        }
        else
        {
            // Notify about an internal error.
            if(account.hasErrorInternal())
            {
                fireOnStateChanged(account, account.getState());
            }
            else if(!account.getBool(EAccountSetting.Enabled))
            {
                if(account.getRegistrationManager() != null)
                {
                    account.getRegistrationManager().onDisable();
                }
            }
        }

        fireOnAccountsChanged(accountsChangeInfo);
    }

    @Override
    public void enableAllAccounts()
    {
        // Goes account by account, stored first, so each account fires its own events.
        for(Account account : getAllAccounts())
        {
            enableAccount(account);
        }
    }

    @Override
    public void disableAllAccounts()
    {
        for(Account account : getAllAccounts())
        {
            disableAccount(account);
        }
    }

    /**
     * The licence changed (a subscription bought or ended): the accounts held for want of it are
     * released and register, or held and stop.
     */
    public void onLicenseChanged()
    {
        // Before initRegistration the licence is not consulted yet.
        if(mLicenseCheckerRef != null)
        {
            // Storage applies the licence to the accounts, and the result goes through the same
            // path as setPrimaryAccount's.
            licenceApplied(mStorage.applyLicence());
        }
    }

    /** The accounts the licence held or released (in storage) stop or start, and observers are told. */
    private void licenceApplied(AccountsChangeInfo accountsChangeInfo)
    {
        // enableOrDisable runs whatever hasChanges reports; observers are told only of a non-empty
        // set.
        enableOrDisable(accountsChangeInfo);
        if(accountsChangeInfo.hasChanges())
        {
            fireOnAccountsChanged(accountsChangeInfo);
        }
    }

    /**
     * Starts or stops the registration of the accounts whose Enabled changed in storage (the
     * licence held or released them, or their stored setting changed).
     */
    private void enableOrDisable(AccountsChangeInfo accountsChangeInfo)
    {
        // Only accounts with a manager and with Enabled among their changed settings are touched;
        // the account's current Enabled value picks onEnable or onDisable, and all other changed
        // settings are left to the callers' onUpdate calls.
        for(Account account : accountsChangeInfo.getUpdatedAccounts())
        {
            if(account.getRegistrationManager() != null && accountsChangeInfo.getChangedSettings(account).contains(EAccountSetting.Enabled))
            {
                if(account.getBool(EAccountSetting.Enabled))
                {
                    account.getRegistrationManager().onEnable();
                }
                else
                {
                    account.getRegistrationManager().onDisable();
                }
            }
        }
    }

    @Override
    public void attachStateObserver(@NonNull IAccountsStateObserver accountsStateObserver)
    {
        mStateObservers.attachObserver(accountsStateObserver);
    }

    @Override
    public void detachStateObserver(@NonNull IAccountsStateObserver accountsStateObserver)
    {
        mStateObservers.detachObserver(accountsStateObserver);
    }

    @Override
    public void attachChangeObserver(@NonNull IAccountsChangeObserver accountsChangeObserver)
    {
        mChangeObservers.attachObserver(accountsChangeObserver);
    }

    @Override
    public void detachChangeObserver(@NonNull IAccountsChangeObserver accountsChangeObserver)
    {
        mChangeObservers.detachObserver(accountsChangeObserver);
    }

    @Override
    public IMwi getMwi()
    {
        return mMwi;
    }

    /**
     * Returns whether every manager is already ready. If so, the listener is called at once only
     * when sendEventOnceIfReadyOnStart is set, and it is never kept. If not, the listener is
     * stored for the channel-state callback, and onShutdown is sent to the managers only on the
     * first such request; a later request just replaces the listener.
     */
    @Override
    public boolean prepareShutdown(IAccountsShutdownReadyListener shutdownReadyListener, boolean sendEventOnceIfReadyOnStart)
    {
        boolean isReadyToShutdown = isReadyToShutdown();

        if(VERBOSE_LOGGING) {AccountsLog.d(TAG, "prepareShutdown - ready: " + isReadyToShutdown);}

        if(isReadyToShutdown)
        {
            if(sendEventOnceIfReadyOnStart)
            {
                shutdownReadyListener.onReadyToShutdown();
            }
        }
        else
        {
            if(mShutdownReadyListener != null)
            {
                mShutdownReadyListener = shutdownReadyListener;
            }
            else
            {
                mShutdownReadyListener = shutdownReadyListener;

                for(Account account : getAllAccounts())
                {
                    if(account.getRegistrationManager() != null)
                    {
                        account.getRegistrationManager().onShutdown();
                    }
                }
            }
        }

        return isReadyToShutdown;
    }

    /**
     * True when every account with a manager reports ready, and also when there are no accounts or
     * none has a manager; the loop stops at the first manager that is not ready.
     */
    private boolean isReadyToShutdown()
    {
        boolean isReadyToShutdown = true;

        for(Account account : getAllAccounts())
        {
            if(account.getRegistrationManager() != null)
            {
                isReadyToShutdown = account.getRegistrationManager().isReadyToShutdown();

                if(!isReadyToShutdown)
                {
                    break;
                }
            }
        }

        return isReadyToShutdown;
    }

    /**
     * Fetches and stores the push token if none is stored yet. A pending fetch is disposed first.
     */
    @SuppressLint("RxSubscribeOnError")
    private void fetchPushToken()
    {
        // A stored token ends the call here, so repeated calls fetch only while no token is
        // stored.
        if(TextUtils.isEmpty(PushMessageHelper.getPushToken(mContextRef.get())) )
        {
            if (mTokenFetchDisposable != null && !mTokenFetchDisposable.isDisposed()) {
                mTokenFetchDisposable.dispose();
            }
            
            // On the main thread the fetch is moved to an io thread; from any other thread it runs
            // on the calling thread. Either way the token is saved on the main thread.
            if(AndroidUtils.isThisMainThread())
            {
                mTokenFetchDisposable = PushMessageHelper.fetchPushToken(mContextRef.get())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(token -> PushMessageHelper.savePushToken(mContextRef.get(), token));
            }
            else
            {
                mTokenFetchDisposable = PushMessageHelper.fetchPushToken(mContextRef.get())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(token -> PushMessageHelper.savePushToken(mContextRef.get(), token));
            }
        }
    }

    /**
     * Always queues, even when already on the main thread, so observers run after the current call
     * returns.
     */
    private void runOnUIThread(final Runnable r)
    {
        mMainThreadHandler.post(r);
    }

    /**
     * Refreshes one account's Points asynchronously: through airtime sharing when the balance
     * module fully enables it for this account, otherwise through the Phytter source if that
     * feature is on. Without a balance module, the requireNonNull in the second test throws
     * NullPointerException.
     */
    @Override
    @SuppressLint({"RxLeakedSubscription", "RxSubscribeOnError", "CheckResult"})
    public void updateAccountPoints(Account account) {
        if(BriaGraph.INSTANCE.getAccountBalanceModule() != null && BriaGraph.INSTANCE.getAccountBalanceModule().isFullEnabledAirtimesharing(account))
        {
            BriaGraph.INSTANCE.getAccountBalanceModule().getAirTimeSharingObservable(account)
                    .subscribe((airTimeSharingData,throwable) -> {
                        // A failed or empty response is logged and leaves the stored points as
                        // they were.
                        if(throwable != null || airTimeSharingData == null)
                        {
                            AccountsLog.w(TAG, "updateAccountPoints - airtime sharing request failed: " + throwable);
                            return;
                        }
                        // The module stores the amount and currency itself; a fresh transaction
                        // with nothing set here then goes to storage, and the resulting change set
                        // is fired to observers.
                        BriaGraph.INSTANCE.getAccountBalanceModule()
                                .storeAccountPoints(account,airTimeSharingData.getAmount(),airTimeSharingData.getCurrency());
                        AccountsChangeInfo accountsChangeInfo = mStorage.updateAccount(
                                account, account.getData().getTransaction(), IAccountError.EAccountErrorSource.ActionUpdate);
                        fireOnAccountsChanged(accountsChangeInfo);
                    });
        }
        else if(Objects.requireNonNull(BriaGraph.INSTANCE.getAccountBalanceModule()).isPhytterFeature())
        {
            BriaGraph.INSTANCE.getAccountBalanceModule().getPhytterObservable(account)
                    .subscribe(points -> {
                        // The fetched value goes into the Points setting through a transaction, is
                        // saved via storage and is announced to change observers.
                        AccountData.Transaction transaction = account.getData().getTransaction();
                        transaction.set(EAccountSetting.Points, points);
                        AccountsChangeInfo accountsChangeInfo = mStorage.updateAccount(
                                account, transaction, IAccountError.EAccountErrorSource.ActionUpdate);
                        fireOnAccountsChanged(accountsChangeInfo);
                    });
        }
    }
}
