/*
 * Presence helpers with no state of their own. At startup, registerXmppHandlersOnStart passes each
 * XMPP account to a caller-supplied consumer when its XMPP or XMPP-proxy channel is in one of the
 * listed states. The two subscription functions compare the wanted remote addresses with the
 * current SIP presence subscription map and return what to cancel and what to create. The map is
 * never modified here, so the caller must act on both results itself.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.javashims.JavaBiConsumer
import com.counterpath.sdk.SipPresenceSubscription
import com.counterpath.sdk.XmppAccount

object PresenceControllerCompanion {
    /**
     * The consumer is called once for each matching account, in the order accounts.accounts
     * returns them, with that account and its SDK XMPP account.
     */
    fun registerXmppHandlersOnStart(
        accounts: IAccounts,
        registerXmppHandlers: JavaBiConsumer<Account, XmppAccount>
    ) {
        accounts.accounts
            .filter { it.type == EAccountType.Xmpp }
            .filter {
                // The safe cast gives null when the channel state is some other type, and null is
                // in neither set, so such an account is judged by its proxy channel alone.
                val xmppState =
                    it.getChannelState(ERegistrationChannel.Xmpp) as? EXmppRegistrationState
                return@filter xmppState in setOf(
                    EXmppRegistrationState.Created,
                    EXmppRegistrationState.Registering,
                    EXmppRegistrationState.Registered
                ) || run {
                    // This is checked only when the XMPP channel test fails, and a proxy state of
                    // Unregistered still counts as a match.
                    val xmppProxyState = it.getChannelState(
                        ERegistrationChannel.XmppProxy
                    ) as? EXmppProxyRegistrationState
                    xmppProxyState in setOf(
                        EXmppProxyRegistrationState.Unregistered,
                        EXmppProxyRegistrationState.RegisteringWaitingOnCloudConnector,
                        EXmppProxyRegistrationState.Registered
                    )
                }
            }
            .map { it to it.sdkXmppAccount }
            .forEach { (account: Account, xmppAccount: XmppAccount) ->
                registerXmppHandlers.accept(
                    account,
                    xmppAccount
                )
            }
    }

    /**
     * Returns every entry whose remote address is not in the valid set, whatever its type. For
     * example, with valid {A} and subscriptions to A and B, only B's entry is returned.
     */
    fun getSubscriptionsToCancel(
        validRemoteAddresses: Set<SipChatParticipantKey>,
        subscriptions: Map<SipPresenceSubscription, PresenceController.PresenceSubInfo>
    ): List<Map.Entry<SipPresenceSubscription, PresenceController.PresenceSubInfo>> {
        return subscriptions.entries
            .filter { !validRemoteAddresses.contains(it.value.mRemoteAddress) }
    }

    fun getSubscriptionsToCreate(
        validRemoteAddresses: Set<SipChatParticipantKey>,
        subscriptions: Map<SipPresenceSubscription, PresenceController.PresenceSubInfo>
    ): Set<SipChatParticipantKey> {
        // Only entries with mType 1310 count as already subscribed, and null addresses are
        // dropped.
        val subscribedAddresses: Set<SipChatParticipantKey> =
            subscriptions
                .filter { it.value.mType == 1310 }.values
                .map { it.mRemoteAddress }
                .filterNotNull()
                .toSet()

        // For example, valid {A, B} and subscribed {B, C} gives {A}; C is handled by
        // getSubscriptionsToCancel instead.
        return validRemoteAddresses subtract subscribedAddresses
    }
}
