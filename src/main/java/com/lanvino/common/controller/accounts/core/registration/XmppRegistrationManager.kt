/*
 * Drives the registration channels of one XMPP account through the lifecycle callbacks inherited
 * from AbstractRegistrationManager. With UsePushNotifications on, it keeps two channels, XmppPush
 * and XmppProxy, and registers XmppPush in background and XmppProxy in foreground; otherwise it
 * uses a single Xmpp channel. Each callback rereads the Enabled and UsePushNotifications settings,
 * so a changed setting takes effect on the next callback. Shutdown is split in two: onShutdown
 * moves the channels toward their final state and isReadyToShutdown reports when they have
 * settled.
 */
package com.lanvino.common.controller.accounts.core.registration

import android.content.Context
import android.os.Bundle
import com.lanvino.common.controller.accounts.IPushTestListener
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyAccounts
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.EXmppPushRegistrationState
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.counterpath.sdk.android.SipPhoneAndroid

/**
 * xmppProxyAccounts is kept here and used only in push mode's onCreate; the other constructor
 * arguments go to the base class.
 */
class XmppRegistrationManager(context: Context,
                              sipPhoneAndroid: SipPhoneAndroid,
                              observer: IRegistrationManagerObserver,
                              accountData: AccountData,
                              isAppInBackground: Boolean,
                              private val xmppProxyAccounts: XmppProxyAccounts)
    : AbstractRegistrationManager(context, sipPhoneAndroid, observer, accountData, isAppInBackground) {

    /**
     * Reads the account data through mAccountDataRef on every access and throws if the reference
     * yields null.
     */
    private val accountData: AccountData
        get() = mAccountDataRef.get()!!
    /**
     * A getter rather than a stored value, so each callback picks its channel layout from the
     * setting as it is at that moment.
     */
    private val usePushNotifications: Boolean
        get() = accountData.getBool(EAccountSetting.UsePushNotifications)

    companion object {
        private var TAG = XmppRegistrationManager::class.java.simpleName
    }

    override fun initiatePushTest(mPushTestListener: IPushTestListener) {

    }

    override fun onPushMessage(data: Bundle) {
    }

    /**
     * Channels are created even for a disabled account; only registration depends on Enabled and,
     * in push mode, on mIsAppInBackground.
     */
    override fun onCreate() {
        if (usePushNotifications) {
            xmppProxyAccounts.start()

            val xmppPushChannel = getChannel(ERegistrationChannel.XmppPush)
            xmppPushChannel.create()

            val xmppProxyChannel = getChannel(ERegistrationChannel.XmppProxy)
            xmppProxyChannel.create()

            val accountEnabled = accountData.getBool(EAccountSetting.Enabled)
            if (accountEnabled) {
                if (mIsAppInBackground) {
                    xmppPushChannel.register()
                } else {
                    xmppProxyChannel.register()
                }
            }
        } else {
            val xmppChannel = getChannel(ERegistrationChannel.Xmpp)
            xmppChannel.create()

            val accountEnabled = accountData.getBool(EAccountSetting.Enabled)
            if (accountEnabled) {
                xmppChannel.register()
            }
        }
    }

    /**
     * Uses the same registration choice as onCreate but creates no channels, and does nothing for
     * a disabled account.
     */
    override fun onEnable() {
        val accountEnabled = accountData.getBool(EAccountSetting.Enabled)
        if (accountEnabled) {
            if (usePushNotifications) {
                if (mIsAppInBackground) {
                    getChannel(ERegistrationChannel.XmppPush).register()
                } else {
                    getChannel(ERegistrationChannel.XmppProxy).register()
                }
            } else {
                getChannel(ERegistrationChannel.Xmpp).register()
            }
        }
    }

    /**
     * In push mode both channels are unregistered, whichever one is currently registered; no
     * channel is deleted here.
     */
    override fun onDisable() {
        if (usePushNotifications) {
            getChannel(ERegistrationChannel.XmppPush).unregister()
            getChannel(ERegistrationChannel.XmppProxy).unregister()
        } else {
            getChannel(ERegistrationChannel.Xmpp).unregister()
        }
    }

    /**
     * The push channel is unregistered, deleted, destroyed and removed from the manager; the proxy
     * and plain Xmpp channels go through the helpers below, which do the first three steps only.
     */
    override fun onDelete() {
        AccountsLog.d(TAG, "onDelete [start]")
        if (usePushNotifications) {
            getChannel(ERegistrationChannel.XmppPush).unregister()
            getChannel(ERegistrationChannel.XmppPush).delete()
            getChannel(ERegistrationChannel.XmppPush).destroy()
            removeChannel(ERegistrationChannel.XmppPush)

            deleteXmppProxyChannel()

        } else {
            deleteXmppChannel()
        }
        AccountsLog.d(TAG, "onDelete [end]")
    }

    /**
     * An enabled push account is left registered for push with the proxy unregistered, the same as
     * onBackground. A disabled push account has both channels torn down, and without push the Xmpp
     * channel is deleted.
     */
    override fun onShutdown() {
        AccountsLog.d(TAG, "onShutdown")
        if (usePushNotifications) {
            if (accountData.getBool(EAccountSetting.Enabled)) {
                AccountsLog.d(TAG, "Registering for xmpp push")
                getChannel(ERegistrationChannel.XmppPush).register()
                getChannel(ERegistrationChannel.XmppProxy).unregister()
            } else {
                AccountsLog.d(TAG, "Account is disabled, not registering for xmpp push")

                // Guarded with channelExists because onDelete removes XmppPush from the manager.
                if (channelExists(ERegistrationChannel.XmppPush)) {
                    getChannel(ERegistrationChannel.XmppPush).unregister()
                    getChannel(ERegistrationChannel.XmppPush).delete()
                    getChannel(ERegistrationChannel.XmppPush).destroy()
                    removeChannel(ERegistrationChannel.XmppPush)
                }

                deleteXmppProxyChannel()
            }

        } else {
            deleteXmppChannel()
        }
    }

    /**
     * Returns false while a channel is still on its way to its shutdown state, and a missing
     * channel never blocks. Example in push mode with an enabled account: XmppProxy Unregistered
     * and XmppPush still registering gives false; once XmppPush reaches Registered or
     * RegistrationFailed the result is true.
     */
    override fun isReadyToShutdown(): Boolean {
        if (usePushNotifications) {

            // stay alive until xmpp proxy is unregistered
            if (channelExists(ERegistrationChannel.XmppProxy)) {
                val xmppProxyState = getChannelState(ERegistrationChannel.XmppProxy) as EXmppProxyRegistrationState
                if (xmppProxyState.state != ERegistrationState.Unregistered) {
                    return false
                }
            }

            // stay alive until xmpp push is registered or no longer trying to register
            if (channelExists(ERegistrationChannel.XmppPush)) {
                val xmppPushState = getChannelState(ERegistrationChannel.XmppPush) as EXmppPushRegistrationState
                val accountEnabled = accountData.getBool(EAccountSetting.Enabled)
                // For a disabled account onShutdown does not register XmppPush, so its state is
                // not waited on.
                if (accountEnabled
                        && xmppPushState.state != ERegistrationState.Registered
                        && xmppPushState.state != ERegistrationState.RegistrationFailed
                        ) {
                    return false
                }
            }

        } else {
            // stay alive until xmpp is unregistered
            if (channelExists(ERegistrationChannel.Xmpp)) {
                val xmppState = getChannelState(ERegistrationChannel.Xmpp) as EXmppRegistrationState
                if (xmppState.state != ERegistrationState.Unregistered) {
                    return false
                }

            }
        }

        return true
    }

    /**
     * Push is registered before the proxy is unregistered; nothing happens outside push mode or
     * for a disabled account.
     */
    override fun onBackground() {
        if (usePushNotifications) {

            val accountEnabled = accountData.getBool(EAccountSetting.Enabled)
            if (accountEnabled) {
                getChannel(ERegistrationChannel.XmppPush).register()
                getChannel(ERegistrationChannel.XmppProxy).unregister()
            }
        }
    }

    /**
     * The reverse of onBackground: proxy is registered first, then push is unregistered.
     */
    override fun onForeground() {
        if (usePushNotifications) {

            val accountEnabled = accountData.getBool(EAccountSetting.Enabled)
            if (accountEnabled) {
                getChannel(ERegistrationChannel.XmppProxy).register()
                getChannel(ERegistrationChannel.XmppPush).unregister()
            }
        }
    }

    /**
     * XMPP accounts always report no call in progress.
     */
    override fun haveCall(): Boolean {
        return false
    }

    /**
     * Adds only a log line with channel and state; state handling stays in the base class.
     */
    override fun onChannelStateChanged(channel: AbstractRegistrationChannel) {
        AccountsLog.d(TAG, "onChannelStateChanged - channel: ${channel.channel.name} state: ${channel.state.name}")
        super.onChannelStateChanged(channel)
    }

    /**
     * Each step is skipped entirely when the Xmpp channel does not exist, so repeated calls from
     * onDelete and onShutdown do nothing.
     */
    private fun deleteXmppChannel() {
        if (channelExists(ERegistrationChannel.Xmpp)) {
            getChannel(ERegistrationChannel.Xmpp).unregister()
            getChannel(ERegistrationChannel.Xmpp).delete()
            getChannel(ERegistrationChannel.Xmpp).destroy()
        }
    }

    private fun deleteXmppProxyChannel() {
        if (channelExists(ERegistrationChannel.XmppProxy)) {
            getChannel(ERegistrationChannel.XmppProxy).unregister()
            getChannel(ERegistrationChannel.XmppProxy).delete()
            getChannel(ERegistrationChannel.XmppProxy).destroy()
        }
    }
}
