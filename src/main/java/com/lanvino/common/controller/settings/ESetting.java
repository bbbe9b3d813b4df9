package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ELdapSearchScope;
import com.lanvino.common.controller.settings.branding.EPushNagState;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The application's settings, each with its type and its default value. Scalar settings take their
 * type from the default (String, Boolean, Integer, Long or an enum constant). The defaults are
 * those of the plain brand; provisioning and the user change them at run time.
 */
public enum ESetting {

    // Accounts: slots Account0..Account9 hold each stored account's settings; MaxAccounts must not
    // exceed the number of slots.
    Account0(accountSlot(), null),
    Account1(accountSlot(), null),
    Account2(accountSlot(), null),
    Account3(accountSlot(), null),
    Account4(accountSlot(), null),
    Account5(accountSlot(), null),
    Account6(accountSlot(), null),
    Account7(accountSlot(), null),
    Account8(accountSlot(), null),
    Account9(accountSlot(), null),
    MaxAccounts(10),
    MaxSipAccounts(10),
    MaxXmppAccounts(10),

    // Features of the brand
    FeatureAccountBalance(false),
    FeatureAccountPoints(false),
    FeatureAddGpsSipHeader(false),
    FeatureApplicationRaterPrompt(false),
    FeatureAutoBuyBW(false),
    FeatureBrandedSipErrors(false),
    FeatureBroadWorks(false),
    FeatureBusinessIntel(false),
    FeatureCollaboration(false),
    FeatureConfirmDialing(false),
    FeatureCustomPrefixCalling(false),
    FeatureDisableChangeDefaultAccount(false),
    FeatureDisableMyStatusNote(false),
    FeatureDisableStatusChange(false),
    FeatureEmergencyPopUp(false),
    FeatureFileTransfer(true),
    FeatureGenband(false),
    FeatureHideVoiceMailButton(false),
    FeatureImeiAuthenticate(false),
    FeatureImps(true),
    FeatureInsertUnicodeEmoticons(true),
    FeatureLdap(false),
    FeatureLimitSMSCompositionLength(false),
    FeatureManagePresenceByApp(false),
    FeatureNativeDialerFallback(false),
    FeatureOneClickVMKeypadButton(false),
    FeaturePassivePresence(false),
    FeaturePersistentChatRooms(true),
    FeaturePhoneNumberFormatting(true),
    FeatureProvisioning(false),
    FeatureProvisioningLoginOptions(false),
    FeaturePush(false),
    FeaturePushNag(false),
    FeatureRemoteDebug(false),
    FeatureRemoteSync(false),
    FeatureRuntimeBranding(false),
    FeatureSMSApi(false),
    FeatureShortcutManager(true),
    FeatureShowPermissionCustomButton(false),
    FeatureSimplifiedClientLog(false),
    FeatureVideo(true),
    FeatureVoiceInput(true),
    FeatureWarningDialogAndWipeOnLogout(false),
    FeatureWebPopUp(false),
    FeatureWifiOnlyRegistration(false),
    FeatureX(false),
    GuiVisibilities(SettingType.mapOf(EGuiElement.class, EGuiVisibility.class), allEnabled()),

    // Colours of the brand, as #RRGGBB or #AARRGGBB
    ColorAuxNavBar("#0D47A1"),
    ColorBlack("#000000"),
    ColorBrandDefault("#1565C0"),
    ColorBrandTint("#1E88E5"),
    ColorCallKeypadBackground("#37474F"),
    ColorCallNavBar("#263238"),
    ColorCallText("#FFFFFF"),
    ColorFilterIcon("#FFFFFF"),
    ColorNavBar("#1565C0"),
    ColorPhoneBackground("#FAFAFA"),
    ColorPhoneBackgroundDividers("#E0E0E0"),
    ColorPhoneBackgroundExt("#F5F5F5"),
    ColorPhoneCall("#43A047"),
    ColorPhoneNumberBackground("#FFFFFF"),
    ColorPhoneNumberText("#212121"),
    ColorPhoneSelection("#1E88E5"),
    ColorPhoneText("#212121"),
    ColorSegControl("#FFFFFF"),
    ColorSelection("#BBDEFB"),
    ColorTabBar("#1565C0"),
    ColorTabIcon("#FFFFFF"),
    ColorTransparent("#00000000"),
    ColorWhite("#FFFFFF"),
    UseRawLogoImages(false),

    // Calls and dialer
    AccountBalancePresentation(false),
    AccountBalanceTimeInterval(5),                 // seconds the balance error stays shown
    Allow3gCall(true),
    AllowVoipCalls(true),
    CallRecordingEnabled(false),
    CustomPrefixCallingEnabled(false),
    CustomQuickStartMenuItems(SettingType.listOf(CustomQuickStartMenuItem.class), Collections.emptyList()), // branded items first in the dialer's quick-start menu
    DisableEditMenuOnDialpad(false),
    DisableNativeKeyboardOnDialpad(true),
    DoNotDisturbDialogShow(false),                 // true: do not offer the do-not-disturb permission dialog
    EmergencyNumbers(SettingType.listOf(String.class), Arrays.asList("911", "112")),
    EmergencyNumbersFiltering(false),
    ForwardCalls(false),
    ForwardToNumber(""),
    GrabCallEnabled(false),
    GrabCallShowOnDialpad(false),
    HaveSoftphoneType(false),
    HelpUrl(""),                                   // opened from the dialer's logo; none: the logo does nothing
    HideInitialCursorOnDialpad(false),
    LongPressOneForVoicemail(true),
    PlayKeypadTone(true),
    RingbackTone(ERingbackToneType.NorthAmerica),
    ShowUriDomain(false),
    ShowUrlHandlerOptions(false),
    SingleTouchtoCall(false),
    StripDash(true),
    UseProximitySensor(true),
    CollaborationEnabled(false),
    ScreenshareEnabled(false),
    VccsGroup(""),
    VccsUrl(""),
    VideoEnabled(true),
    VideoQualityMobile(EVideoQualityLevel.Standard),
    VideoQualityWifi(EVideoQualityLevel.High),

