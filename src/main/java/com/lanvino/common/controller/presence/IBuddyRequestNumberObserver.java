package com.lanvino.common.controller.presence;

/**
 * Told when the pending buddy requests change: how many are new (not yet seen) and how many there
 * are in all.
 */
public interface IBuddyRequestNumberObserver {
    void onBuddyRequestNumberChanged(int newRequestCount, int allRequestsCount);
}
