/*
 * Gives controller observers callbacks for a single buddy's presence change and for a change to
 * the buddy list.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface IBuddyCtrlObserver extends IRealCtrlObserver {
    void onBuddyPresenceChanged(@NonNull Buddy buddy);

    void onBuddyListUpdated();
}
