package com.lanvino.common.controller.accounts.core.registration.channels;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.Settings;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Conversation;
import com.counterpath.sdk.pb.Xmpp;

import java.util.List;

/**
 * Translations between accounts and the SDK: account settings into SDK settings, SDK statuses into
 * channel states.
 */
public final class ChannelUtils {

    /** SDK NAT traversal modes. */
    private static final int NAT_NONE = 0;
    private static final int NAT_STUN = 2;
    private static final int NAT_TURN = 3;
    private static final int NAT_ICE = 4;
    /** SDK NAT traversal server sources. */
    private static final int SERVER_DNS_SRV = 1;
    private static final int SERVER_CONFIGURED = 2;

    private ChannelUtils() {
    }

    @NonNull
    public static String getSdkAccountStatusStr(int status) {
        switch (status) {
            case Account.AccountStatus_Registered: return "Registered";
            case Account.AccountStatus_Failure: return "Failure";
            case Account.AccountStatus_Unregistered: return "Unregistered";
            case Account.AccountStatus_Registering: return "Registering";
            case Account.AccountStatus_WaitingToRegister: return "WaitingToRegister";
            case Account.AccountStatus_Unregistering: return "Unregistering";
            case Account.AccountStatus_Refreshing: return "Refreshing";
            default: return "Unknown(" + status + ")";
        }
    }

    @NonNull
    public static String getSdkAccountReasonStr(int reason) {
        switch (reason) {
            case 0: return "None";
            case 1: return "NoNetwork";
            case 2: return "RestrictedNetwork";
            default: return "Unknown(" + reason + ")";
        }
    }

    /**
     * The SDK settings of a SIP account for Wi-Fi or cellular networks.
     * @param password the password to register with (the account's own, or one made from the IMEI)
     */
    @NonNull
    public static Account.AccountSettings mapSipAccountSettings(@NonNull Context context, @NonNull AccountData data, @NonNull Settings settings,
                                                                boolean wifi, boolean vpnActive, String ipv6Address, String password) {
        Account.AccountSettings sdk = new Account.AccountSettings();
        sdk.setUsername(data.getStr(EAccountSetting.UserName));
        sdk.setDomain(data.getStr(EAccountSetting.Domain));
        sdk.setPassword(password == null ? "" : password);
        sdk.setOutboundProxy(data.getStr(EAccountSetting.OutProxy));
        ESipTransportType transport = data.getEnum(EAccountSetting.SipTransport, ESipTransportType.class);
        sdk.setSipTransportType((transport == null ? ESipTransportType.AUTO : transport).ordinal() + 1);
        List<String> keys = data.getList(EAccountSetting.CertPublicKeysRequired, String.class);
        sdk.setRequiredCertPublicKeys(keys == null ? new String[0] : keys.toArray(new String[0]));
        return sdk;
    }

    /**
     * The SDK call settings of an account for Wi-Fi or cellular networks: the NAT traversal the
     * account asks for on that network, none through a VPN.
     */
    @NonNull
    public static Conversation.ConversationSettings mapConversationSettings(@NonNull AccountData data, @NonNull Settings settings,
                                                                            boolean wifi, boolean vpnActive) {
        Conversation.ConversationSettings sdk = new Conversation.ConversationSettings();
        int mode = NAT_NONE;
        if (!vpnActive) {
            if (data.getBool(wifi ? EAccountSetting.UseIceWifi : EAccountSetting.UseIceMobile)) {
                mode = NAT_ICE;
            } else if (data.getBool(wifi ? EAccountSetting.UseTurnWifi : EAccountSetting.UseTurnMobile)) {
                mode = NAT_TURN;
            } else if (data.getBool(wifi ? EAccountSetting.UseStunWifi : EAccountSetting.UseStunMobile)) {
                mode = NAT_STUN;
            }
        }
        sdk.setNatTraversalMode(mode);
        if (mode != NAT_NONE) {
            sdk.setNatTraversalServerSource(data.getBool(EAccountSetting.UseDnsSrv) ? SERVER_DNS_SRV : SERVER_CONFIGURED);
            sdk.setNatTraversalServer(data.getStr(EAccountSetting.StunTurnSrv));
            sdk.setTurnUsername(data.getStr(EAccountSetting.TurnSrvUsername));
            sdk.setTurnPassword(data.getStr(EAccountSetting.TurnSrvPassword));
        }
        return sdk;
    }

    /**
     * An unregistration for a reason (no network, restricted network) counts as a failure; waiting
     * to register again after a failure is a failure; a refresh keeps the registration.
     */
    public static ESipRegistrationState mapSdkStateToSipChannelState(int status, int reason) {
        switch (status) {
            case Account.AccountStatus_Registered:
            case Account.AccountStatus_Refreshing:
                return ESipRegistrationState.Registered;
            case Account.AccountStatus_Failure:
            case Account.AccountStatus_WaitingToRegister:
                return ESipRegistrationState.RegistrationFailed;
            case Account.AccountStatus_Unregistered:
                return reason == 0 ? ESipRegistrationState.Unregistered : ESipRegistrationState.RegistrationFailed;
            case Account.AccountStatus_Registering:
                return ESipRegistrationState.Registering;
            case Account.AccountStatus_Unregistering:
                return ESipRegistrationState.Unregistering;
            default:
                return null;
        }
    }

    /**
     * The SDK settings of an XMPP account.
     */
    @NonNull
    public static Xmpp.XmppAccountSettings mapXmppAccountSettings(@NonNull AccountData data, boolean wifi) {
        Xmpp.XmppAccountSettings sdk = new Xmpp.XmppAccountSettings();
        sdk.setUsername(data.getStr(EAccountSetting.UserName));
        sdk.setDomain(data.getStr(EAccountSetting.Domain));
        sdk.setPassword(data.getStr(EAccountSetting.Password));
        sdk.setResource(data.getStr(EAccountSetting.XmppResource));
        return sdk;
    }

    /**
     * 1 connected, 2 failure, 3 disconnected, 4 connecting, 5 waiting to connect again (a
     * failure), 6 disconnecting, 7 reconnecting.
     */
    public static EXmppRegistrationState mapSdkStateToXmppChannelState(int status) {
        switch (status) {
            case Xmpp.AccountStatus_Connected:
                return EXmppRegistrationState.Registered;
            case Xmpp.AccountStatus_Failure:
            case 5:
                return EXmppRegistrationState.RegistrationFailed;
            case Xmpp.AccountStatus_Disconnected:
                return EXmppRegistrationState.Unregistered;
            case Xmpp.AccountStatus_Connecting:
            case 7:
                return EXmppRegistrationState.Registering;
            case Xmpp.AccountStatus_Disconnecting:
                return EXmppRegistrationState.Unregistering;
            default:
                return EXmppRegistrationState.RegistrationFailed;
        }
    }

    /**
     * The text of an XMPP error: the given text when there is one, else the error code; empty for
     * no error (code 0).
     */
    @NonNull
    public static String getXmppErrorDescription(@NonNull Context context, int errorCode, String customText) {
        if (!TextUtils.isEmpty(customText)) {
            return customText;
        }
        return errorCode == 0 ? "" : "XMPP error " + errorCode;
    }
}
