/*
 * Lists every per-account setting with its SettingType and its default, which is what a stored
 * account or template returns for a setting it does not hold. Constants with a scalar default use
 * the one-argument constructor, which derives the type from the boxed default; list-valued ones
 * pass their type explicitly. Provisioning uses each constant's name() as the name of an account
 * data element, apart from Id, AccountType and TemplateType, so renaming a constant changes the
 * name that provisioning answers must use.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.DialPlan;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.EPrackMode;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.core.types.SettingType;

import java.util.Collections;

/**
 * The settings of one account, each with its type and default value; a value an account or
 * template does not hold reads as the default. Scalar settings take their type from the default.
 */
public enum EAccountSetting {

    // Identity and credentials
    AccountName(""),
    /**
     * A provisioning answer cannot set this. Together with TemplateType, it is what selects an
     * account's template in AccountTemplatesProvider.
     */
    AccountType(EAccountType.Sip),
    AuthName(""),
    DisplayName(""),
    Domain(""),
    Enabled(true),
    EnabledBefore(false),                          // Enabled as it was before IM and presence was turned off
    Hardwired(false),                              // a managed account the user cannot edit or delete
    /**
     * The literal is boxed to an Integer, so the derived type is an integer one. It is left out of
     * the provisioning names, so only the client sets it.
     */
    Id(-1),
    IMEISecurityCode(""),
    Password(""),
    /**
     * AccountTemplatesProvider matches templates and accounts by this value, read as an
     * EAccTemplateType; a stored account without it reads as Generic.
     */
    TemplateType(EAccTemplateType.Generic),
    UserName(""),

    // SIP signalling and network
    AllowIncomingCalls(true),
    AlwaysRouteViaOutboundProxy(false),
    ConnectionReuseMobile(true),
    ConnectionReuseWifi(true),
    /**
     * Besides these names, provisioning fills CustomDns1..CustomDns4 from an account's dns_list
     * entries dnsServer1..dnsServer4, in that order.
     */
    CustomDns1(""),
    CustomDns2(""),
    CustomDns3(""),
    CustomDns4(""),
    Disable3gCallAcc(false),
    EnableIMS(false),
    EnableNat64SupportMobile(false),
    EnableNat64SupportWifi(false),
    IpVersionTypeMobile(EIpVersionType.IPv4),
    IpVersionTypeWifi(EIpVersionType.IPv4),
    KeepAlive3G(120),                              // seconds
    KeepAliveWifi(30),                             // seconds
    OutProxy(""),
    PassiveSessionTimer(false),
    PrackMode(EPrackMode.Supported),
    PreferredNetworkInterfaceType(ENetworkInterfaceType.Any),
    RegInterval(3600),                             // seconds
    RegIntervalMobile(3600),                       // seconds
    SipProxy(""),
    SipTransport(ESipTransportType.AUTO),
    SSlTransport(ESslTransportType.Highest),
    UseMethodParamInReferTo(false),
    UseDnsSrv(true),

    // TLS
    CertPublicKeysAccepted(SettingType.listOf(String.class), Collections.emptyList()),
    CertPublicKeysRequired(SettingType.listOf(String.class), Collections.emptyList()),
    MTLSClientCertificatePEM(""),
    MTLSClientPrivateKeyPEM(""),
    VerifyTlsCert(true),

    // NAT traversal
    NatEmulation(false),
    NatTraversalStrategy(ENatTravStrategy.None),
    StunTurnSrv(""),
    TurnSrvPassword(""),
    TurnSrvUsername(""),
    UseIceMobile(false),
    UseIceWifi(false),
    UseStunMobile(false),
    UseStunWifi(false),
    UseTurnMobile(false),
    UseTurnWifi(false),

    // Calls and media
    AlwaysOfferVideo(false),
    AutoSpeakerOn(false),
    /**
     * The type is explicit for the same reason as above; the items are DialPlan objects.
     */
    DialPlans(SettingType.listOf(DialPlan.class), Collections.emptyList()),
    DtmfType(EDtmfType.RFC),
    EncryptAudio(EEncryptAudio.Never),
    HandOffNumber(""),
    ProvisioningDialPlan(""),
    PullCallEnabled(false),