    // SIP stack
    SipCustomHeaders(SettingType.listOf(TypeToken.getParameterized(Map.class, ESipHeaderElem.class, Variant.class).getType()),
            Collections.emptyList()),
    SipT1Timeout(500),                             // RFC 3261 timers, in ms
    SipT2Timeout(4000),
    SipT4Timeout(5000),
    SipTDTimeout(32000),
    EnableTcpTlsTransport(false),

    // IM, presence and SMS
    ImHyperlinkPreview(true),
    ImPresence(true),
    ImPresenceData(""),                            // "<status ordinal>#!#!#<url-encoded note>"
    MsgDelErrorDisplayTime(5),                     // seconds
    PersistentChatRoomsEnabled(true),
    Sms(false),

    // Contacts
    ContactDisplayOrder(0),                        // 0: first name first
    ContactSortOrder(0),                           // 0: by first name
    LdapBaseDn(""),                                // where directory searches start
    LdapEnabled(false),
    LdapPassword(""),
    LdapSearchScope(ELdapSearchScope.Subtree),
    LdapServer(""),                                // ldap://host[:port] or ldaps://host[:port]
    LdapUsername(""),                              // bind DN; empty binds anonymously
    RemoveFullyQualifiedNameFromContacts(false),
    ShowAllContacts(true),

    // Notifications and logging
    NotificationsBuddyRequestEnabled(true),
    NotificationsEnabled(true),
    NotificationsMissedCallEnabled(true),
    VerboseLogging(false),

    // Push
    DisablePushOnExit(false),
    GcmRegistrationId(""),
    PushAccountsManagedByClient(false),
    PushGcmApiKey(""),
    PushNagLaterTime(0L),                          // time (ms) after which a postponed push prompt shows again
    PushNagState(EPushNagState.PendingNextLaunch),
    PushServerInLAN(false),
    PushServerKey(""),
    PushServerSecret(""),
    PushServerUrl(""),
    PushSslPublicKeys(SettingType.listOf(String.class), Collections.emptyList()),
    PushStrictSslCertPinning(false),

    // Cloud (XMPP push proxy) services
    AuthServerPublicKey(""),
    AuthenticationServerBaseUrl(""),
    CloudPassword(""),
    CloudUserName(""),
    OrchestrationServerBaseUrl(""),
    Region(""),

    // Provisioning, login and onboarding
    CheckDeviceType(false),
    DataCollectionScreenComplete(false),
    HttpUserAgent(""),
    LogoutWhenCharging(false),
    LogoutWhenChargingTimeInterval(60),            // seconds, 0..3600
    ProvisioningLastSuccessRequest(SettingType.OBJECT, null),
    ProvisioningLoginExpiration(0L),               // time (ms) the login expires; 0: no grace period
    ProvisioningPassword(""),
    ProvisioningServerUrl(""),
    ProvisioningUsername(""),
    ShowDlgOnceAfterProvLoggedin(false),
    ShowDlgPopUp(false),
    ShowLogOutOnSettingsAndSystemMenu(false),
    UrlToOnboardingWebPage("file:///android_asset/onboarding.html"), // the app's own page (src/main/assets)
    VerifyHttpsCert(true),

    // BroadWorks
    BroadWorksAccountId(""),
    BroadWorksEnabled(false),
    BroadWorksEnterpriseCallLog(false),
    BroadWorksXsiPassword(""),
    BroadWorksXsiServer(""),
    BroadWorksXsiUsername(""),

    // Store, billing and rating
    AppRatingCallCounter(0),
    AppVersionRated(""),
    BillingWasSubscribed(false),
    PhytterBalanceUrl("");

    private final SettingType mType;
    private final Object mDefaultValue;

    ESetting(Object defaultValue) {
        this(SettingType.ofValue(defaultValue), defaultValue);
    }

    ESetting(SettingType type, Object defaultValue) {
        mType = type;
        mDefaultValue = defaultValue;
    }

    public SettingType getType() {
        return mType;
    }

    public String getName() {
        return name();
    }

    /**
     * The default in its Java form (null for none); SettingDefaults serves it as a setting value.
     */
    public Object getDefaultValue() {
        return mDefaultValue;
    }

    private static SettingType accountSlot() {
        return SettingType.mapOf(EAccountSetting.class, AbstractSettingValue.class);
    }

    private static Map<EGuiElement, EGuiVisibility> allEnabled() {
        Map<EGuiElement, EGuiVisibility> map = new EnumMap<>(EGuiElement.class);
        for (EGuiElement element : EGuiElement.values())
            map.put(element, EGuiVisibility.Enabled);
        return map;
    }
}
