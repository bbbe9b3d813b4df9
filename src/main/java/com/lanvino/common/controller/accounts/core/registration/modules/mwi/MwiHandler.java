/*
 * Parses message-summary text with two multiline, case-insensitive patterns, writes only the
 * values that differ into the account data, and asks the observer to store exactly those settings.
 * onPushMessage is the path for summaries; onChannelStateChanged only resets the counts to zero
 * and the waiting flag to an empty string. The account data is held weakly, so both entry points
 * return early once it is gone, onPushMessage with a warning.
 */
package com.lanvino.common.controller.accounts.core.registration.modules.mwi;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.IRegistrationManagerObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the voicemail counts of a SIP account (NewVMCount, SavedVMCount, MwiWaitingMsg) from the
 * message summaries that reach it (RFC 3842 bodies, e.g. pushed as "tunnelNotify" while the app
 * sleeps), and asks for the changed counts to be stored. A disabled account's counts are cleared
 * once its SIP registration is down, as no summary will update them.
 */
public class MwiHandler {

    private static final String TAG = "MwiHandler";
    /** The message summary in a push. */
    private static final String BODY_KEY = "body";
    /**
     * Matches a line such as "Messages-Waiting: yes" anywhere in the body, in any case, and
     * captures yes or no.
     */
    private static final Pattern WAITING = Pattern.compile("(?im)^\\s*Messages-Waiting\\s*:\\s*(yes|no)\\b");
    /**
     * Matches a line such as "Voice-Message: 2/8" and captures the new and saved counts; anything
     * after the second number, such as "(0/1)", is not read.
     */
    private static final Pattern VOICE = Pattern.compile("(?im)^\\s*Voice-Message\\s*:\\s*(\\d+)\\s*/\\s*(\\d+)");

    private final WeakReference<AccountData> mAccountDataRef;
    private final IRegistrationManagerObserver mObserver;

    public MwiHandler(@NonNull AccountData accountData, @NonNull IRegistrationManagerObserver observer) {
        mAccountDataRef = new WeakReference<>(accountData);
        mObserver = observer;
    }

    public void onChannelStateChanged(@NonNull AbstractRegistrationChannel channel) {
        AccountData data = mAccountDataRef.get();
        if (data == null || channel.getChannel() != ERegistrationChannel.Sip || channel.getState() == null) {
            return;
        }
        // Only a disabled account whose SIP channel has reached the generic Unregistered state is
        // cleared; enabled accounts and other states keep their counts.
        if (!data.getBool(EAccountSetting.Enabled) && channel.getState().getState() == ERegistrationState.Unregistered) {
            update(data, 0, 0, "");
        }
    }

    public void onPushMessage(@NonNull Bundle bundle) {
        AccountData data = mAccountDataRef.get();
        String body = bundle.getString(BODY_KEY);
        if (data == null || TextUtils.isEmpty(body)) {
            AccountsLog.w(TAG, "onPushMessage - no message summary");
            return;
        }
        Matcher waiting = WAITING.matcher(body);
        Matcher voice = VOICE.matcher(body);
        // The yes or no from the body in lower case (for example "YES" gives "yes"), or the stored
        // flag when the body has no Messages-Waiting line.
        String waitingMsg = waiting.find() ? waiting.group(1).toLowerCase() : data.getStr(EAccountSetting.MwiWaitingMsg);
        if (voice.find()) {
            // For example "Voice-Message: 3/5" stores 3 new and 5 saved; a count beyond int range
            // makes parseInt throw out of onPushMessage.
            update(data, Integer.parseInt(voice.group(1)), Integer.parseInt(voice.group(2)), waitingMsg);
        } else {
            // "no" without counts clears them
            boolean none = "no".equals(waitingMsg);
            // Otherwise the stored counts are kept, so a body with only "Messages-Waiting: yes"
            // updates just the flag.
            update(data, none ? 0 : data.getInt(EAccountSetting.NewVMCount),
                    none ? 0 : data.getInt(EAccountSetting.SavedVMCount), waitingMsg);
        }
    }

    private void update(@NonNull AccountData data, int newCount, int savedCount, @NonNull String waitingMsg) {
        Set<EAccountSetting> changed = EnumSet.noneOf(EAccountSetting.class);
        // Each setting is written only when it differs, and changed collects exactly those, so a
        // summary that repeats the stored values writes nothing.
        if (data.getInt(EAccountSetting.NewVMCount) != newCount) {
            data.set(EAccountSetting.NewVMCount, newCount);
            changed.add(EAccountSetting.NewVMCount);
        }
        if (data.getInt(EAccountSetting.SavedVMCount) != savedCount) {
            data.set(EAccountSetting.SavedVMCount, savedCount);
            changed.add(EAccountSetting.SavedVMCount);
        }
        if (!data.getStr(EAccountSetting.MwiWaitingMsg).equals(waitingMsg)) {
            data.set(EAccountSetting.MwiWaitingMsg, waitingMsg);
            changed.add(EAccountSetting.MwiWaitingMsg);
        }
        // The observer gets only the changed settings, and is not called at all when nothing
        // changed.
        if (!changed.isEmpty()) {
            AccountsLog.d(TAG, "counts changed: " + changed + " new: " + newCount + " saved: " + savedCount);
            mObserver.onUpdateRequested(changed);
        }
    }
}
