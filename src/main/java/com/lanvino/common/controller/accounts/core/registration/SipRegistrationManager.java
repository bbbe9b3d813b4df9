/*
 * Keeps one SIP account reachable by switching it between a SIP registration, a public or legacy
 * push channel, and per-session Stretto tunnel channels, all looked up through the inherited
 * getChannel. Push mode comes from global and account settings and decides which push channel
 * exists. In the foreground SIP is registered. Going to the background starts a delayed timer
 * whose task unregisters SIP and registers push. Push messages then create tunnel channels for
 * calls, pass on message-waiting, status and error events, and finish push tests. Lifecycle
 * callbacks, push handling and the timer task all synchronize on mExternalCallsSyncObj, and
 * channel state callbacks from the base class drive the cross-channel reactions.
 */
package com.lanvino.common.controller.accounts.core.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.IPushTestListener;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.legacy_push.ELegacyPushRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.public_push.EPublicPushRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.public_push.PublicPushRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel.EStrettoTunnelRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel.StrettoTunnelRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.modules.calls.CallMonitor;
import com.lanvino.common.controller.accounts.core.registration.modules.calls.ICallMonitorObserver;
import com.lanvino.common.controller.accounts.core.registration.modules.mwi.MwiHandler;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.phone.CallLogHelper;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.ThreadExecutors;
import com.counterpath.sdk.android.SipPhoneAndroid;

import io.reactivex.disposables.Disposable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on members inherited from AbstractRegistrationManager: mContextRef, mAccountDataRef,
 * mIsAppInBackground, and the getChannel, getChannelState and channelExists lookups keyed by
 * channel type and, for tunnels, a session id.
 */
public class SipRegistrationManager extends AbstractRegistrationManager {

    private static final String TAG = "SipRegistrationManager";

    /**
     * Restart delay used when a push message interrupts a pending push timer: 10000 ms, so the
     * background switch is pushed back by 10 seconds rather than dropped.
     */
    private static final int PUSH_DELAYED_START_MS = 10000;
    /**
     * Grace period of 5000 ms before the push timer task acts. It is used on create, on
     * background, after a tunnel channel is destroyed and after all calls end.
     */
    private static final int BACKGROUND_DELAY_MS = 5 * 1000;
    /**
     * The push test timeout is the sum of these two values, 16 + 10 = 26 seconds, which
     * startPushTestTimer turns into 26000 ms.
     */
    private static final int PUSH_TEST_DELAY_SECONDS = 16;
    private static final int PUSH_TEST_TO_SECONDS = 10;

    /**
     * MODE_PUBLIC needs FeaturePush, the account's UsePushNotifications and
     * PushAccountsManagedByClient to all be true. Without the last one the mode is MODE_LEGACY,
     * and without either of the first two it is MODE_NONE.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_LEGACY = 1;
    private static final int MODE_PUBLIC = 2;
    /**
     * Holds one of the MODE_ constants. Almost every method branches on it, and setupPushMode
     * recomputes it on create and whenever a push-related setting changes.
     */
    private int mPushMode;
    /**
     * Assigned only when the mode becomes MODE_PUBLIC, so after a switch to another mode it keeps
     * its last value. onForeground compares this cached value with the live setting.
     */
    private EPublicPushType mPublicPushType;

    /**
     * Both modules receive every channel state change after the manager's own reactions.
     * mMwiHandler also gets tunnelNotify pushes, and mCallMonitor reports back through
     * mCallMonitorObserver.
     */
    private MwiHandler mMwiHandler;
    private CallMonitor mCallMonitor;

    private NetworkModule mNetworkModule;

    /**
     * Subscription of the most recent call-log write from generateCallLog. Each write replaces it,
     * and onDelete disposes it.
     */
    @Nullable
    private Disposable mCallLogDisposable;

    /**
     * Pending push test with its listener, the expected test id and, once the test push arrives,
     * the tunnel session id. Cancelling the timer does not clear it, so later events still compare
     * against it.
     */
    private PushTestTimerTask mPushTestTimerTask;
    private Timer mPushTestTimer;

    /**
     * The single pending background timer. PushTimerTask compares its own timer with this field,
     * so replacing or nulling the field turns an older task into a no-op.
     */
    private Timer mPushTimer;

    /**
     * Set once by onShutdown and never cleared here. It stops repeated shutdowns, onBackground and
     * onForeground work, and push timer actions.
     */
    private boolean mShutdownInProgress;

    /**
     * Lock held by every lifecycle and settings callback, by onPushMessage and by
     * PushTimerTask.run, so timer work never interleaves with a foreground or background change.
     */
    private final Object mExternalCallsSyncObj = new Object();

    /**
     * setupPushMode runs before the modules are built. No channel is created here; that waits for
     * onCreate. mCallMonitorObserver is a field initializer, so it is already assigned when
     * CallMonitor receives it.
     */
    public SipRegistrationManager(@NonNull Context context, @NonNull SipPhoneAndroid phone, @NonNull IRegistrationManagerObserver accountObserver, @NonNull AccountData data, boolean isActiveAccount) {
        super(context, phone, accountObserver, data, isActiveAccount);
        setupPushMode();
        mMwiHandler = new MwiHandler(data, accountObserver);
        mCallMonitor = new CallMonitor(data, mCallMonitorObserver);
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
    }

    /**
     * Derives mPushMode from three booleans. For example, FeaturePush true, UsePushNotifications
     * true and PushAccountsManagedByClient false gives MODE_LEGACY, and mPublicPushType is left
     * unchanged.
     */
    private void setupPushMode() {
        // @formatter:off
        if (Settings.get(mContextRef.get()).getBool(ESetting.FeaturePush) &&
                mAccountDataRef.get().getBool(EAccountSetting.UsePushNotifications)) {
                if (Settings.get(mContextRef.get()).getBool(ESetting.PushAccountsManagedByClient)) {
                    mPushMode = MODE_PUBLIC;
                    //set per account type if applicable
                    mPublicPushType = (EPublicPushType) mAccountDataRef.get().getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
                } else {
                    mPushMode = MODE_LEGACY;
                }
            } else {
                mPushMode = MODE_NONE;
            }
        // @formatter:on
    }

