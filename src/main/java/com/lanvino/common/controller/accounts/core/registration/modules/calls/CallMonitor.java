/*
 * Tracks open calls per registration channel by attaching a SipConversationHandler to the SDK
 * account that each SIP or Stretto tunnel channel exposes through getData. onChannelStateChanged
 * is what attaches and detaches the handlers, so it has to be called on each channel state change
 * for the handler to follow the account as it is created, replaced or deleted. The handlers record
 * conversation handles per channel in mCalls, and haveCallForChannel reads that map. When a
 * channel's last call ends, or its account goes away, the observer hears of that channel, and also
 * of all calls once no channel has any. All three maps are guarded by the monitor's lock, which
 * the handlers take too.
 */
package com.lanvino.common.controller.accounts.core.registration.modules.calls;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager.RegistrationChannelId;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Conversation.ConversationEvents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Follows the calls on the SDK accounts of an account's SIP channel and tunnels, so that the
 * registration leaves a channel alone while it carries a call and hears when its calls end.
 */
public class CallMonitor {

    private static final String TAG = "CallMonitor";

    private final ICallMonitorObserver mObserver;
    private final Map<RegistrationChannelId, SipAccount> mSdkAccounts = new HashMap<>();
    /**
     * Conversation handles per channel; a set is removed as soon as it empties, so an entry in the
     * map always means at least one recorded call.
     */
    private final Map<RegistrationChannelId, Set<Integer>> mCalls = new HashMap<>();
    private final Map<RegistrationChannelId, SipConversationHandler> mHandlers = new HashMap<>();

    public CallMonitor(@NonNull AccountData accountData, @NonNull ICallMonitorObserver observer) {
        mObserver = observer;
    }

    /**
     * Follows the channel's SDK account, the new one when the channel made another.
     */
    public synchronized void onChannelStateChanged(@NonNull AbstractRegistrationChannel channel) {
        if (channel.getChannel() != ERegistrationChannel.Sip && channel.getChannel() != ERegistrationChannel.StrettoTunnel) {
            return;
        }
        RegistrationChannelId id = new RegistrationChannelId(channel.getChannel(), channel.getId());
        SipAccount sdkAccount = (SipAccount) channel.getData().get(ERegistrationChannelData.SdkAccount);
        SipAccount followed = mSdkAccounts.get(id);
        // Compares by identity: the same SDK object (or null on both sides) already has the right
        // handler, or needs none.
        if (sdkAccount == followed) {
            return;
        }
        // The old account's handler is removed and any calls recorded for it count as ended, since
        // its conversation events no longer reach this monitor.
        if (followed != null) {
            SipConversationApi.get(followed).removeHandler(mHandlers.remove(id));
            mSdkAccounts.remove(id);
            if (haveCallForChannel(id)) {
                callsEnded(id);
            }
        }
        if (sdkAccount != null) {
            // One handler per channel, holding the id so its events update that channel's call
            // set.
            SipConversationHandler handler = new ChannelCalls(id);
            mHandlers.put(id, handler);
            mSdkAccounts.put(id, sdkAccount);
            SipConversationApi.get(sdkAccount).addHandler(handler);
        }
    }

    public synchronized boolean haveCallForChannel(@NonNull RegistrationChannelId id) {
        Set<Integer> calls = mCalls.get(id);
        return calls != null && !calls.isEmpty();
    }

    private void callsEnded(RegistrationChannelId id) {
        mCalls.remove(id);
        mObserver.onAllCallsEndedForChannel(id);
        // mCalls is empty only when no channel has a recorded call, because empty sets are
        // removed; then the account-wide notice follows the per-channel one.
        if (mCalls.isEmpty()) {
            mObserver.onAllCallsEnded();
        }
    }

    private class ChannelCalls extends SipConversationHandler.SipConversationHandlerAdapter {

        private final RegistrationChannelId mId;

        ChannelCalls(RegistrationChannelId id) {
            mId = id;
        }

        @Override
        public void onNewConversation(SipConversation sipConversation, ConversationEvents.NewConversationEvent e) {
            // Calls are keyed by the SDK conversation handle, and the map is changed under the
            // monitor's lock so it doesn't interleave with onChannelStateChanged or
            // haveCallForChannel.
            int conversation = sipConversation.handle();
            synchronized (CallMonitor.this) {
                AccountsLog.d(TAG, "call " + conversation + " on " + mId);
                Set<Integer> calls = mCalls.get(mId);
                if (calls == null) {
                    calls = new HashSet<>();
                    mCalls.put(mId, calls);
                }
                calls.add(conversation);
            }
        }

        @Override
        public void onConversationEnded(SipConversation sipConversation, ConversationEvents.ConversationEndedEvent e) {
            int conversation = sipConversation.handle();
            synchronized (CallMonitor.this) {
                AccountsLog.d(TAG, "call " + conversation + " ended on " + mId);
                Set<Integer> calls = mCalls.get(mId);
                // Only a recorded handle counts: ending an unknown call, or one whose channel's
                // calls were already cleared, reports nothing.
                if (calls != null && calls.remove(conversation) && calls.isEmpty()) {
                    callsEnded(mId);
                }
            }
        }
    }
}
