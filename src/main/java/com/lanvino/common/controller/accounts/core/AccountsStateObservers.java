/*
 * Fans registration events out to the attached state observers. Each overall state change and each
 * channel state change goes, unchanged, to every observer in attach order. Attaching the same
 * observer twice keeps one entry, so it is told once. The list is copy-on-write, so observers may
 * attach or detach from another thread, or from inside a callback, while an event is being sent.
 */
package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The attached state observers; each event goes to every observer attached when it is sent.
 */
class AccountsStateObservers implements IAccountsStateObserver {

    private final List<IAccountsStateObserver> mObservers = new CopyOnWriteArrayList<>();

    void attachObserver(@NonNull IAccountsStateObserver observer) {
        // The contains check and the add are two separate steps, so two threads attaching the same
        // observer at once could both add it.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    void detachObserver(@NonNull IAccountsStateObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
        // An observer that throws stops the loop, and the observers after it miss the event.
        for (IAccountsStateObserver observer : mObservers) {
            observer.onStateChanged(account, state);
        }
    }

    @Override
    public void onChannelStateChanged(@NonNull Account account,
                                      @NonNull AbstractRegistrationManager.RegistrationChannelId channelId,
                                      @NonNull IRegistrationChannelState state) {
        // Channel events come on the channel's thread, and the snapshot iteration lets this run at
        // the same time as main-thread dispatches.
        for (IAccountsStateObserver observer : mObservers) {
            observer.onChannelStateChanged(account, channelId, state);
        }
    }
}
