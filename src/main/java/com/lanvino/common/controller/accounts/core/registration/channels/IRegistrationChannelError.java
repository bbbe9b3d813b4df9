package com.lanvino.common.controller.accounts.core.registration.channels;

/**
 * The reason a registration channel failed, kept by the channel next to its state.
 */
public interface IRegistrationChannelError {
}