    /**
     * Reacts to a state change on one channel by adjusting the others, so that SIP and push are
     * not both kept registered unless the public push type asks for that.
     */
    @Override
    protected void onChannelStateChanged(AbstractRegistrationChannel channel) {
        AccountsLog.d(TAG, "123qwe onChannelStateChanged - account: " + mAccountDataRef.get().getId() + " channel: " +
                channel.getChannel().name() + " state: " + channel.getState().getName());

        super.onChannelStateChanged(channel); // must be called first

        IRegistrationChannelState state = channel.getState();

        // When SIP registers, public push is registered for DualPersistent and otherwise
        // unregistered in the foreground. A registered legacy push channel is also unregistered in
        // the foreground. In the background push is left alone so the timer task can take over.
        if (channel.getChannel() == ERegistrationChannel.Sip) {
            if (state.getState() == ERegistrationState.Registered) {
                AccountsLog.d(TAG, "mPublicPushType = " + mPublicPushType);

                // A null state means that channel was never created, which is the case when the
                // current mode does not use it.
                if (getChannelState(ERegistrationChannel.PublicPush) != null) {
                    if (mPublicPushType == EPublicPushType.DualPersistent) {
                        getChannel(ERegistrationChannel.PublicPush).register();
                    } else if (!mIsAppInBackground) {
                        getChannel(ERegistrationChannel.PublicPush).unregister();
                    }
                }

                IRegistrationChannelState pushState = getChannelState(ERegistrationChannel.LegacyPush);
                if (pushState != null && pushState == ELegacyPushRegistrationState.Registered) {
                    if (!mIsAppInBackground) {
                        getChannel(ERegistrationChannel.LegacyPush).unregister();
                    }
                }
            }
        } else if (channel.getChannel() == ERegistrationChannel.LegacyPush) {
            // In legacy mode a successful push registration replaces SIP. The timer task registers
            // legacy push, and this branch then unregisters SIP.
            if (state.getState() == ERegistrationState.Registered) {
                getChannel(ERegistrationChannel.Sip).unregister();
            }
        } else if (channel.getChannel() == ERegistrationChannel.PublicPush) {
            IRegistrationChannelState pushState = getChannelState(ERegistrationChannel.PublicPush);
            // A public push channel that has just reached Created, for an enabled account in the
            // background, is registered straight away. This covers the re-create that onEnable
            // performs after a server error.
            if (pushState != null && pushState == EPublicPushRegistrationState.Created &&
                    mAccountDataRef.get().getBool(EAccountSetting.Enabled) &&
                    mIsAppInBackground) {
                getChannel(ERegistrationChannel.PublicPush).register();
            }
        } else if (channel.getChannel() == ERegistrationChannel.StrettoTunnel) {
            // Only the tunnel whose id equals the session id recorded by processTunnelTest is
            // treated as the push test. Call tunnels skip this block.
            if (mPushTestTimerTask != null && mPushTestTimerTask.mSessionId != null &&
                    mPushTestTimerTask.mSessionId.equals(channel.getId())) { // These are test channels
                AccountsLog.d(TAG, "Response received for Stretto test tunnel");
                IRegistrationChannelState tunState = getChannelState(ERegistrationChannel.StrettoTunnel, channel.getId());
                if (tunState != null) {
                    if (tunState == EStrettoTunnelRegistrationState.Registered) {
                        AccountsLog.d(TAG, "Tunnel test successful");
                        // The timer is cancelled first so the timeout task cannot also report a
                        // failure. The test tunnel is then torn down before the listener hears the
                        // result.
                        cancelPushTestTimer();
                        deleteStrettoTunnelChannel(new RegistrationChannelId(channel.getChannel(), channel.getId()));
                        mPushTestTimerTask.mPushTestListener.onPushTestStatus(true, "");
                    } else if (tunState == EStrettoTunnelRegistrationState.RegistrationFailed) {
                        AccountsLog.d(TAG, "Tunnel test failure");
                        cancelPushTestTimer();
                        deleteStrettoTunnelChannel(new RegistrationChannelId(channel.getChannel(), channel.getId()));
                        mPushTestTimerTask.mPushTestListener.onPushTestStatus(false, mContextRef.get().getString(R.string.tPushTestErrorDescription));
                    }
                }
            }
        }

        // let any interested modules know
        mMwiHandler.onChannelStateChanged(channel);
        mCallMonitor.onChannelStateChanged(channel);
    }

    /**
     * A destroyed tunnel, such as one that carried a call, restarts the 5 s push timer so the
     * background switch is applied again. The task does nothing if the app is in the foreground.
     */
    @Override
    protected void onChannelDestroyed(AbstractRegistrationChannel channel) {
        super.onChannelDestroyed(channel); // must be called first

        // stretto tunnel channel destroyed - restart the push timer
        if (channel.getChannel() == ERegistrationChannel.StrettoTunnel) {
            startPushTimer(BACKGROUND_DELAY_MS);
        }
    }

    @Override
    public void onUpdate(Set<EAccountSetting> changes) {
        synchronized (mExternalCallsSyncObj) {
            // Only push-related account settings rebuild the mode. The channel for the new mode is
            // created, the other push channel is deleted, and public push is registered or
            // unregistered to match.
            if (changes.contains(EAccountSetting.UsePushNotifications) || changes.contains(EAccountSetting.PublicPushMode)) {
                setupPushMode();
                createPushChannels();
                updatePushChannels();
            }
            super.onUpdate(changes); // this must be called last
        }
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changes) {
        synchronized (mExternalCallsSyncObj) {
            // Same rebuild as onUpdate, triggered by the two global settings that feed
            // setupPushMode.
            if (changes.contains(ESetting.FeaturePush) || changes.contains(ESetting.PushAccountsManagedByClient)) {
                setupPushMode();
                createPushChannels();
                updatePushChannels();
            }
            super.onSettingsChanged(changes); // this must be called last
        }
    }

