package com.lanvino.common.controller.accounts.core.registration.channels;

import android.support.annotation.NonNull;

/**
 * An error reported by a server or a service: its code and text, for the channel that got it.
 */
public class RegistrationChannelError implements IRegistrationChannelError {

    private final ERegistrationChannel mChannel;
    private final int mCode;
    private final String mText;

    public RegistrationChannelError(@NonNull ERegistrationChannel channel, int code, String text) {
        mChannel = channel;
        mCode = code;
        mText = text;
    }

    @NonNull
    @Override
    public String toString() {
        return mChannel.name() + " error " + mCode + (mText == null ? "" : ": " + mText);
    }
}
