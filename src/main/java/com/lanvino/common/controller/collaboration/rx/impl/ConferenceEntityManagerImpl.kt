/*
 * Builds the objects a collaboration session needs from app settings, the accounts controller and
 * the SIP SDK. Subscription requests, conferences and collab accounts mix caller or link input
 * with the configured VCCS group, URL and provisioning credentials. The identity helpers rest on
 * findPrimaryAccount, so display name, SIP username and domain come back empty when no primary or
 * SIP account exists. createDirectSipAccount decodes one provisioning JSON twice: once for account
 * settings and once, through a short-lived SDK account, for conversation settings. It then stores
 * the result as a temporary account.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.ConferenceEntityManager
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsCtrlActions
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EEncryptAudio
import com.lanvino.common.controller.settings.branding.ESipTransportType
import com.lanvino.common.util.Utils
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.pb.Conversation
import io.reactivex.Observable
import java.util.Arrays

/**
 * The stored context feeds getAppId in createSubscriptionRequest, and sipPhone only hosts the
 * throwaway account used while decoding conversation settings.
 */
class ConferenceEntityManagerImpl constructor(
        private val context: Context,
        private val settings: ISettingsCtrlActions,
        private val accountsCtrl: IAccountsCtrlActions,
        private val sipAccountApi: SipAccountApi,
        private val sipPhone: SipPhone): ConferenceEntityManager {

    companion object {
        const val DEFAULT_URL_PORT = 8990
    }

    override fun createSubscriptionRequest(accountId: Int,
                                           bridgeSip: String?,
                                           subscriptionCode: String,
                                           pinCode: String,
                                           participantType: Int): SubscriptionRequest {

        // The identity fields are read fresh on each call, so a request built before any SIP
        // account exists carries an empty fromSipAddress.
        val appId = getAppId(context)
        val fromSipAddress = getSipAddress()
        val subscriptionType = 2
        val capabilities = getCapabilities()
        return SubscriptionRequest(accountId, null, capabilities, appId, pinCode, bridgeSip, subscriptionCode, fromSipAddress, participantType, subscriptionType, null)
    }

    override fun createConference(linkInfo: LinkInfo?): SimpleVccsConference {
        //Precedence #1: Link takes precedence
        val vccsGroup = settings.getStr(ESetting.VccsGroup)
        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        val vccsUrl = settings.getStr(ESetting.VccsUrl)

        var conference: SimpleVccsConference? = null
        //Use the given link if we have one
        if (linkInfo != null) {
            // Provisioning credentials belong to the configured group, so the username is sent
            // only when the link points at that same group. The password is passed either way.
            val loginName = if (linkInfo.groupName == vccsGroup) (username) else ("")
            conference = SimpleVccsConference
                    .builder()
                    .setWebSocketURL(linkInfo.webSocketUrl)
                    .setOriginalURL(linkInfo.original)
                    .setServerName(linkInfo.serverName)
                    .setPortNumber(linkInfo.portNumber)
                    .setGroupName(linkInfo.groupName)
                    .setSubscriptionCode(linkInfo.conferenceCode)
                    .setUsername(loginName)
                    .setPassword(password)
                    .build()
        }

        if (conference == null) {
            // The lambda is invoked at once, so this is simply the fallback conference built from
            // settings alone when no link was given.
            conference = ({
                SimpleVccsConference
                        .builder()
                        .setWebSocketURL(vccsUrl)
                        .setGroupName(vccsGroup)
                        .setUsername(username)
                        .setPassword(password)
                        .build()
            })()
        }
        return conference
    }

    override fun createCollabAccount(conference: SimpleVccsConference?): SimpleVccsAccount {
        //Remarks:
        // [1] Only use username/password for login if the group/domain is the same with what's used in the conference
        // [2] If conference param is null, we assume we're logging into the default domain (and in this case
        //     we'd want to use creds if available so that we can use the corresponding profile)

        val groupName = settings.getStr(ESetting.VccsGroup)
        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        val url = settings.getStr(ESetting.VccsUrl)
        val displayName = getDisplayName()
        val xmppUsername = getXmppUserName()

        // A null conference turns every field into an empty string, and each one then falls back
        // to its settings value below.
        val conferenceGroupName = conference?.groupName ?: ""
        val conferenceUsername = conference?.username ?: ""
        val conferencePassword = conference?.password ?: ""
        val conferenceUrl = conference?.webSocketURL ?: ""

        // Each field is chosen on its own, so a conference holding only a group name still takes
        // its URL, password and username from settings.
        val finalGroupName = if (conferenceGroupName.isBlank()) groupName else conferenceGroupName
        val finalPassword = if (conferencePassword.isBlank()) password else conferencePassword
        val finalUrl = if (conferenceUrl.isBlank()) url else conferenceUrl
        val finalUsername = if (conferenceUsername.isBlank()) username else conferenceUsername

        //The username is only fetched when the conference group is the default group
        val useUsernameAsToken = (finalGroupName == groupName)
        val provisioningTokenUrl = if (useUsernameAsToken) { finalUsername } else { "" }

        return SimpleVccsAccount(
                finalGroupName,
                provisioningTokenUrl,
                finalPassword,
                displayName,
                xmppUsername,
                finalUrl)
    }

    override fun getXmppChatAccount(): Account? {
        // Takes the first enabled XMPP account when several are enabled, and null when there are
        // none.
        return accountsCtrl.getAccounts(AccountsFilter.ENABLED_XMPP)?.firstOrNull()
    }

    override fun getXmppUserName(): String {
        val account = getXmppChatAccount()
        return account?.let {
            val user = it.getStr(EAccountSetting.UserName)
            val domain = it.getStr(EAccountSetting.Domain)
            // This return exits getXmppUserName directly with "user@domain"; the trailing ?: "" is
            // reached only when there is no XMPP account.
            return "$user@$domain"
        } ?: ""
    }

    override fun findPrimaryAccount(): Account? {
        // The controller's primary account wins, and otherwise the first SIP account from the
        // controller's list is used.
        return accountsCtrl.primaryAccount ?: Observable.fromIterable(accountsCtrl.getAccounts(AccountsFilter.SIP)).blockingFirst(null)
    }

    override fun getDisplayName(): String {
        findPrimaryAccount()?.let { account ->
            val primaryDisplayName = account.getStr(EAccountSetting.DisplayName) ?: ""
            // A missing or whitespace-only display name falls back to the SIP username, which is
            // itself empty when no username is set.
            return if (primaryDisplayName.trim().isEmpty()) getSipUsername() else primaryDisplayName
        }
        return ""
    }

    override fun getCapabilities(): Int {
        // base flags; 4 adds video, 8 adds screen share
        var capabilities = 19
        // Video needs both the feature flag and the user setting. Example: both on with screen
        // share gives 19 | 4 | 8 = 31, and video alone gives 23.
        if (settings.getBool(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled))
            capabilities = capabilities or 4
        if (settings.getBool(ESetting.ScreenshareEnabled))
            capabilities = capabilities or 8
        return capabilities
    }

    override fun getSipAddress(): String {
        // getAtSipDomain already carries the "@", so plain concatenation yields user@domain, or an
        // empty string when there is no primary account.
        return getSipUsername() + getAtSipDomain()
    }

    override fun getSipUsername(): String {
        findPrimaryAccount()?.let { account ->
            val primaryUserName = account.getStr(EAccountSetting.UserName)

            primaryUserName?.let {
                return primaryUserName
            }
        }
        return ""
    }

    override fun getAtSipDomain(): String {
        findPrimaryAccount()?.let { account ->
            val atDomain = "@" + account.getStr(EAccountSetting.Domain)
            atDomain?.let {
                return atDomain
            }
        }
        return ""
    }

    @SuppressLint("MissingPermission")
    override fun getAppId(context: Context): String {
        // The lint suppression rests on this check: the hashed device id is read only when
        // READ_PHONE_STATE is granted, and otherwise the serial-number fallback id is returned.
        return if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            "device_id_permission_not_granted_${Utils.System.getSystemSerialNumber()}"
        } else {
            Utils.System.getHashedDeviceId(context)
        }
    }

    //DirectSip

    override fun createDirectSipAccount(directSipProvisioningJson: String): Int? {
        // This stays null, and is returned as null, when the JSON yields no account settings or
        // the account creation reports an error.
        var accId: Int? = null

        val accountSettingsList = ArrayList<com.counterpath.sdk.pb.Account.AccountSettings>()
        sipAccountApi.decodeProvisioningResponse(directSipProvisioningJson, accountSettingsList)
        // Only the first decoded account is used; any further entries are ignored.
        val accountSettings = accountSettingsList.firstOrNull()
        accountSettings?.let { account ->
            val template = AccountTemplate("Direct VCCS Template", settings.getGenericTemplate(EAccountType.Sip))

            val transport = ESipTransportType.mapFromSdkValue(account.sipTransportType)

            // fill useful settings w/ preconfigured values
            template[EAccountSetting.AccountName] = "Collab SIP"
            template[EAccountSetting.AllowIncomingCalls] = false
            template[EAccountSetting.UserName] = account.username
            template[EAccountSetting.Domain] = account.domain
            template[EAccountSetting.Password] = account.password
            template[EAccountSetting.SipTransport] = transport
            template[EAccountSetting.OutProxy] = account.outboundProxy
            template[EAccountSetting.AlwaysRouteViaOutboundProxy] = true

            // Set tls certificate pinned key's
            val certPublicKeys = account.requiredCertPublicKeys
            // The pinned keys are set only when present, so an empty array leaves the template
            // default untouched.
            if (certPublicKeys.isNotEmpty()) {
                template[EAccountSetting.CertPublicKeysRequired] = Arrays.asList(*certPublicKeys)
            }

            // A TLS transport forces audio encryption to Always, and other transports keep the
            // template value.
            if (transport == ESipTransportType.TLS) {
                template[EAccountSetting.EncryptAudio] = EEncryptAudio.Always
            }

            // disable push notifications
            template[EAccountSetting.UsePushNotifications] = false

            // set speaker on by default
            template[EAccountSetting.AutoSpeakerOn] = true

            // A temporary SDK account is needed because conversation settings can only be decoded
            // through a SipConversationApi bound to an account.
            val decodeAccount = SipAccountApi.get(sipPhone).newAccount(account)
            val sipConversationApi = SipConversationApi.get(decodeAccount)

            val convSettings = ArrayList<Conversation.ConversationSettings>()
            try {
                sipConversationApi.decodeProvisioningResponse(directSipProvisioningJson, convSettings)
            } finally {
                // The finally block removes the decode-only account even if decoding throws, so no
                // SDK account is left behind.
                SipAccountApi.get(sipPhone).removeAccount(decodeAccount)
            }
            convSettings.firstOrNull()?.let { conv ->
                // 2 = STUN, 3 = TURN, 4 = ICE
                when (conv.natTraversalMode) {
                    // Each mode turns on the same feature for both Wi-Fi and mobile. Any other
                    // mode value leaves all the STUN, TURN and ICE flags at their template
                    // defaults.
                    2 -> {
                        template[EAccountSetting.UseStunWifi] = true
                        template[EAccountSetting.UseStunMobile] = true
                    }
                    3 -> {
                        template[EAccountSetting.UseTurnWifi] = true
                        template[EAccountSetting.UseTurnMobile] = true
                    }
                    4 -> {
                        template[EAccountSetting.UseIceWifi] = true
                        template[EAccountSetting.UseIceMobile] = true
                    }
                }

                // DNS SRV lookup is enabled only when the server source equals 1, and any other
                // value turns it off.
                template[EAccountSetting.UseDnsSrv] = conv.natTraversalServerSource == 1
                template[EAccountSetting.StunTurnSrv] = conv.natTraversalServer
                template[EAccountSetting.TurnSrvUsername] = conv.turnUsername
                template[EAccountSetting.TurnSrvPassword] = conv.turnPassword
            }

            // The account is created as temporary from the filled template, and its id is returned
            // only when the result reports no error.
            val templateResult = accountsCtrl.createTemporaryAccount(template)
            if (templateResult.error == null) {
                val newAccount = templateResult.account
                accId = newAccount.id
            }
        }

        return accId
    }

    override fun removeSipAccount(accId: Int) {
        // An id with no matching account is silently ignored.
        accountsCtrl.getAccount(accId)?.let { accountsCtrl.deleteAccount(it) }
    }

}
