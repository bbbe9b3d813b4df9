/*
 * Builds reusable account predicates: fixed filters, created in static initializers, that test an
 * Account's type, settings or registration-channel state, plus factory methods that capture a
 * domain, user name or SDK account handle. Composite constants are built with AndFilter, OrFilter
 * and NotFilter, which keep the filter objects they are given at construction. Static blocks run
 * top to bottom when the class is first initialized, so each building block must be assigned
 * before any composite that uses it. Callers pass an Account to pass() and get a yes/no answer.
 */
package com.lanvino.common.controller.accounts.core.filters;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.XmppAccount;

import java.util.Map;

public class AccountsFilter {

    /**
     * These fields are public and not final. A composite keeps the object a field held when the
     * composite was built, so reassigning the field later does not change filters already composed
     * from it.
     */
    public static IAccountsFilter ALL;
    public static IAccountsFilter SIP;
    public static IAccountsFilter XMPP;
    public static IAccountsFilter SMSAPI;
    public static IAccountsFilter ENABLED;
    public static IAccountsFilter ENABLED_SIP;
    public static IAccountsFilter ENABLED_XMPP;
    public static IAccountsFilter ENABLED_XMPP_PUSH;
    public static IAccountsFilter ENABLED_SMSAPI;
    public static IAccountsFilter ACTIVE;
    public static IAccountsFilter ACTIVE_XMPP;
    public static IAccountsFilter ACTIVE_SMSAPI;
    public static IAccountsFilter ACTIVE_IM;
    public static IAccountsFilter HARDWIRED;
    public static IAccountsFilter ACTIVE_IM_NO_HARDWIRED;
    public static IAccountsFilter ACTIVE_SMS;
    public static IAccountsFilter ACTIVE_XMPP_PUSH;
    public static IAccountsFilter ACTIVE_SIP;
    public static IAccountsFilter SIP_ACTIVE_PUSH;
    public static IAccountsFilter SIP_FAILED_PUSH;

