package com.lanvino.common.controller.remotesync;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.util.IObservable;

/**
 * Account controller observer for remote sync; its callbacks currently do nothing, so account
 * changes reach remote sync only through RemoteSyncConnection.handleConnection.
 */
public class RemoteSyncAccounts implements IAccountsCtrlObserver
{
    /**
     * Constructor, attaches this class as observer for interface of class passed as argument
     * @param mAccountsCtrlObservers class which implements interface for accounts controller observers
     */
    public RemoteSyncAccounts(
            RemoteSync mRemoteSync,
            IObservable<IAccountsCtrlObserver> mAccountsCtrlObservers)
    {
        // Attached weakly, so the accounts controller does not keep this object alive; the creator
        // must hold a reference or callbacks stop once it is collected.
        mAccountsCtrlObservers.attachWeakObserver(this);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStateChanged(@NonNull Account acc, @NonNull ERegistrationState regState)
    {
        //TODO implement connection with handler from remote sync
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccountsChanged(AccountsChangeInfo changeInfo)
    {
        //TODO implement connection with handler from remote sync
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChannelStateChanged(
            @NonNull Account account,
            @NonNull AbstractRegistrationManager.RegistrationChannelId id,
            @NonNull IRegistrationChannelState channelState)
    {
        //TODO implement connection with handler from remote sync
    }
}
