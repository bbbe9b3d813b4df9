/*
 * Relays each accounts change to every attached observer. Attaching is idempotent, detaching
 * removes the observer, and onAccountsChanged passes the same info to each observer in attach
 * order.
 */
package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The attached change observers; each change goes to every observer attached when it is sent.
 */
class AccountsChangeObservers implements IAccountsChangeObserver {

    /**
     * Iteration walks a snapshot. An observer that attaches or detaches during a dispatch does not
     * disturb it, and the change takes effect from the next dispatch.
     */
    private final List<IAccountsChangeObserver> mObservers = new CopyOnWriteArrayList<>();

    void attachObserver(@NonNull IAccountsChangeObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    void detachObserver(@NonNull IAccountsChangeObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {
        for (IAccountsChangeObserver observer : mObservers) {
            observer.onAccountsChanged(accountsChangeInfo);
        }
    }
}
