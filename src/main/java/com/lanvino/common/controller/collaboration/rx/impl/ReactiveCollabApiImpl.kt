/*
 * Turns the callback-driven SDK account into Rx streams. connect builds a new SDK account,
 * registers this object as its handler and enables it; the first onAccountStatusChanged that
 * follows completes or fails the stored Completable emitter. subscribe stores its emitter and asks
 * the SDK to subscribe, and onSubscribeResult answers it. At most one connect and one subscribe
 * are pending, and a newer call overwrites the stored emitter. Handler callbacks not overridden
 * here go straight to events through Kotlin delegation, and disconnect fails whatever is still
 * pending.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import com.counterpath.sdk.SipVccsAccount
import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.handler.SipVccsAccountHandler
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins

/**
 * Answers connect and subscribe from the account's events; every other event goes on to events.
 * Collab account refusals nobody handled stay out of the global Rx error handler.
 */
class ReactiveCollabApiImpl(private val api: SipVccsAccountApi,
                            private val events: SipVccsAccountHandler) : ReactiveCollabApi, SipVccsAccountHandler by events {

    @Volatile
    override var sdkAccount: SipVccsAccount? = null
        private set
    @Volatile
    private var pendingConnect: CompletableEmitter? = null
    @Volatile
    private var pendingSubscribe: SingleEmitter<VccsConference.ConferenceDetails>? = null

    /**
     * Each instance wraps whatever error handler is installed when it is built. A second instance
     * therefore wraps the first one's filter. When no handler was set, null is passed on.
     */
    init {
        val original = RxJavaPlugins.getErrorHandler()
        RxJavaPlugins.setErrorHandler(CollabExceptionFilter<Any>(original?.let { Consumer<Throwable>(it::accept) }))
    }

    /**
     * The body runs when the Completable is subscribed, not when connect is called, so each
     * subscription makes a fresh SDK account. Calling disconnect first fails any earlier pending
     * emitters and disables the earlier account. Completion comes only from
     * onAccountStatusChanged.
     */
    override fun connect(account: SimpleVccsAccount): Completable = Completable.create { emitter ->
        disconnect()
        val sdk = api.newAccount(account.url, account.groupName, account.provisioningTokenUrl, account.password,
                account.displayName, account.xmppUsername)
        sdkAccount = sdk
        pendingConnect = emitter
        // The handler is added before enable so that a status event raised by enabling reaches
        // this object.
        sdk.addHandler(this)
        sdk.enable()
    }

    /**
     * Fails at once with "Not connected" when no account exists. Otherwise the emitter waits for
     * onSubscribeResult. Of the request, only the subscription code, PIN, from-address,
     * participant type and capabilities reach the SDK.
     */
    override fun subscribe(request: SubscriptionRequest): Single<VccsConference.ConferenceDetails> = Single.create { emitter ->
        val sdk = sdkAccount
        if (sdk == null) {
            emitter.onError(CollabAccountException("Not connected"))
        } else {
            pendingSubscribe = emitter
            sdk.subscribe(request.subscriptionCode, request.pinCode, request.fromSipAddress, request.participantType, request.capabilities)
        }
    }

    /**
     * Each field is cleared before its emitter is failed. tryOnError skips emitters that are
     * already disposed, rather than raising the error elsewhere.
     */
    override fun disconnect() {
        pendingConnect?.let { pendingConnect = null; it.tryOnError(CollabAccountException("Not connected")) }
        pendingSubscribe?.let { pendingSubscribe = null; it.tryOnError(CollabAccountException("Not connected")) }
        sdkAccount?.let {
            it.disable()
            it.removeHandler(this)
        }
        sdkAccount = null
    }

    /**
     * Only the first status event after connect answers it; connected false fails it with the
     * SDK's reason. Every status event, including that first one, is still forwarded to events.
     */
    override fun onAccountStatusChanged(account: SipVccsAccount, connected: Boolean, reason: String) {
        pendingConnect?.let {
            pendingConnect = null
            if (connected) it.onComplete() else it.tryOnError(CollabAccountException(reason))
        }
        events.onAccountStatusChanged(account, connected, reason)
    }

    /**
     * Subscribe results are not forwarded to events and are ignored when nothing is pending.
     * Non-null details mean success; otherwise the error carries the locked and pinRequired flags.
     */
    override fun onSubscribeResult(account: SipVccsAccount, details: VccsConference.ConferenceDetails?, error: String, locked: Boolean, pinRequired: Boolean) {
        val emitter = pendingSubscribe ?: return
        pendingSubscribe = null
        if (details != null) emitter.onSuccess(details) else emitter.tryOnError(CollabAccountException(error, locked, pinRequired))
    }
}
