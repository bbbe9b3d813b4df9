package com.lanvino.common.sdkwrapper;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;

/**
 * The one client, shared by the whole process, through which the SIP account's presence watchers
 * reach the buddy requests. It is made by the first caller and kept for the life of the process.
 */
public class PresenceWatcherSubsClient {

    private static PresenceWatcherSubsClient sInstance;

    private final SipStackManager mSipStackManager;
    private final IAccountsCtrlActions mAccounts;
    private final BuddyRequests mBuddyRequests;

    private PresenceWatcherSubsClient(SipStackManager sipStackManager, IAccountsCtrlActions accounts,
            BuddyRequests buddyRequests) {
        mSipStackManager = sipStackManager;
        mAccounts = accounts;
        mBuddyRequests = buddyRequests;
    }

    /**
     * The shared client; later calls get the first one, whatever they pass.
     */
    @NonNull
    public static synchronized PresenceWatcherSubsClient getInstance(SipStackManager sipStackManager,
            IAccountsCtrlActions accounts, BuddyRequests buddyRequests) {
        if (sInstance == null) {
            sInstance = new PresenceWatcherSubsClient(sipStackManager, accounts, buddyRequests);
        }
        return sInstance;
    }
}
