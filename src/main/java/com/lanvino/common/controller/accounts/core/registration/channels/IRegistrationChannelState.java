package com.lanvino.common.controller.accounts.core.registration.channels;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;

/**
 * A state of one registration channel, implemented by the per-channel state enums.
 */
public interface IRegistrationChannelState {

    ERegistrationChannel getChannel();

    /**
     * The generic state this channel state stands for.
     */
    ERegistrationState getState();

    /**
     * The state's own name, which is also how it is persisted.
     */
    String getName();
}
