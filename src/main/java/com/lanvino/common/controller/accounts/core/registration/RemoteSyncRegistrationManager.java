/*
 * Drives a single RemoteSync channel with the empty id for one account. The channel is created in
 * onCreate and registered only while the account's Enabled setting is true. Disabling only
 * unregisters it, while delete and shutdown both unregister and then destroy it. The background,
 * foreground and push hooks do nothing. The manager never reports a call, so settings changes
 * apply at once, and it is always ready to shut down.
 */
package com.lanvino.common.controller.accounts.core.registration;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.IPushTestListener;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.counterpath.sdk.android.SipPhoneAndroid;

public class RemoteSyncRegistrationManager extends AbstractRegistrationManager {

    public RemoteSyncRegistrationManager(@NonNull Context context,
                                         @NonNull SipPhoneAndroid sipPhoneAndroid,
                                         @NonNull IRegistrationManagerObserver observer,
                                         @NonNull AccountData accountData,
                                         boolean isAppInBackground) {
        super(context, sipPhoneAndroid, observer, accountData, isAppInBackground);
    }

    @Override
    public void onCreate() {
        // The first getChannel call instantiates and stores the channel, and later calls return
        // that same instance.
        getChannel(ERegistrationChannel.RemoteSync).create();
        if(mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
            getChannel(ERegistrationChannel.RemoteSync).register();
        }
    }

    @Override
    public void onEnable() {
        // Enabling re-checks the stored Enabled setting, so no registration happens while it is
        // still false.
        if(mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
            getChannel(ERegistrationChannel.RemoteSync).register();
        }
    }

    @Override
    public void onDisable() {
        // If no channel exists yet, getChannel creates one here only to unregister it.
        getChannel(ERegistrationChannel.RemoteSync).unregister();
    }

    @Override
    public void onDelete() {
        getChannel(ERegistrationChannel.RemoteSync).unregister();
        // The channel is unregistered before it is destroyed, and both calls go through
        // getChannel, which creates a channel when none exists.
        getChannel(ERegistrationChannel.RemoteSync).destroy();
    }

    @Override
    public void onBackground() {
        // do nothing
    }

    @Override
    public void onForeground() {
        // do nothing
    }

    @Override
    public void onPushMessage(Bundle pushMessage) {
        // do nothing
    }

    @Override
    public void initiatePushTest(IPushTestListener pushTestListener) {
        // do nothing
    }

    @Override
    public void onShutdown() {
        getChannel(ERegistrationChannel.RemoteSync).unregister();
        getChannel(ERegistrationChannel.RemoteSync).destroy();
    }

    @Override
    public boolean isReadyToShutdown() {
        // No pending work is tracked, so shutdown is never delayed.
        return true;
    }

    @Override
    public boolean haveCall() {
        // Returning false means onUpdate and onSettingsChanged never defer changes for this
        // manager, and the pending sets stay empty.
        return false;
    }
}
