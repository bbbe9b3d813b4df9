package com.lanvino.common.controller.accounts.core.registration.modules.calls;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager.RegistrationChannelId;

/**
 * Told when the calls of an account end: on one channel, and on all of them.
 */
public interface ICallMonitorObserver {

    void onAllCallsEnded();

    void onAllCallsEndedForChannel(RegistrationChannelId id);
}
