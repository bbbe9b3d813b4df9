/*
 * Builds and parses buddy keys of the form PREFIX|account|address, and joins sets of such keys
 * into one string with "$" between them. Prefixes come from account or participant types, or from
 * the concrete Buddy class. The parsers split on the escaped separators and return null or "" when
 * parts are missing.
 */
package com.lanvino.common.controller.im;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.im.Participant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static util methods to handle generation and transformation of buddy keys.
 */

public class BuddyKeyUtils {

    public final static String SIP_PREFIX = "SIP";
    public final static String XMPP_PREFIX = "XMPP";
    public final static String SMSAPI_PREFIX = "SmsApi";
    public final static String SMALL_SEPARATOR = "|";
    public final static String BIG_SEPARATOR = "$";
    /**
     * String.split takes a regular expression, and both "|" and "$" are metacharacters. The
     * parsers must use these escaped forms and not the plain separators.
     */
    public final static String REGEX_SMALL_SEPARATOR = "\\|";//the small separator escaped for usage as a regex.
    public final static String REGEX_BIG_SEPARATOR = "\\$";//the big separator escaped for usage as a regex.
    /**
     * Account part used by getNewBuddyKey(Buddy) when no matching account is found.
     */
    public final static String NO_ACCOUNT = "NO_ACCOUNT_ID";

    /**
     * A type that has no case here leaves the prefix empty, so the key starts with "|". The
     * address goes through ImpsUtils.removePortFromDomain, while account is inserted unchanged.
     */
    public static String getNewBuddyKey(EAccountType type, String account, @NonNull String imAddress) {
        String prefix = "";
        switch (type) {
            case Sip:
                prefix = SIP_PREFIX;
                break;
            case Xmpp:
                prefix = XMPP_PREFIX;
                break;
            case SmsApi:
                prefix = SMSAPI_PREFIX;
                break;
        }
        return prefix + SMALL_SEPARATOR + account + SMALL_SEPARATOR + ImpsUtils.removePortFromDomain(imAddress);
    }

    /**
     * Same layout as the account-type overload, chosen from a participant type instead.
     */
    public static String getNewBuddyKey(Participant.EParticipantType type, String account, String imAddress) {
        String prefix = "";
        switch (type) {
            case SIP:
                prefix = SIP_PREFIX;
                break;
            case XMPP:
                prefix = XMPP_PREFIX;
                break;
            case SMSAPI:
                prefix = SMSAPI_PREFIX;
                break;
        }

        return prefix + SMALL_SEPARATOR + account + SMALL_SEPARATOR + ImpsUtils.removePortFromDomain(imAddress);
    }

    /**
     * SIP buddies take their account from a registered account that matches the server in the
     * buddy's key. XMPP buddies take it from the account named by the key's account identifier.
     * Any other Buddy subtype gets an empty prefix and NO_ACCOUNT. Unlike the other overloads, the
     * buddy's IM address is appended here without removePortFromDomain.
     */
    public static String getNewBuddyKey(Buddy buddy) {
        String accountIdentifier = "";
        String account = NO_ACCOUNT;

        if (buddy instanceof SipBuddy) {
            accountIdentifier = SIP_PREFIX;
            SipBuddy sipBuddy = (SipBuddy)buddy;
            Optional<Account> optSipAcc = BriaGraph.INSTANCE.getSipBuddyAccounts().findRegisteredAccountForServer(sipBuddy.getKey().getServer());
            if (optSipAcc.getHasValue()) {
                Account acc = optSipAcc.getValue();
                account = ImpsUtils.removePortFromDomain(ImpsUtils.getUserAtDomainForAccount(acc));
            }
        } else if (buddy instanceof XmppBuddy) {
            accountIdentifier = XMPP_PREFIX;
            XmppBuddy xmppBuddy = (XmppBuddy)buddy;
            Account acc = Controllers.get().accounts.getAccount(xmppBuddy.getKey().getAccountIdentifier());
            if (acc != null) {
                account = ImpsUtils.removePortFromDomain(ImpsUtils.getUserAtDomainForAccount(acc));
            }
        }

        return accountIdentifier + SMALL_SEPARATOR + account + SMALL_SEPARATOR + buddy.getImAddress();

    }

    public static String getImAdressFromNewBuddyKey(String newBudKey) {
        String ret = null;
        // Needs at least three parts. "SIP|acc|bob@x" gives "bob@x", but "SIP|acc|" gives null
        // because split drops trailing empty strings. An address containing "|" would be cut at
        // its first "|".
        String[] split = newBudKey.split(REGEX_SMALL_SEPARATOR);
        if (split.length>=3) {
            ret = split[2];
        }
        return ret;
    }

    public static String getAccountFromNewBuddyKey(String newBudKey) {
        String ret = "";
        // Returns "" when the key has no "|" at all. "XMPP|alice@x|bob@y" gives "alice@x".
        String[] split = newBudKey.split(REGEX_SMALL_SEPARATOR);
        if (split.length>1) {
            ret = split[1];
        }
        return ret;
    }

    /**
     * Sorting makes the result independent of the set's iteration order, so equal sets always give
     * the same string. For example, {"b", "a"} gives "a$b", and an empty set gives "".
     */
    public static String getStringFromBuddyKeys(Set<String> buddyKeys) {
        List<String> listOfBuddyKeys = new ArrayList<>(buddyKeys);
        Collections.sort(listOfBuddyKeys);
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<listOfBuddyKeys.size(); i++) {
            sb.append(listOfBuddyKeys.get(i));
            // The set size equals the list size, so "$" goes between keys and never after the last
            // one.
            if (i<buddyKeys.size()-1) sb.append(BIG_SEPARATOR);
        }
        return sb.toString();
    }

    public static Set<String> getBuddyKeysFromString(String strBuddyKeys) {
        // Inverse of getStringFromBuddyKeys; duplicate keys in the input collapse into one set
        // entry.
        return new HashSet<>(Arrays.asList(strBuddyKeys.split(REGEX_BIG_SEPARATOR)));
    }

    /**
     * Returns the {@link EAccountType} of the new buddykey
     */
    public static EAccountType getAccountTypeFromBuddyKey(String newBudKey) {
        // The prefix counts only when at least one "|" follows it, so a bare "SIP" gives null, as
        // does any unknown prefix.
        String[] split = newBudKey.split(REGEX_SMALL_SEPARATOR);
        if (split.length>1) {
            String filterPrefix = split[0];
            switch(filterPrefix) {
                case SIP_PREFIX: return EAccountType.Sip;
                case XMPP_PREFIX: return EAccountType.Xmpp;
                case SMSAPI_PREFIX: return EAccountType.SmsApi;
                default: return null;
            }
        }
        return null;
    }

    /**
     * Only the SIP and XMPP prefixes map to a class, so an SmsApi key gives null.
     */
    public static Class<? extends Buddy> getBuddyClassFromBuddyKey(String newBudKey) {
        String[] split = newBudKey.split(REGEX_SMALL_SEPARATOR);
        if (split.length>1) {
            String filterPrefix = split[0];
            switch(filterPrefix) {
                case SIP_PREFIX: return SipBuddy.class;
                case XMPP_PREFIX: return XmppBuddy.class;
            }
        }
        return null;
    }

}