    @Override
    public void onCreate() {
        synchronized (mExternalCallsSyncObj) {
            // This must be the first action
            setupPushMode();
            createPushChannels();
            updatePushChannels();

            // create sip channel
            AccountsLog.d(TAG, "onCreate() - Creating SIP channel");
            // The SIP channel is created for every account, enabled or not. Registration below
            // happens only for enabled accounts.
            getChannel(ERegistrationChannel.Sip).create();

            if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {

                boolean pushRegistered = false;
                // Only public push can count as registered here, so in legacy or none mode SIP is
                // always registered for an enabled account.
                if (mPushMode == MODE_PUBLIC && (getChannel(ERegistrationChannel.PublicPush).getState().getState() == ERegistrationState.Registered)) {
                    pushRegistered = true;
                }
                // register with sip server immediately if push notifications are not registered
                // or the app is in the foreground
                AccountsLog.d(TAG, "123qwe onCreate() - push registered: " + pushRegistered + ", in background:" + mIsAppInBackground);
                // Public push registered with the app in the background skips SIP. Every other
                // combination, for example public push registered with the app in the foreground,
                // registers SIP.
                if (!pushRegistered || !mIsAppInBackground) {
                    getChannel(ERegistrationChannel.Sip).register();
                }
            }

            // push timer is stopped after the push is received, so to ensure that we post next push we
            // just start it here. it will be stopped upon pushMessage receipt
            startPushTimer(BACKGROUND_DELAY_MS);
        }
    }