    // Tunnel
    TscfMediaRedundancyFactorAcc(0),
    TscfMediaTransportAcc(ETscfSocketTransportType.Udp),
    TscfMediaUseBalancingAcc(false),
    TscfUseNagleAcc(false),
    TsmSrvAcc(""),
    TsmTransportAcc(ETsmTransportType.None),

    // Voicemail
    MwiSubscription(true),
    MwiWaitingMsg(""),
    NewVMCount(0),
    SavedVMCount(0),
    VMNumber(""),

    // IM, presence and SMS
    AutoAcceptSubscriptionRequests(EAutoAcceptRequestType.Prompt),
    /**
     * Each item is a String array, so the item type is String[] rather than String.
     */
    CapabilityList(SettingType.listOf(String[].class), Collections.emptyList()),
    IsIMPresence(true),
    IsPresenceAgent(false),
    IsSMS(false),
    PublishRefresh(3600),                          // seconds
    SplitSMS(true),
    SubscribeRefresh(3600),                        // seconds
    XmppKeepAliveUsePing(false),
    XmppKeepalive(60),                             // seconds
    XmppPriority(0),
    XmppResource(""),

    // Push
    PublicPushAutoSend180(false),
    PublicPushDisableHashToken(false),
    PublicPushDisableOverrideDomain(false),
    PublicPushInsertRInstance(false),
    PublicPushMode(EPublicPushType.DualPersistent),
    PushAccountUUID(""),
    PushUsesSingleInstance(false),
    ServingClusterUrl(""),
    UsePushNotifications(false),
    XmppPushAccountHandle(-1),                     // -1: no cloud account

    // Remote sync of IM history
    RemoteSyncEnabled(false),
    RemoteSyncPassword(""),
    RemoteSyncServer(""),

    // Balance and points
    AccountBalanceUrl(""),                         // "${username}" is replaced by the account's user name
    FeatureAccountBalanceAcc(false),
    Points(""),

    // BroadWorks
    BwPassword(""),
    BwUserName(""),

    // Genband
    GenbandAccDisableCallTransfer(false),
    GenbandAccDisableChangeMyStatus(false),
    GenbandAccEnableCMCS(false),
    GenbandAccEnableCMVoIP(false),
    GenbandAccEnableCallGrabber(false),
    GenbandAccEnableClickToCall(false),
    GenbandAccEnableMeetMeConference(false),
    GenbandAccEnablePersonalAddressBook(false),
    GenbandAccEnablePushToCell(false),
    GenbandAccEnableSingleStageDialing(false),
    GenbandAccEnableWifiCM(false),
    GenbandAccGrabCallEnabled(false),
    GenbandAccIgnoreSopiCertVerify(false),
    GenbandAccMeetMeAccessCode(""),
    GenbandAccMeetMeConferenceSipUri(""),
    GenbandAccSopiServer(""),
    GenbandAccWifiCallingMode(0),
    GenbandMobileDataCallingMode(0),
    GenbandMobileDn(""),
    GenbandPresenceListUri(""),
    /**
     * The semicolon ends the constants. A new constant goes before it with its own default, and it
     * then also becomes a provisioning element name.
     */
    GenbandPresenceMode(0);

    /**
     * Set once by a constructor; for scalar constants it is whatever SettingType.ofValue returns
     * for the default.
     */
    private final SettingType mType;
    private final Object mDefaultValue;

    /**
     * Autoboxing turns a literal default into its wrapper before the call. So KeepAliveWifi(30)
     * passes an Integer 30 and Enabled(true) passes a Boolean, and SettingType.ofValue derives the
     * type from that object.
     */
    EAccountSetting(Object defaultValue) {
        this(SettingType.ofValue(defaultValue), defaultValue);
    }

    /**
     * Only the list settings call this directly, because their type cannot be derived from an
     * empty default.
     */
    EAccountSetting(SettingType type, Object defaultValue) {
        mType = type;
        mDefaultValue = defaultValue;
    }

    public SettingType getType() {
        return mType;
    }

    /**
     * The default in its Java form (null for none).
     */
    public Object getDefaultValue() {
        // Returns the shared default object itself, so callers must not change it; the list
        // defaults are Collections.emptyList(), which throws UnsupportedOperationException on any
        // change.
        return mDefaultValue;
    }
}
