package com.lanvino.common.controller.accounts.core;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.Set;

/**
 * What an account's registration reports to the accounts: settings it changed on the account
 * (to be stored), its overall state and each channel's state.
 */
public interface IAccountObserver {

    void onUpdateRequested(Account account, Set<EAccountSetting> updatedSettings);

    void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state);

    void onChannelStateChanged(@NonNull Account account,
                               @NonNull AbstractRegistrationManager.RegistrationChannelId channelId,
                               @NonNull IRegistrationChannelState newState);
}
