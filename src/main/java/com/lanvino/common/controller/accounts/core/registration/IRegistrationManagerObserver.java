/*
 * Callbacks through which a registration manager reports its overall state, each channel's state
 * change, and requests an update for changed account settings.
 */
package com.lanvino.common.controller.accounts.core.registration;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.Set;

public interface IRegistrationManagerObserver {

    void onUpdateRequested(Set<EAccountSetting> changedSettings);

    void onStateChanged(@NonNull ERegistrationState state);
    void onChannelStateChanged(@NonNull AbstractRegistrationManager.RegistrationChannelId channel, @NonNull IRegistrationChannelState state);

}