    /**
     * Leaves at most one push channel: the one for the current mode is created and the other is
     * deleted. In MODE_NONE both are deleted, and the delete helpers do nothing for a channel that
     * has no state.
     */
    private void createPushChannels() {
        if (mPushMode == MODE_PUBLIC) {
            AccountsLog.d(TAG, "onCreate() - Creating public push channel");
            getChannel(ERegistrationChannel.PublicPush).create();
        } else {
            deletePublicPushChannel();
        }

        if (mPushMode == MODE_LEGACY) {
            AccountsLog.d(TAG, "onCreate() - Creating legacy push channel");
            getChannel(ERegistrationChannel.LegacyPush).create();
        } else {
            deleteLegacyPushChannel();
        }
    }
    /**
     * Acts only in public mode. An enabled DualPersistent account keeps push registered next to
     * SIP. Otherwise push is unregistered in the foreground and left for the timer task in the
     * background.
     */
    private void updatePushChannels() {
        if (mPushMode == MODE_PUBLIC) {
            if (mAccountDataRef.get().getBool(EAccountSetting.Enabled) &&
                    mPublicPushType == EPublicPushType.DualPersistent) {
                getChannel(ERegistrationChannel.PublicPush).register();
            } else if (!mIsAppInBackground) {
                getChannel(ERegistrationChannel.PublicPush).unregister();
            }
        }
    }
    /**
     * Re-registers SIP and re-applies the public push rule for an enabled account. A disabled
     * account is left untouched.
     */
    @Override
    public void onEnable() {
        synchronized (mExternalCallsSyncObj) {
            if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                // Sip is always registered
                getChannel(ERegistrationChannel.Sip).register();

                updatePushChannels();

                // recreate public push channel after a server error
                if (mPushMode == MODE_PUBLIC && channelExists(ERegistrationChannel.PublicPush) &&
                        getChannel(ERegistrationChannel.PublicPush).getState() == EPublicPushRegistrationState.RegistrationFailedServerError) {
                    getChannel(ERegistrationChannel.PublicPush).create();
                }
            }
        }
    }

    /**
     * Unregisters without deleting anything, so onEnable can register the same channels again.
     * Each push channel is touched only when the current mode uses it and it exists.
     */
    @Override
    public void onDisable() {
        synchronized (mExternalCallsSyncObj) {
            getChannel(ERegistrationChannel.Sip).unregister();

            if (mPushMode == MODE_PUBLIC && channelExists(ERegistrationChannel.PublicPush)) {
                getChannel(ERegistrationChannel.PublicPush).unregister();
            }

            if (mPushMode == MODE_LEGACY && channelExists(ERegistrationChannel.LegacyPush)) {
                getChannel(ERegistrationChannel.LegacyPush).unregister();
            }
        }
    }

    @Override
    public void onDelete() {
        synchronized (mExternalCallsSyncObj) {
            final AccountData accountData = mAccountDataRef.get();
            // The null check here only shapes the log text.
            String accountId = accountData == null ? "null" : accountData.getIdentifier();
            AccountsLog.d(TAG, "onDelete [start] " + accountId);

            // Push channels are removed before SIP, and the pending call-log write is disposed
            // last.
            deleteLegacyPushChannel();
            deletePublicPushChannel();
            deleteSipChannel();
            if(mCallLogDisposable != null && !mCallLogDisposable.isDisposed()) {
                mCallLogDisposable.dispose();
            }

            AccountsLog.d(TAG, "onDelete [end] " + accountId);
        }
    }

    /**
     * Leaves enabled accounts reachable through push after shutdown: the push channel is
     * registered, the push timer is cancelled so its task cannot undo that, and SIP is deleted.
     * Disabled accounts lose their push channel as well.
     */
    @Override
    public void onShutdown() {
        synchronized (mExternalCallsSyncObj) {
            if (mShutdownInProgress) {
                return;
            }
            mShutdownInProgress = true;

            //
            // keep push channels registered for enabled accounts while shutting down
            //
            if (mPushMode == MODE_PUBLIC) {
                cancelPushTimer();
                if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                    getChannel(ERegistrationChannel.PublicPush).register();
                } else {
                    deletePublicPushChannel();
                }
            } else if (mPushMode == MODE_LEGACY) {
                cancelPushTimer();
                if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                    getChannel(ERegistrationChannel.LegacyPush).register();
                } else {
                    deleteLegacyPushChannel();
                }
            }

            deleteSipChannel();
        }
    }

    /**
     * Polled without the lock. It reports false while SIP exists and is not yet Unregistered, or
     * while an existing push channel has neither Registered nor RegistrationFailed. The casts
     * assume each channel reports its own state enum.
     */
    @Override
    public boolean isReadyToShutdown() {
        if (channelExists(ERegistrationChannel.Sip) &&
                ((ESipRegistrationState) getChannelState(ERegistrationChannel.Sip)).getState() != ERegistrationState.Unregistered) {
            return false;
        }

        // In MODE_NONE the push channels are not checked at all.
        if (mPushMode != MODE_NONE) {
            if (channelExists(ERegistrationChannel.PublicPush)) {
                EPublicPushRegistrationState state = (EPublicPushRegistrationState) getChannelState(ERegistrationChannel.PublicPush);
                if (state.getState() != ERegistrationState.Registered && state.getState() != ERegistrationState.RegistrationFailed) {
                    return false;
                }
            }

            if (channelExists(ERegistrationChannel.LegacyPush)) {
                ELegacyPushRegistrationState elps = (ELegacyPushRegistrationState) getChannelState(ERegistrationChannel.LegacyPush);
                if (elps.getState() != ERegistrationState.Registered && elps.getState() != ERegistrationState.RegistrationFailed) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onBackground() {
        synchronized (mExternalCallsSyncObj) {
            // The flag is set before the early returns, so the timer task and later callbacks see
            // the background state even during shutdown or with push off.
            mIsAppInBackground = true;

            if (mShutdownInProgress) {
                return;
            }
            if (mPushMode == MODE_NONE) {
                return;
            }
            // Start a timer before unregistering instead of unregistering right away.

            startPushTimer(BACKGROUND_DELAY_MS);
        }
    }

    @Override
    public void onForeground() {
        synchronized (mExternalCallsSyncObj) {
            // The flag is cleared first, so a push timer task that is already waiting on the lock
            // finds the app in the foreground and returns.
            mIsAppInBackground = false;

            if (mShutdownInProgress) {
                return;
            }
            cancelPushTimer();

            if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                // In MODE_NONE pushClient stays null and nothing below runs, so SIP keeps whatever
                // state it had.
                AbstractRegistrationChannel pushClient = null;
                boolean sipRegister = true;
                boolean pushUnregister = true;

                if (mPushMode == MODE_PUBLIC) {
                    pushClient = getChannel(ERegistrationChannel.PublicPush);
                } else if (mPushMode == MODE_LEGACY) {
                    pushClient = getChannel(ERegistrationChannel.LegacyPush);
                }

                if (pushClient != null) {
                    if (mPushMode == MODE_PUBLIC) {

                        // This is the current setting value (while the class field is the cached one)
                        EPublicPushType pushType = (EPublicPushType) mAccountDataRef.get().getEnum(
                                EAccountSetting.PublicPushMode, EPublicPushType.class);
                        // Existing tunnel channels mean a call or push test came in over push.
                        // Their presence decides whether push must stay registered.
                        List<String> channels = getIdsForChannelType(ERegistrationChannel.StrettoTunnel);
                        boolean hasTunnels = !channels.isEmpty();

                        // Any dual type registers SIP, and keeps push only if the cached type is
                        // DualPersistent or a tunnel exists. Other types with a tunnel keep push
                        // and skip SIP. For example, DualAlternate with no tunnel registers SIP
                        // and unregisters push.
                        if (pushType == EPublicPushType.DualAlternate
                                || pushType == EPublicPushType.DualPersistent) {
                            sipRegister = true;
                            if (mPublicPushType == EPublicPushType.DualPersistent) {
                                pushUnregister = false;
                            } else if (hasTunnels) {
                                pushUnregister = false;
                            }
                        } else if (hasTunnels) {
                            sipRegister = false;
                            pushUnregister = false;
                        }
                        if (sipRegister) {
                            getChannel(ERegistrationChannel.Sip).register();
                        }
                        if (pushUnregister) {
                            pushClient.unregister();
                        }
                    } else {
                        // Legacy mode always hands back from push to SIP: push is unregistered
                        // first, then SIP is registered.
                        pushClient.unregister();
                        getChannel(ERegistrationChannel.Sip).register();
                    }
                }
            }
        }
    }

    @Override
    public void onPushMessage(Bundle bundle) {
        synchronized (mExternalCallsSyncObj) {
            String cpc = bundle.getString("cpc");
            // A non-empty "cpc" marks a consolidated push, which this method ignores.
            boolean isConsolidatedPush = !TextUtils.isEmpty(cpc);
            // only legacy SDK-style notifications are handled here
            if (isConsolidatedPush) {
                return;
            }

            String event = bundle.getString("event");
            AccountsLog.d(TAG, "onPushMessage - event: " + event);

            if (null == event) {
                return;
            }

            try {
                // The wake lock keeps the processor running while the event is handled. The
                // finally block releases it for every event except tunnelInvite.
                acquireWakeLock();

                // A pending timer is restarted at 10000 ms only if one was actually cancelled. For
                // example, a keep-alive arriving 2 s before the background switch defers that
                // switch by 10 s. With no pending timer, none is started.
                boolean timerCanceled = cancelPushTimer();

                if ("tunnelInvite".equals(event)) {
                    processTunnelInvitePush(bundle);
                } else if ("pushKeepAlive".equals(event)) {
                    processKeepAlivePush(bundle);
                } else if ("tunnelNotify".equals(event)) {
                    mMwiHandler.onPushMessage(bundle);
                } else if ("cancel".equals(event)) {
                    processTunnelCancel(bundle);
                } else if ("subscriptionStatus".equals(event)) {
                    processSubscriptionStatus(bundle);
                } else if ("serviceError".equals(event)) {
                    processServiceError(bundle);
                } else if ("tunnelTest".equals(event)) {
                    processTunnelTest(bundle);
                } else if ("gcmInvite".equals(event)) {
                    processGcmInvitePush(bundle);
                } else {
                    AccountsLog.d(TAG, "onPushMessage - unhandled push message");
                }

                if (timerCanceled) {
                    startPushTimer(PUSH_DELAYED_START_MS);
                }
            } finally {
                if (!"tunnelInvite".equals(event)) {
                    releaseWakeLock();
                }
            }
        }
    }

    @Override
    public void initiatePushTest(final IPushTestListener pushTestListener) {
        // Runs on the heavy-work executor. The cast requires the public push channel to be a
        // PublicPushRegistrationChannelImpl. The result later arrives through processTunnelTest
        // and the tunnel state callback, or through the timeout task.
        Runnable pushRegistrationRunnable = () -> {
            // the push test runs over the public push channel
            String testPushId = ((PublicPushRegistrationChannelImpl) getChannel(ERegistrationChannel.PublicPush)).initiatePushTest(mAccountDataRef.get());

            // A null id means the command was not sent, so failure is reported at once and no
            // timer is started.
            if (null != testPushId) {
                AccountsLog.d(TAG, "Push test command successfully sent");
                // start a timer for push response
                startPushTestTimer(PUSH_TEST_DELAY_SECONDS + PUSH_TEST_TO_SECONDS, pushTestListener, testPushId);
            } else {
                AccountsLog.d(TAG, "Push test command send failure");
                pushTestListener.onPushTestStatus(false, mContextRef.get().getString(R.string.tPushTestErrorDescription));
            }

            // A timer is set
            // If either a response comes or the timer expires, the timer is cancelled.
            // There is only ever 1 timer running.
            // If response is not received after a certain timeout, a failure is reported back to the client.
        };
        ThreadExecutors.scheduleHeavyWork(pushRegistrationRunnable);
    }

    /**
     * Every delete helper here uses the same order: unregister, then delete, then destroy.
     */
    private void deleteSipChannel() {
        getChannel(ERegistrationChannel.Sip).unregister();
        getChannel(ERegistrationChannel.Sip).delete();
        getChannel(ERegistrationChannel.Sip).destroy();
    }

    private void deleteLegacyPushChannel() {
        if (getChannel(ERegistrationChannel.LegacyPush) != null &&
                getChannelState(ERegistrationChannel.LegacyPush) != null) {
            // Cancelling the push timer keeps a pending task from registering a push channel that
            // is being removed.
            cancelPushTimer();
            getChannel(ERegistrationChannel.LegacyPush).unregister();
            getChannel(ERegistrationChannel.LegacyPush).delete();
            getChannel(ERegistrationChannel.LegacyPush).destroy();
        }
    }

    private void deletePublicPushChannel() {
        if (getChannel(ERegistrationChannel.PublicPush) != null &&
                getChannelState(ERegistrationChannel.PublicPush) != null) {
            cancelPushTimer();
            getChannel(ERegistrationChannel.PublicPush).unregister();
            // Temporary accounts skip delete() but are still unregistered and destroyed.
            if (!mAccountDataRef.get().isTemporary()) {
                getChannel(ERegistrationChannel.PublicPush).delete();
            }
            getChannel(ERegistrationChannel.PublicPush).destroy();
        }
    }

    /**
     * Does nothing when no tunnel channel is found for that session id.
     */
    final void deleteStrettoTunnelChannel(RegistrationChannelId id) {
        AbstractRegistrationChannel tchl = getChannel(ERegistrationChannel.StrettoTunnel, id.getId());
        if (tchl != null) {
            tchl.unregister();
            tchl.delete();
            tchl.destroy();
        }
    }

    /**
     * Only one test can be pending: the previous timer and task are cancelled before a daemon
     * Timer is scheduled. The delay is given in seconds, so 26 becomes 26000 ms.
     */
    private void startPushTestTimer(int delay, IPushTestListener pushTestListener, String testPushId) {
        cancelPushTestTimer();
        mPushTestTimer = new Timer(true);

        if (mPushTestTimerTask != null) {
            mPushTestTimerTask.cancel();
        }
        mPushTestTimerTask = new PushTestTimerTask(pushTestListener, testPushId);
        mPushTestTimer.schedule(mPushTestTimerTask, delay * 1000);
        AccountsLog.i(TAG, "Starting push test timer with delay " + delay);
    }

    /**
     * Only the timer is dropped; mPushTestTimerTask stays set so its listener and ids remain
     * available to later events.
     */
    private void cancelPushTestTimer() {
        if (mPushTestTimer != null) {
            mPushTestTimer.cancel();
            mPushTestTimer = null;
            AccountsLog.i(TAG, "Canceling push test timer.");
        }
    }

    /**
     * Each start uses a fresh daemon Timer and hands it to its task, so the task can tell whether
     * it is still the current one when it runs.
     */
    final void startPushTimer(int delay) {
        cancelPushTimer();

        mPushTimer = new Timer(true);
        mPushTimer.schedule(new PushTimerTask(mPushTimer), delay);
        AccountsLog.i(TAG, "Starting push timer with delay " + delay);
    }

    /**
     * Returns true only if a timer was pending. onPushMessage uses this to decide whether to
     * restart it.
     */
    private boolean cancelPushTimer() {
        if (mPushTimer != null) {
            mPushTimer.cancel();
            mPushTimer = null;
            AccountsLog.i(TAG, "Canceling push timer.");
            return true;
        }
        return false;
    }

    private void acquireWakeLock() {
        IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(mContextRef.get(), false);
    }

    private void releaseWakeLock() {
        IncomingCallWakeLock.INSTANCE.releaseWakeLock();
    }

    /**
     * Answers an incoming-call push by opening a tunnel for its session, after the Wi-Fi-only rule
     * and the account and cluster checks pass.
     */
    private void processTunnelInvitePush(Bundle bundle) {
        AccountsLog.d(TAG, "processTunnelInvitePush");

        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureWifiOnlyRegistration)
                && mNetworkModule.getConnectionType() != INetworkObserver.ENetworkType.WIFI) {
            return;
        }

        String callee = bundle.getString("callee");
        String caller = bundle.getString("caller");

        String sessionId = bundle.getString("sessionId");
        String tunnelUrl = bundle.getString("tunnelURL");
        String accountUUID = bundle.getString("accountUUID");
        String servingClusterUrl = bundle.getString("servingClusterURL");

        if (!sanityCheck(accountUUID, servingClusterUrl)) {
            AccountsLog.e(TAG, "Push notification sanity check failure");
            return;
        }

        AccountsLog.d(TAG, "processTunnelInvitePush: Call from " + caller + " to " + callee + " sessionid = " + sessionId +
                " tunnelURL = " + tunnelUrl);
        AccountsLog.d(TAG, "Current connection type = " + mNetworkModule.getConnectionType());

        ESipRegistrationState state = (ESipRegistrationState) getChannelState(ERegistrationChannel.Sip);
        boolean isSipRegistered = state != null && state == ESipRegistrationState.Registered;
        AccountsLog.d(TAG, "processTunnelInvitePush acc - " + mAccountDataRef.get().getStr(EAccountSetting.AccountName) +
            " username - " + mAccountDataRef.get().getStr(EAccountSetting.UserName) +
            " domain - " + mAccountDataRef.get().getStr(EAccountSetting.Domain) +
            " SIP registered - " + isSipRegistered);

        // first check if the call is duplicate
        if (channelExists(ERegistrationChannel.StrettoTunnel, sessionId)) {
            AccountsLog.e(TAG, "Duplicate call, sessionid " + sessionId + " has already been handled");
            return;
        }

        // The tunnel URL and session id are set on the channel before create(), and register()
        // then connects it.
        StrettoTunnelRegistrationChannelImpl channel = (StrettoTunnelRegistrationChannelImpl) getChannel(ERegistrationChannel.StrettoTunnel, sessionId);
        channel.setStrettoTunnelUrl(tunnelUrl);
        channel.setSessionId(sessionId);
        // create the tunnel
        getChannel(ERegistrationChannel.StrettoTunnel, sessionId).create();

        // connect to the tunnel
        getChannel(ERegistrationChannel.StrettoTunnel, sessionId).register();
    }

    /**
     * Tears down the tunnel for the session if one exists, then logs a missed call from the
     * caller. The missed call is logged even when no tunnel was open.
     */
    private void processTunnelCancel(Bundle bundle) {
        AccountsLog.d(TAG, "processTunnelCancel");

        String accountUUID = bundle.getString("accountUUID");
        String servingClusterUrl = bundle.getString("servingClusterURL");
        String sessionId = bundle.getString("sessionId", "");
        String caller = bundle.getString("caller");

        if (!sanityCheck(accountUUID, servingClusterUrl)) {
            AccountsLog.e(TAG, "Push notification sanity check failure");
            return;
        }

        AccountsLog.d(TAG, "processTunnelCancel, sessionId: " + sessionId);

        if (channelExists(ERegistrationChannel.StrettoTunnel, sessionId)) {
            StrettoTunnelRegistrationChannelImpl channel = (StrettoTunnelRegistrationChannelImpl) getChannel(
                    ERegistrationChannel.StrettoTunnel, sessionId);
            channel.unregister();
            channel.delete();
            channel.destroy();
        }

        generateCallLog(caller);
    }

    /**
     * Unlike the other handlers this one runs no sanity check. It brings SIP up and drops legacy
     * push so the call arrives over SIP.
     */
    private void processGcmInvitePush(Bundle bundle) {
        AccountsLog.d(TAG, "processGcmInvitePush");

        getChannel(ERegistrationChannel.Sip).create();
        getChannel(ERegistrationChannel.Sip).register();
        getChannel(ERegistrationChannel.LegacyPush).unregister();
    }

    /**
     * A keep-alive for this account re-registers public push when it comes from the serving
     * cluster and is only logged otherwise. A keep-alive with another account UUID deletes the
     * public push channel.
     */
    private void processKeepAlivePush(Bundle bundle) {
        AccountsLog.d(TAG, "processKeepAlivePush");

        String accountUUID = bundle.getString("accountUUID");

        // Only the global push settings are checked here, not the account or cluster, because a
        // UUID mismatch leads to deletion rather than being ignored.
        if (!isPublicPushOn()) {
            return;
        }
        AccountsLog.d(TAG, "accountUUID = " + mAccountDataRef.get().getStr(EAccountSetting.PushAccountUUID) +
                "; account UUID in push msg = " + accountUUID);

        if (accountUUIDsMatch(accountUUID)) {
            String servingClusterUrl = bundle.getString("servingClusterURL");
            if (servingClusterUrlsMatch(servingClusterUrl)) {
                getChannel(ERegistrationChannel.PublicPush).register();
            } else {
                AccountsLog.e(TAG, "Push keep alive from non-serving server url");
            }
        } else {
            deletePublicPushChannel();
        }
    }

    /**
     * After the sanity check, the whole bundle goes to the public push channel to interpret.
     */
    private void processSubscriptionStatus(Bundle bundle) {
        AccountsLog.d(TAG, "processSubscriptionStatus");

        if (!sanityCheck(bundle.getString("accountUUID"), bundle.getString("servingClusterURL"))) {
            AccountsLog.e(TAG, "Push notification sanity check failure");
            return;
        }

        String status = bundle.getString("statusCode");
        String statusText = bundle.getString("statusText");

        AccountsLog.d(TAG, "Subscription status reported for " +
                mAccountDataRef.get().getStr(EAccountSetting.AccountName) + " code = " + status +
                " text = " + statusText);

        getChannel(ERegistrationChannel.PublicPush).handleExternalEvent(bundle);
    }

    /**
     * Same path as processSubscriptionStatus: log the code and text, then pass the bundle to the
     * public push channel.
     */
    private void processServiceError(Bundle bundle) {
        AccountsLog.d(TAG, "processServiceError");

        if (!sanityCheck(bundle.getString("accountUUID"), bundle.getString("servingClusterURL"))) {
            AccountsLog.e(TAG, "Push notification sanity check failure");
            return;
        }

        String errorCode = bundle.getString("errorCode");
        String errorText = bundle.getString("errorText");

        AccountsLog.d(TAG, "Service error reported for " +
                mAccountDataRef.get().getStr(EAccountSetting.AccountName) + " error code = " + errorCode +
                " error msg = " + errorText);

        getChannel(ERegistrationChannel.PublicPush).handleExternalEvent(bundle);
    }

    /**
     * Finishes a push test started by initiatePushTest. Missing keys default to "", so a test id
     * that is absent never matches a real one.
     */
    private void processTunnelTest(Bundle bundle) {
        AccountsLog.d(TAG, "processTunnelTest");

        String sessionId = bundle.getString("sessionId", "");
        String accountUUID = bundle.getString("accountUUID", "");
        String tunnelUrl = bundle.getString("tunnelURL", "");
        String servingClusterUrl = bundle.getString("servingClusterURL");
        String testPushId = bundle.getString("testPushID", "");

        if (!isPublicPushOn()) {
            AccountsLog.e(TAG, "Received public push notification when the setting is turned off");
            return;
        }

        // A failure is reported only if a test is pending. Otherwise a test push with a bad UUID
        // is dropped after logging.
        if (!accountUUIDsMatch(accountUUID)) {
            AccountsLog.e(TAG, "Push test has invalid account id");
            if (mPushTestTimerTask != null) {
                mPushTestTimerTask.mPushTestListener.onPushTestStatus(false, "Test error: invalid account id");
            }
            return;
        }

        // With no pending test, a tunnelTest push does nothing.
        if (mPushTestTimerTask != null) {
            if (testPushId.equals(mPushTestTimerTask.mTestPushId)) {
                AccountsLog.d(TAG, "Got a push notification for push test - " + testPushId + " sessionId = " + sessionId);
                // Storing the session id is what lets onChannelStateChanged recognise this
                // tunnel's result as the test outcome.
                mPushTestTimerTask.mSessionId = sessionId;
                StrettoTunnelRegistrationChannelImpl channel = (StrettoTunnelRegistrationChannelImpl) getChannel(ERegistrationChannel.StrettoTunnel, sessionId);
                channel.setStrettoTunnelUrl(tunnelUrl);
                channel.setSessionId(sessionId);
                channel.setTestTunnel(true);
                // create the tunnel
                channel.create();
                // connect, this should decide whether this is a success or failure
                getChannel(ERegistrationChannel.StrettoTunnel, sessionId).register();
            } else {
                AccountsLog.e(TAG, "Got a push test notification for an invalid test id");
                mPushTestTimerTask.mPushTestListener.onPushTestStatus(false, "Test error: invalid test id");
            }
        }
    }

    /**
     * Always reports false here; call tracking is done by mCallMonitor.
     */
    @Override
    public boolean haveCall() {
        return false;
    }

    /**
     * Depends only on global settings, not on the account's UsePushNotifications.
     */
    private boolean isPublicPushOn() {
        return Settings.get(mContextRef.get()).getBool(ESetting.FeaturePush) &&
                Settings.get(mContextRef.get()).getBool(ESetting.PushAccountsManagedByClient);
    }

    /**
     * A null incoming UUID never matches. A null stored UUID never matches a non-null incoming
     * one, because equals returns false.
     */
    private boolean accountUUIDsMatch(String accountUUID) {
        String ourAccountUUID = mAccountDataRef.get().getStr(EAccountSetting.PushAccountUUID);
        AccountsLog.d(TAG, "accountUUID = " + ourAccountUUID +
                "; checking against account UUID = " + accountUUID);

        return (accountUUID != null && accountUUID.equals(ourAccountUUID));
    }

    /**
     * Both URLs must be non-empty and equal. For example, two empty strings do not match.
     */
    private boolean servingClusterUrlsMatch(String url) {
        String servingClusterUrl = mAccountDataRef.get().getStr(EAccountSetting.ServingClusterUrl);
        AccountsLog.d(TAG, "Current serving serverurl = " + servingClusterUrl +
                ", checking against url = " + url);

        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(servingClusterUrl) && url.equals(servingClusterUrl);
    }

    /**
     * Checks run in order: push enabled, then account UUID, then cluster URL. The first failure
     * returns false.
     */
    private boolean sanityCheck(String accountUUID, String servingClusterUrl) {
        if (!isPublicPushOn()) {
            AccountsLog.e(TAG, "Received public push notification when the setting is turned off");
            return false;
        }

        if (!accountUUIDsMatch(accountUUID)) {
            AccountsLog.e(TAG, "Push test has invalid account id");
            return false;
        }

        if (!servingClusterUrlsMatch(servingClusterUrl)) {
            AccountsLog.e(TAG, "Push test from non-serving server url");
            return false;
        }

        return true;
    }

    private void generateCallLog(String from) {
        // A missing from writes no entry. A from without ";tag" is used whole. For example,
        // "sip:100@host;tag=ab" yields "sip:100@host".
        if (from == null) {
            AccountsLog.e(TAG, "generateCallLog: no caller");
            return;
        }
        int tagIndex = from.indexOf(";tag");
        String incomingNo = tagIndex >= 0 ? from.substring(0, tagIndex) : from;
        // The call-log entry is built and stored on the light-work executor. If scheduling fails,
        // nothing is written and only an error is logged.
        Runnable callLogRunnable = () -> {
            CallLogHelper mCallLogHelper = new CallLogHelper(mContextRef.get(), Controllers.get());
            CallLogEntity entity = mCallLogHelper.generateMissedCallLogEntity(mAccountDataRef.get(), incomingNo);
            mCallLogDisposable = Controllers.get().callLog.getApi()
                    .put(entity)
                    .subscribe(id -> AccountsLog.d(TAG, "New call log successfully added, id = " + id),
                            e -> AccountsLog.d(TAG, "CallLogApi error", e));
        };
        if (!ThreadExecutors.scheduleLightWork(callLogRunnable)) {
            AccountsLog.e(TAG, "generateCallLog: unable to offload call log generation");
        }
    }

    /**
     * Hooks call-end events so push registration, which the timer task defers during calls, is
     * applied again once calls end.
     */
    private ICallMonitorObserver mCallMonitorObserver = new ICallMonitorObserver() {
        @Override
        public void onAllCallsEnded() {
            SipRegistrationManager.super.onAllCallsEnded();

            // The timer task skipped push while a SIP call was active, so restarting it here
            // completes the background switch 5 s after the last call.
            startPushTimer(BACKGROUND_DELAY_MS);
        }

        @Override
        @SuppressLint("CheckResult")
        public void onAllCallsEndedForChannel(RegistrationChannelId id) {
            SipRegistrationManager.super.onAllCallsEndedForChannel(id);

            // After 500 ms on the foreground executor the tunnel is removed and the current
            // foreground or background handler runs again. onBackground restarts the push timer,
            // and onForeground re-registers SIP.
            if (id.getChannel() == ERegistrationChannel.StrettoTunnel) {
                ThreadExecutors.scheduleForegroundWork(() -> {
                    AccountsLog.d(TAG, "Logging out stretto tunnel");
                    // if tunnel is closed, we can unregister the channel
                    deleteStrettoTunnelChannel(id);
                    // check flag if app is in background
                    if (mIsAppInBackground) {
                        onBackground();
                    } else {
                        onForeground();
                    }
                }, 500);
            }
        }
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface PushMode{}

    /**
     * Reports a timeout failure when it runs. It is disarmed only by cancelling its Timer, which
     * happens when a result arrives or a new test starts.
     */
    private class PushTestTimerTask extends TimerTask {

        private final IPushTestListener mPushTestListener;
        /**
         * Left null until processTunnelTest receives the matching test push, so
         * onChannelStateChanged ignores every tunnel before then.
         */
        private String mSessionId;
        private final String mTestPushId;

        PushTestTimerTask(IPushTestListener pushTestListener, String testPushId) {
            super();

            mPushTestListener = pushTestListener;
            mTestPushId = testPushId;
        }

        @Override
        public void run() {
            AccountsLog.d(TAG, "Timeout waiting for Push test to complete");
            mPushTestListener.onPushTestStatus(false, mContextRef.get().getString(R.string.tPushTestFailureTimeout));
        }
    }

    /**
     * Does the delayed background switch under the shared lock.
     */
    private class PushTimerTask extends TimerTask {

        private final Timer mTimer;

        PushTimerTask(Timer timer) {
            super();

            mTimer = timer;
        }

        @Override
        public void run() {
            synchronized (mExternalCallsSyncObj) {
                // A timer that was cancelled or replaced while this task waited does nothing.
                if (mPushTimer != mTimer) {
                    return;
                }
                // Clearing the field means a later cancelPushTimer returns false, so onPushMessage
                // will not restart a timer that has already fired.
                mPushTimer = null;
                if (mShutdownInProgress) {
                    AccountsLog.d(TAG, "Shutdown in progress, ignoring background action");
                    return;
                }
                // this method is not guaranteed to run immediately upon schedule
                // check whether we are still in background
                if (!mIsAppInBackground) {
                    AccountsLog.d(TAG, "App is not in the background");
                    return;
                }

                // Disabled accounts and MODE_NONE do nothing here.
                if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                    if (mPushMode == MODE_PUBLIC) {
                        // for public push client creates dedicated push client for each account
                        boolean sipUnregister = true;
                        boolean pushRegister = true;

                        // An active call on the SIP channel, whose id is empty, defers both steps.
                        // onAllCallsEnded restarts the timer afterwards.
                        if (mCallMonitor.haveCallForChannel(
                                new RegistrationChannelId(ERegistrationChannel.Sip, ""))) {
                            AccountsLog.d(TAG, "Ongoing sip call, deferring push registration till the call ends");

                            sipUnregister = false;
                            pushRegister = false;
                        }

                        if (sipUnregister) {
                            getChannel(ERegistrationChannel.Sip).unregister();
                        }
                        if (pushRegister) {
                            // Unregistering before registering refreshes a public push
                            // registration that may still be in place.
                            getChannel(ERegistrationChannel.PublicPush).unregister();
                            getChannel(ERegistrationChannel.PublicPush).register();
                        }
                    } else if (mPushMode == MODE_LEGACY) {
                        // Only push is registered here. The LegacyPush Registered reaction in
                        // onChannelStateChanged then unregisters SIP.
                        getChannel(ERegistrationChannel.LegacyPush).register();
                    }
                }
            }
        }
    }
}
