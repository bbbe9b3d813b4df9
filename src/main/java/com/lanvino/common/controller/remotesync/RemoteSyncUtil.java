/*
 * Tracks short-lived sync state on the main thread and provides account helpers for remote sync.
 * Each uid passed to setTimer(uid) is stored in a map together with a handler callback, so
 * contains(uid) stays true for 10 seconds unless the uid is removed earlier. A separate timer
 * marks a sync as started and clears that flag 10 seconds later. initialize() must run before any
 * timer method, because it creates the handler and the map. Static helpers decide whether an
 * account or conversation qualifies for sync, build "tel:" or "xmpp:" identifiers, and build or
 * split "TYPE|server" map keys.
 */
package com.lanvino.common.controller.remotesync;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteSyncUtil {

    public static final String SEPARATOR = "|";
    /**
     * String.split takes a regex, where a bare "|" means alternation between empty patterns, so
     * the pipe is escaped to split on the literal character.
     */
    public static final String REGEX_SEPARATOR = "\\" + SEPARATOR;

    /**
     * The handler is bound to the main looper, so every timer callback, and the map and flag
     * changes it makes, runs on the main thread.
     */
    private Handler handler;
    private Map<String, Runnable> runnables;
    private boolean isAlreadyStarted;
    private Runnable resetRunnable;

    public void initialize() {
        handler = new Handler(Looper.getMainLooper());
        runnables = new HashMap<>();
    }

    /**
     * Registers a timer for the given uid that drops it from the pending map after 10 seconds.
     */
    public void setTimer(final String uidString) {
        // When the delay passes, the entry removes itself from the map, which is what makes
        // contains() return false again.
        Runnable r = () -> {
            Runnable removedRunnable = runnables.remove(uidString);
            if (removedRunnable != null) {
                handler.removeCallbacks(removedRunnable);
            }
        };

        // A second call with the same uid cancels the earlier runnable before replacing the map
        // entry, so the newer entry lasts its own 10 seconds.
        removeTimer(uidString);
        runnables.put(uidString, r);
        handler.postDelayed(r, 10000); // delay 10 seconds
    }

    /**
     * Marks a sync as started and clears the flag again after 10 seconds.
     */
    public void setTimer() {
        // Each call replaces the pending reset, so the flag goes false 10 seconds after the last of
        // several close calls.
        Runnable r = () -> isAlreadyStarted = false;

        isAlreadyStarted = true;
        if (resetRunnable != null) {
            handler.removeCallbacks(resetRunnable);
        }
        resetRunnable = r;
        handler.postDelayed(r, 10000);
    }

    public void removeTimer(String uid) {
        Runnable removedRunnable = runnables.remove(uid);
        if(removedRunnable != null) {
            handler.removeCallbacks(removedRunnable);
        }
    }

    public boolean contains(final String uid) {
        return runnables.containsKey(uid);
    }

    public void removeAllRunnables() {
        // Passing null clears every callback on this handler, including a pending flag reset, so
        // isAlreadyStarted keeps its current value until something sets it again.
        handler.removeCallbacksAndMessages(null);
        runnables.clear();
    }

    public boolean isAlreadyStarted() {
        return this.isAlreadyStarted;
    }

    public void setIsAlreadyStarted(boolean isAlreadyStarted) {
        this.isAlreadyStarted = isAlreadyStarted;
    }

    public static boolean checkFeature() {
        return Controllers.get().settings.getBool(ESetting.FeatureRemoteSync);
    }

    public static boolean remoteSyncEnabled(Account account) {
        // A registered account qualifies when the global feature is on and either its own remote
        // sync setting is on or it is an XMPP account with push notifications enabled; a null
        // account gives false.
        return account != null && checkFeature() && account.getState() == ERegistrationState.Registered &&
                (account.getBool(EAccountSetting.RemoteSyncEnabled) ||
                        (account.getType() == EAccountType.Xmpp && account.getBool(EAccountSetting.UsePushNotifications)));
    }

    private boolean remoteSyncEnabled(String userAtDomain, EAccountType accountType) {
        // The account is looked up by user@domain and type; if none matches, the null account
        // makes the result false.
        return remoteSyncEnabled(Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(userAtDomain, accountType)));
    }

    public boolean remoteSyncEnabled(ImConversationData imConversation) {
        // Only one-to-one conversations of types 1 and 4 are checked, using the account type
        // derived from the conversation type.
        return imConversation != null &&
                !imConversation.isGroupChat() &&
                (imConversation.getType() == 1 || imConversation.getType() == 4) &&
                remoteSyncEnabled(imConversation.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(imConversation.getType()));
    }

    /**
     * True for XMPP accounts that have push notifications enabled while provisioning is off.
     */
    public static boolean xmppPushEnabledWithNoProvisioning(Account account) {
        return account.getType() == EAccountType.Xmpp && account.getBool(EAccountSetting.UsePushNotifications) && !Controllers.get().settings.getBool(ESetting.FeatureProvisioning);
    }

    public static String createAccountSyncString(Account account) {
        String accountSyncString;

        if(account.getType() == EAccountType.SmsApi) {
            // SMS accounts are identified by the user name alone; for example, user name 555 gives
            // "tel:555".
            accountSyncString = "tel:" + account.getStr(EAccountSetting.UserName);
        } else {
            String domain = account.getStr(EAccountSetting.Domain);
            // strip the port from the domain
            if (domain.contains(":")) {
                // Cutting at the last ':' turns "host:5222" into "host", and a domain without ':'
                // is kept as is, so user "u" on that domain becomes "xmpp:u@host".
                domain = domain.substring(0, domain.lastIndexOf(":"));
            }

            accountSyncString = "xmpp:" + account.getStr(EAccountSetting.UserName) + "@" + domain;
        }

        return accountSyncString;
    }

    public static String createAccountSyncString(String userNameDomain, EAccountType accountType) {
        return createAccountSyncString(Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(userNameDomain, accountType)));
    }

    public static String createMapKey(EAccountType type, String domainName) {
        // For example, Xmpp and "host" give "Xmpp|host", which getAccTypeFromKey and
        // getServerFromKey split back into "Xmpp" and "host".
        return type.name() + SEPARATOR + domainName;
    }

    public static String getServerFromKey(String key) {
        String[] tokens = key.split(REGEX_SEPARATOR);
        // The key is expected to come from createMapKey; a key without the separator yields a
        // single token, and this index then throws.
        return tokens[1];
    }

    public static String getAccTypeFromKey(String key) {
        String[] tokens = key.split(REGEX_SEPARATOR);
        return tokens[0];
    }

    public static List<Account> getActiveSyncableXmppAccounts() {
        return Controllers.get().accounts.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account acc) {
                // Unlike remoteSyncEnabled(Account), this filter does not read the global feature
                // setting, and push notifications alone are enough to qualify a registered XMPP
                // account.
                return acc.getType() == EAccountType.Xmpp &&
                        acc.getState() == ERegistrationState.Registered &&
                        (acc.getBool(EAccountSetting.RemoteSyncEnabled) || acc.getBool(EAccountSetting.UsePushNotifications));
            }
        });
    }

    static String parseAccountSyncString(String accountSyncString, int syncType) {
        String extractedName = "";

        // Null, empty or colon-free input returns "". For "x:a:b", type 2 gives "a:b" and any
        // other type gives "b"; for "tel:555" both give "555".
        if (!TextUtils.isEmpty(accountSyncString) && accountSyncString.contains(":")) {
            // type 2 keeps everything after the first ':', other types only the part after the last ':'
            if(syncType == 2) {
                extractedName = accountSyncString.substring(accountSyncString.indexOf(":")+1);

            } else {
                extractedName = accountSyncString.substring(accountSyncString.lastIndexOf(":") + 1);
            }
        }

        return extractedName;
    }

    public static String getConnectionStateAsString(int connState) {
        // Any value outside 0 to 3 maps to "Unknown".
        switch (connState) {
            case 0:
                return "Disconnected";
            case 1:
                return "Connecting";
            case 2:
                return "Connected";
            case 3:
                return "Failed";
            default:
                return "Unknown";
        }
    }
}
