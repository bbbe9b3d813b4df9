/*
 * Mirrors the state of one shared remote sync session onto this registration channel. The
 * constructor subscribes to the shared connection's emissions. Each emission whose data object is
 * the session keyed by this account's type and sync server is mapped to a channel state. Register
 * and unregister actions both pass the SDK API to the shared connection's handleConnection, and
 * register first reports Connecting. Destroy disposes the subscription. The channel takes no
 * account or global settings and does nothing on create, delete or state-change actions.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.remotesync.ERemoteSyncState;
import com.lanvino.common.controller.remotesync.RemoteSyncConnection;
import com.lanvino.common.controller.remotesync.RemoteSyncData;
import com.lanvino.common.controller.remotesync.RemoteSyncUtil;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.SipRemoteSyncApi;
import com.counterpath.sdk.android.SipPhoneAndroid;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class RemoteSyncRegistrationChannelImpl extends AbstractRegistrationChannel {
    private static final String TAG = "SmsApiRegistrationChannelImpl";
    /**
     * Empty, and shared by every instance, because getGlobalSettings returns this same set object
     * rather than a new one.
     */
    public static final Set<ESetting> GlobalSettings = EnumSet.noneOf(ESetting.class);

    private SipRemoteSyncApi mRemoteSyncApi;

    /**
     * Holds the one subscription made in the constructor. It is disposed in destroyAction, after
     * which the channel stops mirroring connection states.
     */
    private final CompositeDisposable mCompositeDisposable;

    public RemoteSyncRegistrationChannelImpl(@NonNull Context context,
                                             @NonNull SipPhoneAndroid sipPhone,
                                             @NonNull AccountData accountData,
                                             @NonNull IRegistrationChannelObserver observer,
                                             String threadName) {
        super(context, sipPhone, accountData, observer, threadName);
        // The channel starts Disconnected until a register action or an emission for the account's
        // session changes it.
        mState = ERemoteSyncRegistrationState.Disconnected;
        mRemoteSyncApi = SipRemoteSyncApi.get(sipPhone);
        mCompositeDisposable = new CompositeDisposable();

        // Subscribing at construction means emissions are mirrored even before any register
        // action, and the subscription lasts until destroyAction.
        listenConnection();
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.RemoteSync;
    }

    @Override
    @NonNull
    public Map<ERegistrationChannelData, Object> getData() {
        return super.getData();
    }

    @Override
    @NonNull
    public Set<EAccountSetting> getAccountSettings() {
        return EnumSet.noneOf(EAccountSetting.class);
    }

    @Override
    @NonNull
    public Set<ESetting> getGlobalSettings() {
        return GlobalSettings;
    }

    @Override
    protected void createAction(IRegistrationAction action) {

    }

    @Override
    protected void deleteAction(IRegistrationAction action) {

    }

    @Override
    protected void destroyAction(IRegistrationAction action) {
        // Disposed before the parent's destroy runs, so later emissions no longer reach setState
        // on a channel being torn down.
        mCompositeDisposable.dispose();
        super.destroyAction(action);
    }

    @Override
    protected void registerAction(IRegistrationAction action) {
        // Connecting is reported first. If the feature check in registerAccount fails, nothing in
        // this method changes it again.
        setState(ERemoteSyncRegistrationState.Connecting, null);

        registerAccount(mAccountDataRef.get());
    }

    @Override
    protected void unregisterAction(IRegistrationAction action) {
        // The session is closed first: an emission of the shared connection still on its way reads
        // the connection's state when it arrives, and would otherwise report Connected again.
        unregisterAccount(mAccountDataRef.get());

        setState(ERemoteSyncRegistrationState.Disconnected, null);
    }

    @Override
    protected void stateChangeAction(IRegistrationAction abstractRegistrationAction) {

    }

    @Override
    protected void stateChangeTimeout() {

    }

    private void registerAccount(AccountData account){
        // With the feature off, neither register nor unregister touches the shared connection.
        if(!RemoteSyncUtil.checkFeature()){
            return;
        }
        RemoteSyncConnection.getInstance().handleConnection(mRemoteSyncApi);
        // A session already connected to the account's server only takes the account on, with no
        // new state to mirror: the account is connected as the session is.
        RemoteSyncData data = getSession(account);
        if (data != null && RemoteSyncConnection.getInstance().isConnected(data)) {
            setState(ERemoteSyncRegistrationState.Connected, null);
        }
    }

    /**
     * The shared connection's entry for the account's key (type and sync server), or null.
     */
    private RemoteSyncData getSession(AccountData account) {
        return RemoteSyncConnection.getInstance().getRemoteSyncData(
                RemoteSyncUtil.createMapKey(account.getType(), account.getStr(EAccountSetting.RemoteSyncServer)));
    }

    private void unregisterAccount(AccountData account){
        if(!RemoteSyncUtil.checkFeature()){
            return;
        }
        // This is the same call as in registerAccount, and this channel passes nothing that tells
        // the two apart.
        RemoteSyncConnection.getInstance().handleConnection(mRemoteSyncApi);
    }

    private void listenConnection(){
        // Both subscription and delivery run on the io scheduler, so setState is called off the
        // registration thread. Only the session of the account's own sync server is mirrored, and
        // connection states not listed below leave the channel state unchanged.
        mCompositeDisposable.add(RemoteSyncConnection.getInstance().getConnectionSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(remoteSyncData -> {
                    // The check compares references, so only the very object the shared connection
                    // holds for this account's key passes. When there is no such entry, getSession
                    // returns null and every non-null emission is skipped.
                    if (remoteSyncData != getSession(mAccountDataRef.get())) {
                        return;
                    }
                    if (remoteSyncData.getState() == ERemoteSyncState.Connected) {
                        setState(ERemoteSyncRegistrationState.Connected, null);
                    } else if (remoteSyncData.getState() == ERemoteSyncState.Disconnected) {
                        setState(ERemoteSyncRegistrationState.Disconnected, null);
                    } else if (remoteSyncData.getState() == ERemoteSyncState.Connecting) {
                        setState(ERemoteSyncRegistrationState.Connecting, null);
                    } else if(remoteSyncData.getState() == ERemoteSyncState.Failed) {
                        setState(ERemoteSyncRegistrationState.ConnectionFailed, null);
                    }
                }, e -> Log.e(TAG, "Throwable " + e.getMessage())));
    }
}
