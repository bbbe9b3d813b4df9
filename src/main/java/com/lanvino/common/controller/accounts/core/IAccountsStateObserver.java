package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * Told of registration changes: an account's overall state (on the main thread) and each channel's
 * state (on the thread of the channel).
 */
public interface IAccountsStateObserver {

    void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state);

    void onChannelStateChanged(@NonNull Account account,
                               @NonNull AbstractRegistrationManager.RegistrationChannelId channelId,
                               @NonNull IRegistrationChannelState state);
}