    static {
        ALL = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return true;
            }
        };

        SIP = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return account.getType() == EAccountType.Sip;
            }
        };
        XMPP = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return account.getType() == EAccountType.Xmpp;
            }
        };
        SMSAPI = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return account.getType() == EAccountType.SmsApi;
            }
        };
        // Reads the Enabled setting through getBool, while PUSH_ENABLED calls account.isEnabled()
        // instead.
        ENABLED = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return account.getBool(EAccountSetting.Enabled);
            }
        };
        // The AndFilter stores SIP and ENABLED as they are now. If this ran before they were
        // assigned, the array would hold null and pass() would throw on reaching that slot. Type
        // is tested first, so accounts of other types never reach the Enabled lookup.
        ENABLED_SIP = AndFilter.get(SIP, ENABLED);
        ENABLED_XMPP = AndFilter.get(XMPP, ENABLED);
        // Requires XMPP type, Enabled and UsePushNotifications. The nested AndFilter repeats the
        // XMPP test, so the result equals a flat conjunction of the three checks.
        ENABLED_XMPP_PUSH = AndFilter.get(XMPP, ENABLED, AndFilter.get(XMPP, new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return account.getBool(EAccountSetting.UsePushNotifications);
            }
        }));
        ENABLED_SMSAPI = AndFilter.get(SMSAPI, ENABLED);
        ACTIVE = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return account.isActive();
            }
        };
        ACTIVE_XMPP = AndFilter.get(XMPP, ACTIVE);
        ACTIVE_SMSAPI = AndFilter.get(SMSAPI, ACTIVE);
        // Active plus either XMPP type or the IsIMPresence setting: an active SIP account with
        // IsIMPresence true passes, and an inactive XMPP account does not.
        ACTIVE_IM = AndFilter.get(ACTIVE,
                OrFilter.get(
                        XMPP,
                        new IAccountsFilter() {
                            @Override
                            public boolean pass(@NonNull Account account) {
                                return account.getBool(EAccountSetting.IsIMPresence);
                            }
                        }
                ));
        HARDWIRED = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return account.getBool(EAccountSetting.Hardwired);
            }
        };
        // Same as ACTIVE_IM, but rejects any account whose Hardwired setting is true.
        ACTIVE_IM_NO_HARDWIRED = AndFilter.get(ACTIVE_IM, NotFilter.get(HARDWIRED));

        // Active plus either the IsSMS setting or SmsApi type. IsSMS is read first, so the type
        // test runs only when that setting is false.
        ACTIVE_SMS = AndFilter.get(
                ACTIVE,
                OrFilter.get(
                        new IAccountsFilter() {
                            @Override
                            public boolean pass(@NonNull Account account) {
                                return account.getBool(EAccountSetting.IsSMS);
                            }
                        },
                        SMSAPI
                ));

        // Checks only the XmppProxy channel state, not the account type or isActive(). Any state
        // other than Registered fails. The channel state is used directly, so getChannelState must
        // return non-null for this channel.
        ACTIVE_XMPP_PUSH = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                IRegistrationChannelState ch = account
                        .getChannelState(ERegistrationChannel.XmppProxy);
                return ch.getState() == ERegistrationState.Registered;
            }
        };
        // Like ACTIVE_XMPP_PUSH but on the Sip channel: passes when that registration is
        // Registered, whatever the Enabled setting or isActive() says.
        ACTIVE_SIP = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                IRegistrationChannelState ch = account.getChannelState(ERegistrationChannel.Sip);
                return ch.getState() == ERegistrationState.Registered;
            }
        };
    }

    /**
     * Matches accounts whose Domain setting begins with the given host once any trailing port is
     * dropped. The trimming is redone on every pass call.
     */
    public static IAccountsFilter DOMAIN(@NonNull final String domain) {
        IAccountsFilter accountsFilter = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                // SIP/2.0/TLS 192.168.x.x:5061 > 192.168.x.x
                String domainLocal = domain;
                // Only the part after the last colon is cut, so "example.org:5061" becomes
                // "example.org". A string with no colon is used as is.
                if (domainLocal.contains(":")) {
                    domainLocal = domainLocal.substring(0, domainLocal.lastIndexOf(":"));
                }

                // This is a prefix match, not equality: an account with Domain "example.org"
                // passes for both "example.org" and "example".
                return account.getStr(EAccountSetting.Domain).startsWith(domainLocal);
            }
        };
        return accountsFilter;
    }

    /**
     * Matches an enabled account of exactly the given type whose UserName equals userName
     * (case-sensitive) and whose Domain begins with the port-stripped domain.
     */
    public static IAccountsFilter USER_AND_DOMAIN(@NonNull final String userName,
            @NonNull final String domain,
            final EAccountType type) {
        IAccountsFilter accountsFilter = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                if (account.getType() != type) {
                    return false;
                }
                // Both conditions must hold before the domain is examined, so a disabled account
                // with the right user name still fails.
                if (account.getBool(EAccountSetting.Enabled)
                        && account.getStr(EAccountSetting.UserName).equals(userName)) {
                    String domainLocal = domain;
                    // SIP/2.0/TLS 192.168.x.x:5061 > 192.168.x.x
                    if (domainLocal.contains(":")) {
                        domainLocal = domainLocal.substring(0, domainLocal.lastIndexOf(":"));
                    }

                    return account.getStr(EAccountSetting.Domain).startsWith(domainLocal);
                }
                return false;
            }
        };
        return accountsFilter;
    }

    public static IAccountsFilter USER_AT_DOMAIN(@NonNull final String userAtDomain,
            final EAccountType type) {
        IAccountsFilter accountsFilter = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                String[] tokens = userAtDomain.split("@");
                if (tokens.length > 1) {
                    String userName = tokens[0];
                    String domain = tokens[1];
                    return USER_AND_DOMAIN(userName, domain, type).pass(account);
                } else {
                    return false;
                }
            }
        };
        return accountsFilter;
    }

    /**
     * Requires isEnabled() and UsePushNotifications. For SIP with notifyIncoming true,
     * AllowIncomingCalls must also be set. XMPP ignores notifyIncoming, and every other type
     * fails.
     */
    public static IAccountsFilter PUSH_ENABLED(final boolean notifyIncoming) {
        IAccountsFilter accountsFilter = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                boolean enabled = account.isEnabled() && account.getBool(EAccountSetting.UsePushNotifications);

                if (account.getType() == EAccountType.Sip) {
                    if (notifyIncoming) {
                        return enabled && account.getBool(EAccountSetting.AllowIncomingCalls);
                    } else {
                        return enabled;
                    }
                } else if (account.getType() == EAccountType.Xmpp) {
                    return enabled;
                } else {
                    return false;
                }
            }
        };
        return accountsFilter;
    }

    /**
     * Finds the Account whose stored SDK object on the matching channel has the same handle as
     * sdkAcc. The tunnel config is re-read from sdkAcc on every pass call.
     */
    public static IAccountsFilterWithTemporaryAccounts FROM_SDK_SIP_ACCOUNT(final SipAccount sdkAcc) {
        IAccountsFilterWithTemporaryAccounts accountsFilter = new IAccountsFilterWithTemporaryAccounts() {
            @Override
            public boolean pass(@NonNull Account account) {
                ERegistrationChannel channel;
                String channelKey;
                com.counterpath.sdk.pb.Account.TunnelConfig tunnelConfig = sdkAcc.getSettings().getTunnelConfig();
                // Tunnel type 1 is the Stretto tunnel
                if (tunnelConfig != null && tunnelConfig.getTunnelType() == 1) {
                    // With the tunnel, channel data is looked up under the tunnel session ID;
                    // plain SIP uses an empty key. The lookup key therefore has to follow the
                    // tunnel config.
                    channel = ERegistrationChannel.StrettoTunnel;
                    channelKey = tunnelConfig.getStrettoTunnelSessionID();
                } else {
                    channel = ERegistrationChannel.Sip;
                    channelKey = "";
                }

                // Missing channel data or a missing SdkAccount entry makes the account fail. The
                // entry is cast to SipAccount, so it must hold that type.
                Map<ERegistrationChannelData, Object> channelData = account.getChannelData(channel, channelKey);
                if (channelData != null) {
                    Object sdkAccountObj = channelData.get(ERegistrationChannelData.SdkAccount);

                    if (sdkAccountObj != null) {
                        SipAccount acc = (SipAccount) sdkAccountObj;
                        return (acc.handle() == sdkAcc.handle());
                    }
                }

                return false;
            }
        };
        return accountsFilter;
    }

    /**
     * Unwraps the XMPP SDK handle to an int and delegates to the int overload.
     */
    public static IAccountsFilterWithTemporaryAccounts FROM_SDK_XMPP_ACCOUNT(final XmppAccount sdkAcc) {
        return FROM_SDK_XMPP_ACCOUNT(sdkAcc.handle().get());
    }

    /**
     * Matches when either the Xmpp or the XmppProxy channel (both under an empty key) holds an SDK
     * XmppAccount with this handle. Xmpp is checked first, and a hit there returns without looking
     * at the proxy.
     */
    public static IAccountsFilterWithTemporaryAccounts FROM_SDK_XMPP_ACCOUNT(final int handle) {
        IAccountsFilterWithTemporaryAccounts accountsFilter = new IAccountsFilterWithTemporaryAccounts() {
            @Override
            public boolean pass(@NonNull Account account) {
                Map<ERegistrationChannelData, Object> channelData = account.getChannelData(ERegistrationChannel.Xmpp, "");
                if (channelData != null) {
                    Object sdkAccountObj = channelData.get(ERegistrationChannelData.SdkAccount);

                    if (sdkAccountObj != null) {
                        XmppAccount acc = (XmppAccount) sdkAccountObj;
                        if (acc.handle().get() == handle) {
                            return true;
                        }
                    }
                }

                // Reached when the Xmpp channel had no data, no SDK object, or a different handle.
                channelData = account.getChannelData(ERegistrationChannel.XmppProxy, "");
                if (channelData != null) {
                    Object sdkAccountObj = channelData.get(ERegistrationChannelData.SdkAccount);

                    if (sdkAccountObj != null) {
                        XmppAccount acc = (XmppAccount) sdkAccountObj;
                        if (acc.handle().get() == handle) {
                            return true;
                        }
                    }
                }

                return false;
            }
        };
        return accountsFilter;
    }

    static {
        // Passes if either the PublicPush or the LegacyPush channel is Registered. Both states are
        // fetched up front, so both getChannelState calls run even when the first state already
        // decides the result.
        SIP_ACTIVE_PUSH = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                IRegistrationChannelState chPublic = account.getChannelState(ERegistrationChannel.PublicPush);
                IRegistrationChannelState chLegacy = account.getChannelState(ERegistrationChannel.LegacyPush);
                return chPublic.getState() == ERegistrationState.Registered
                        || chLegacy.getState() == ERegistrationState.Registered;
            }
        };
    }

    static {
        // Mirror of SIP_ACTIVE_PUSH for RegistrationFailed. An account with one channel Registered
        // and the other failed passes both filters.
        SIP_FAILED_PUSH = new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                IRegistrationChannelState chPublic = account.getChannelState(ERegistrationChannel.PublicPush);
                IRegistrationChannelState chLegacy = account.getChannelState(ERegistrationChannel.LegacyPush);
                return chPublic.getState() == ERegistrationState.RegistrationFailed
                        || chLegacy.getState() == ERegistrationState.RegistrationFailed;
            }
        };
    }
}
