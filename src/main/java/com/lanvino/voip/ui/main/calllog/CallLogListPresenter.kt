/*
 * Presenter for the call log list screen. It folds the flat list of call log entities into group
 * rows, keeping expansion and selection across rebuilds. It answers whether each context menu
 * action is enabled for a row and carries out those actions. Results reach the view through
 * firePresenterEvent, while calls, transfers and conferences go straight to the phone, accounts
 * and collaboration controllers. Async database and file work is held in one CompositeDisposable
 * that is disposed in onDestroy. In tablet mode a tapped group row is selected and its details are
 * shown; otherwise the row expands in place.
 */
package com.lanvino.voip.ui.main.calllog

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.AndFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import com.lanvino.voip.service.BriaVoipService
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Open so subclasses can override the enable checks and view-contact handling marked open below;
 * list data, positions and mGroupedList come from CallLogAbstractPresenter.
 */
open class CallLogListPresenter : CallLogAbstractPresenter() {

    /**
     * Payloads differ per event: DATA_SET_COLLAPSED and DATA_SET_EXPANDED carry Pair(first child
     * position, child count), the confirmation events carry the row position, SHOW_WEB_VIEW
     * carries the conference number, and the rest carry a Bundle.
     */
    enum class Events : IPresenterEventTypeEnum {
        DATA_SET_COLLAPSED,
        DATA_SET_EXPANDED,
        SHOW_CALL_REMINDER,
        SHOW_CONFERENCE_CALL_CONFIRMATION,
        SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION,
        SHOW_WEB_VIEW,
        SHOW_PHONE_NUMBER_ACTION_PICKER,
        SHOW_CONTACT_PICKER,
        SHOW_CONTACT_EDIT,
        SHOW_CONTACT_DETAILS,
        SHOW_BUDDY_DETAILS,
        SHOW_CONVERSATION,
        SHOW_CALL_LOG_DETAILS
    }

    companion object {
        private const val TAG = "CallLogListPresenter"
        /**
         * Once a group's callTypes list reaches this size, later entities still join the group's
         * items but add no call type.
         */
        private const val MAX_CALL_TYPE_ICONS = 4 // max number of call type icons kept per group
    }

    private enum class CallAction {
        AudioCall, PrefixCall, VideoCall
    }

    /**
     * Holds every subscription started here (deletes, count query, tablet selection timer);
     * onDestroy disposes it, which ends all of them at once.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun onCreate() {
        super.onCreate()
        logCallLogsCount()
    }

    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.dispose()
    }

    /**
     * The 100 ms timer runs on the computation scheduler, so setSelectedGroup and its presenter
     * events fire off the main thread. With no current selection (-1) the first row, position 0,
     * is selected.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        // In tablet mode, shortly after subscribing, highlight the selected item (or the first one) and show its details
        if (isInTabletMode()) mCompositeDisposable += Observable.timer(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribeBy(onError = { Log.e(TAG, "Update/set selection on subscription error", it) },
                        onNext = {
                            val selectedPosition = getSelectedPosition().takeUnless { it == -1 } ?: 0
                            setSelectedGroup(selectedPosition)
                        })
    }

    override fun getTitle() = getString(R.string.tCallLog)


    /**
     * Only the call reminder keys are read from the new config; other data is ignored.
     */
    override fun onScreenNewConfig(data: Bundle?) {
        handleCallReminder(data)
    }

    /**
     * These delete entries need only a non-empty list; the conference variant also needs
     * collaboration to be available.
     */
    fun isMenuDeleteAllEnabled() = getItemsCount() != 0

    fun isMenuDeleteMissedEnabled() = getItemsCount() != 0

    fun isMenuDeleteConferenceEnabled() = getItemsCount() != 0 && mControllers.collaboration.isCollabAvailable()

    fun isMenuDeleteEnabled() = getItemsCount() != 0

    /**
     * A position with no group row (out of range or a child row) gives false, as in the other
     * per-position checks using the same ?: false pattern.
     */
    fun isMenuCallEnabled(position: Int) = getGroupItemAt(position)?.let { !isAnonymous(it) } ?: false

    /**
     * Add Contact needs a real, non-conference, non-voicemail caller with a usable number and no
     * matching local contact yet.
     */
    open fun isMenuAddContactEnabled(position: Int) = getGroupItemAt(position)?.let {
        !isAnonymous(it) && !isConference(it) && !isVoiceMail(it) &&
                getNumberForContacts(it).isNotEmpty() && !isLocalContactExists(it)
    } ?: false

    fun isMenuViewContactEnabled(position: Int) = getGroupItemAt(position)?.let { isLocalContactExists(it) } ?: false

    /**
     * Blocks the calling thread until the contacts count arrives; a failing count counts as 0,
     * which disables the entry.
     */
    open fun isMenuUpdateContactEnabled(position: Int) =
            isMenuAddContactEnabled(position) && mContactsApi.count().onErrorReturnItem(0).blockingGet() > 0

    /**
     * Returns false at once when the row has no group. Otherwise SMS needs the IMPS license and
     * either the global Sms setting with the row's account flagged IsSMS, or the SMS API feature
     * with at least one SmsApi account flagged IsSMS.
     */
    fun isMenuSendSmsEnabled(position: Int): Boolean {
        val group = getGroupItemAt(position)
        val account: Account? = mControllers.accounts.getAccount(group?.accountId ?: return false)

        return when {
            group == null || isAnonymous(group) -> false
            account == null -> false
            else -> {
                val imFeatureEnabled = mControllers.license.checkFeature(EFeature.IMPS)
                val hasAccountIsSMS = mControllers.settings.getBool(ESetting.Sms) && account.getBool(EAccountSetting.IsSMS)
                val smsApiFilter = IAccountsFilter { it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS) }
                val smsAccounts = mControllers.accounts.getAccounts(smsApiFilter)
                val hasAnySmsApiAccount = mControllers.settings.getBool(ESetting.FeatureSMSApi) && smsAccounts.size > 0
                imFeatureEnabled && (hasAccountIsSMS || hasAnySmsApiAccount)
            }
        }
    }

    /**
     * IM needs a local contact, the row's account, the IMPS license and ImPresence setting, and an
     * Xmpp or IsIMPresence account. It is refused when the row is the voicemail number, which is
     * matched against VMNumber after its domain is removed.
     */
    open fun isMenuSendImEnabled(position: Int): Boolean {
        val group = getGroupItemAt(position)
        val account: Account? = mControllers.accounts.getAccount(group?.accountId ?: return false)

        return when {
            group == null || isAnonymous(group) -> false
            !isLocalContactExists(group) -> false
            account == null -> false
            else -> {
                val isVoiceMail = isVoiceMail(group) && group.number == SipAddressUtils.removeDomain(account.getStr(EAccountSetting.VMNumber))
                val imFeatureEnabled = mControllers.license.checkFeature(EFeature.IMPS)
                val hasAccountIsIM = mControllers.settings.getBool(ESetting.ImPresence)
                        && (account.type == EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence))
                imFeatureEnabled && hasAccountIsIM && !isVoiceMail
            }
        }
    }

    /**
     * When the row's account id resolves to no account, the primary account is used. Video is
     * offered only if that account has video enabled, does not have AlwaysOfferVideo set, and the
     * row is not its voicemail number.
     */
    open fun isMenuVideoCallEnabled(position: Int): Boolean {
        if (!isMenuCallEnabled(position)) return false

        val group = getGroupItemAt(position)
        var account = group?.accountId?.let { mControllers.accounts.getAccount(it) } ?: mControllers.accounts.getPrimaryAccount()

        return when {
            group == null -> false
            account == null -> false
            else -> {
                val isVoiceMail = isVoiceMail(group) && group.number == SipAddressUtils.removeDomain(account.getStr(EAccountSetting.VMNumber))
                mControllers.video.isVideoEnabled(account) && !account.getBool(EAccountSetting.AlwaysOfferVideo) && !isVoiceMail
            }
        }
    }

    /**
     * Transfer is offered only when the transfer control is not hidden, no conference is active,
     * the row is not a conference, the caller is known, and there is exactly one call in the
     * eInCall state.
     */
    open fun isMenuTransferCallEnabled(position: Int): Boolean {
        val isVisibilityFeatureAvailable = ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) != EGuiVisibility.Hidden

        return when {
            !isVisibilityFeatureAvailable -> false
            else -> getGroupItemAt(position)?.let {
                val conferenceAvailable = mControllers.collaboration.hasConferenceCall() || isConference(it)
                !conferenceAvailable && !isAnonymous(it)
                && mControllers.phone.getCallCount() == 1 && mControllers.phone.getPhoneState() === IPhoneCtrlEvents.EPhoneState.eInCall
            } ?: false
        }
    }

    fun isMenuPrefixCallEnabled(position: Int): Boolean {
        return mControllers.phone.isPrefixCallingEnabled() && isMenuCallEnabled(position)
    }

    /**
     * Plain and hosted conference entries are exclusive for a row: a hostedCollab row offers only
     * the hosted one.
     */
    fun isMenuConferenceCallEnabled(position: Int): Boolean =
            mControllers.collaboration.isCollabAvailable() && !isMenuHostedConferenceCallEnabled(position)

    /**
     * The elvis binds tighter than &&, so a missing group yields false rather than null.
     */
    fun isMenuHostedConferenceCallEnabled(position: Int): Boolean =
            mControllers.collaboration.isCollabAvailable() && getGroupItemAt(position)?.hostedCollab ?: false

    fun isMenuOnlyConferenceRelatedActionsAllowed(position: Int) = getGroupItemAt(position)?.let { isConference(it) } ?: false

    fun onMenuDeleteAll() {
        mCompositeDisposable += mCallLogApi.deleteAll().subscribeBy(onError = { Log.w(TAG, "DELETE ALL entities from DB error", it) })
    }

    fun onMenuDeleteMissed() {
        mCompositeDisposable += mCallLogApi.delete(CallType.MISSED).subscribeBy(onError = { Log.w(TAG, "DELETE MISSED entities from DB error", it) })
    }

    fun onMenuDeleteConference() {
        mCompositeDisposable += mCallLogApi.delete(CallType.CONFERENCE).subscribeBy(onError = { Log.w(TAG, "DELETE CONFERENCE entities from DB error", it) })
    }

    fun getContextMenuTitle(position: Int) = getGroupItemAt(position)?.displayName ?: ""

    /**
     * Each row in the group becomes a CallLogEntity carrying only id, callType and externalId,
     * enough for the delete. Recording file names are collected first from rows whose record info
     * is visible. The database delete and the file deletes (on the io scheduler) run
     * independently, so one failing does not stop the other.
     */
    fun onMenuDelete(position: Int) {
        getGroupItemAt(position)?.let { group ->
            val groupList = group.items
            val entities = ArrayList<CallLogEntity>(10)
            groupList.mapTo(entities) { CallLogEntity(it.id.toLong(), callType = it.callType, externalId = it.externalId) }
            val recordFilenames = groupList.asSequence().filter { it.isRecordInfoVisible }.map { it.recordFileName }.toList()
            mCompositeDisposable += mCallLogApi.delete(*entities.toTypedArray())
                    .subscribeBy(onError = { Log.w(TAG, "DELETE entities from DB error", it) })
            mCompositeDisposable += Completable.fromAction { recordFilenames.forEach { RecordingUtils.deleteFile(context, it) } }
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onError = { Log.w(TAG, "DELETE recording files from storage error", it) })
        }
    }

    /**
     * Audio call for the group's number, reported to analytics as a click from the call log
     * listing.
     */
    fun onMenuCall(position: Int) {
        callNumber(getGroupItemAt(position), CallAction.AudioCall)
        BIAnalytics.get().reportUIClick("dial-from-CallLog-listing")
    }

    /**
     * Prefills the contact editor in add mode with the group's number, phone type and remote name;
     * a null remote name becomes an empty string.
     */
    fun onMenuAddContact(position: Int) {
        getGroupItemAt(position)?.let {
            val number = getNumberForContacts(it)
            val type = getPhoneTypeForContacts(it)
            val displayName = getRemoteName(it) ?: ""
            val data = Bundle(5)
            data.putSerializable("SCREEN_ACTION", "ACTION_ADD")
            data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
            data.putString("CONTACT_PHONE_NUMBER", number)
            data.putInt("PHONE_TYPE", type)
            data.putString("KEY_DISPLAY_NAME", displayName)
            firePresenterEvent(Events.SHOW_CONTACT_EDIT, data)
        }
    }

    /**
     * Both sides are passed through getSanitizedPhoneNumber before comparing, so differently
     * formatted forms of one number can match. The first XMPP buddy with any matching vCard phone
     * wins; buddies without a vCard are skipped.
     */
    private fun getXmppBuddyByPhoneNumber(number: String?): XmppBuddy? {
        if (TextUtils.isEmpty(number)) {
            CrashInDebug.with(TAG, "number is null/empty")
            return null
        }
        val uniformedNumber = Validator.getSanitizedPhoneNumber(number)
        return mControllers.buddy.getXmppBuddies().find {
            val vCard = it.getVCard()
            val phoneList = vCard?.phoneList ?: emptyList()
            phoneList.any { xmppNumber -> Validator.getSanitizedPhoneNumber(xmppNumber.number) == uniformedNumber }
        }
    }

    open fun onMenuViewContact(position: Int) {
        val group = getGroupItemAt(position) ?: return
        val contactId = group.contactId
        // this contact id marks a contact that comes from an XMPP buddy
        if ("-5" == contactId) {
            // If no XMPP buddy has this number, nothing is shown.
            val xmppBuddy = getXmppBuddyByPhoneNumber(group.number) ?: return
            val data = Bundle(1)
            data.putString("KEY_BUDDY_ID", xmppBuddy.uniqueIdentifier)
            firePresenterEvent(Events.SHOW_BUDDY_DETAILS, data)
        } else {
            val data = Bundle(2)
            data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
            data.putString("CONTACT_ID", contactId)
            firePresenterEvent(Events.SHOW_CONTACT_DETAILS, data)
        }
    }

    /**
     * Only opens the picker; the chosen contact comes back through onContactForUpdateSelected with
     * the same position.
     */
    fun onMenuUpdateContact(position: Int) {
        firePresenterEvent(Events.SHOW_CONTACT_PICKER, position, 0)
    }

    /**
     * Acts only with exactly one call, taken from a copy of the call list. The transfer target is
     * the group's number with domain, sent through the row's account nickname, or an empty name if
     * that account is gone.
     */
    fun onMenuTransferCall(position: Int) {
        getGroupItemAt(position)?.let {
            if (mControllers.phone.getCallCount() == 1) {
                val callData = mControllers.phone.getCallListCopy().first()
                if (callData.isTransferPossible) {
                    val account = mControllers.accounts.getAccount(it.accountId)
                    val accountName = account?.getNickname() ?: ""
                    mControllers.phone.transfer(callData.getCallId(), getNumberWithDomain(it), accountName, false)
                } else {
                    firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tPhoneTabTransferNotPossible))
                }
            }
        }
    }

    fun onMenuVideoCall(position: Int) = callNumber(getGroupItemAt(position), CallAction.VideoCall)

    /**
     * Account choice runs in three steps. It starts with the primary account. If a local contact
     * exists, the row's account is used when it has IsSMS, falling back to primary. With the SMS
     * API feature on, the first enabled SmsApi IsSMS account overrides both.
     */
    fun onMenuSendSms(position: Int) {
        getGroupItemAt(position)?.let {
            var accountForSms: Account? = mControllers.accounts.getPrimaryAccount()
            if (isLocalContactExists(it)) {
                accountForSms = mControllers.accounts.getAccount(it.accountId)
                if (null == accountForSms || !accountForSms.getBool(EAccountSetting.IsSMS)) {
                    accountForSms = mControllers.accounts.getPrimaryAccount()
                }
            }

            accountForSms = mControllers.accounts.getAccounts { it.isEnabled && it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS) }
                    .takeIf { mControllers.settings.getBool(ESetting.FeatureSMSApi) && it.isNotEmpty() }?.firstOrNull() ?: accountForSms
            // Whichever account was chosen must be registered and SMS-capable; otherwise only a
            // toast is shown.
            if (null == accountForSms || accountForSms.getState() !== ERegistrationState.Registered || !accountForSms.getBool(EAccountSetting.IsSMS)) {
                firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoBuddiesToastAccountsSMS))
            } else {
                val accountInfo = accountForSms.getNickname()
                var number = getNumberForContacts(it)
                // conversation type for SMS; SMS API accounts use their own type
                var type = 3

                // For SMS API accounts the number first goes through the account's dial plan, and
                // the conversation type switches from 3 to 4.
                if (accountForSms.type == EAccountType.SmsApi) {
                    number = DialPlanHelper.applyDialPlan(number, accountForSms)
                    type = 4
                }
                val phone = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, getPhoneTypeForContacts(it), number)
                val buddyId = ImpsUtils.getSanitizedSMSNumber(phone, accountForSms)
                val ids = ArrayList<String>()
                ids.add(buddyId)
                val data = Bundle(3)
                data.putString("KEY_ACCOUNT", accountInfo)
                data.putInt("CONVERSATION_TYPE", type)
                Log.d(TAG, "Conversation type: " + data.getInt("CONVERSATION_TYPE"))
                data.putStringArrayList("SMS_NUMBERS", ids)
                firePresenterEvent(Events.SHOW_CONVERSATION, data)
            }
        }
    }

    /**
     * Without a local contact nothing happens. If the row's account is missing or unregistered,
     * the first active IM account on the row's account domain is tried instead.
     */
    fun onMenuSendIm(position: Int) {
        getGroupItemAt(position)?.let {
            if (!isLocalContactExists(it)) return
            var account = mControllers.accounts.getAccount(it.accountId)
            if (null == account || account.getState() !== ERegistrationState.Registered) {
                val imDomainFilter = AndFilter.get(AccountsFilter.ACTIVE_IM, AccountsFilter.DOMAIN(it.accountDomain))
                val accounts = mControllers.accounts.getAccounts(imDomainFilter)
                if (accounts.isNotEmpty()) account = accounts.first()
            }
            if (null == account || account.getState() !== ERegistrationState.Registered || !account.getBool(EAccountSetting.IsIMPresence)) {
                firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoBuddiesToastAccountsIM))
            } else {
                var number = getNumberForContacts(it)
                // A bare number gets the account domain appended, e.g. 1234 becomes 1234@ followed
                // by the Domain setting; numbers already containing @ are kept as they are.
                if (!number.contains("@")) {
                    number += "@" + account.getStr(EAccountSetting.Domain)
                }
                // The buddy key is built from the account type, the account's own user@domain and
                // the peer address, so the same peer gives different keys on different accounts.
                val buddyKey = BuddyKeyUtils.getNewBuddyKey(account.type, ImpsUtils.getUserAtDomainForAccount(account), number)
                val buddyIds = ArrayList<String>()
                buddyIds.add(buddyKey)
                // conversation type: XMPP accounts use their own type, other IM accounts another
                val type = if (account.type == EAccountType.Xmpp) 1 else 2
                val data = Bundle(2)
                data.putStringArrayList("BUDDY_IDS", buddyIds)
                data.putSerializable("CONVERSATION_TYPE", type)
                Log.d(TAG, "Conversation type: " + data.getInt("CONVERSATION_TYPE"))
                firePresenterEvent(Events.SHOW_CONVERSATION, data)
            }
        }
    }

    /**
     * Returns null when the position has no group, otherwise Unit after the call attempt.
     */
    fun onMenuPrefixCall(position: Int): Unit? {
        return callNumber(getGroupItemAt(position), CallAction.PrefixCall)
    }

    /**
     * If a conference is already running on this same link, the existing call screen is brought up
     * instead of opening the link again in a web view.
     */
    fun onMenuConferenceCall(position: Int) {
        getGroupItemAt(position)?.let {
            val conferenceNumber = it.number
            if (mControllers.collaboration.hasConferenceCall() && mControllers.collaboration.equalsVccsLink(conferenceNumber)) {
                BriaVoipService.get()!!.showCallUi("COLLABORATION_CALL_ORIGIN")
            } else {
                firePresenterEvent(Events.SHOW_WEB_VIEW, conferenceNumber)
            }
        }
    }

    /**
     * A moderator of the current session goes back to the call screen; anyone else starts a new
     * collaboration with no link.
     */
    fun onMenuHostedConferenceCall(position: Int) {
        if (ParticipantManager.isCurrentUserModerator()) {
            BriaVoipService.get()!!.showCallUi("COLLABORATION_CALL_ORIGIN")
        } else {
            mControllers.collaboration.startCollaboration(null)
        }
    }

    fun onHostedConferenceCallConfirmed(position: Int) = mControllers.collaboration.startCollaboration(null)

    /**
     * Starts collaboration on the row's number parsed as a Uri; the Boolean is the controller's
     * result.
     */
    fun onConferenceCallConfirmed(position: Int): Boolean {
        return mControllers.collaboration.startCollaboration(Uri.parse(getGroupItemAt(position)?.number))
    }

    /**
     * Second half of the update-contact flow: opens the editor in edit mode for the picked
     * contact, prefilled with the row's number and phone type.
     */
    fun onContactForUpdateSelected(contactId: String, position: Int) {
        getGroupItemAt(position)?.let {
            val number = getNumberForContacts(it)
            val type = getPhoneTypeForContacts(it)

            val data = Bundle(4)
            data.putSerializable("SCREEN_ACTION", "ACTION_EDIT")
            data.putString("CONTACT_ID", contactId)
            data.putString("CONTACT_PHONE_NUMBER", number)
            data.putInt("PHONE_TYPE", type)
            firePresenterEvent(Events.SHOW_CONTACT_EDIT, data)
        }
    }

    /**
     * Only group rows react; clicks on expanded child rows do nothing.
     */
    fun onItemClicked(position: Int) {
        if (isGroup(position)) {
            if (isInTabletMode()) {
                setSelectedGroup(position)
            } else {
                toggleExpandedGroup(position)
            }
        }
    }

    /**
     * Conference rows either start or confirm a collaboration, or open the web link. Other rows
     * call at once only when single-touch calling is on and no alternative (callback, video,
     * prefix, transfer) exists. Otherwise they open the phone number action picker.
     */
    fun onItemCallButtonClicked(position: Int) {
        getGroupItemAt(position)?.let {

            // conference
            if (isConference(it)) {
                // Hosted rows need confirmation only while another conference is active; otherwise
                // a new collaboration starts directly.
                if (it.hostedCollab) {
                    if (mControllers.collaboration.hasConferenceCall()) {
                        firePresenterEvent(Events.SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION, position, 0)
                    } else {
                        mControllers.collaboration.startCollaboration(null)
                    }
                } else if (mControllers.collaboration.hasConferenceCall()) { // collab
                    firePresenterEvent(Events.SHOW_CONFERENCE_CALL_CONFIRMATION, position, 0)
                } else {
                    firePresenterEvent(Events.SHOW_WEB_VIEW, it.number)
                }
                // call
            } else {
                if (mControllers.settings.getBool(ESetting.SingleTouchtoCall) && !mControllers.phone.isCallbackEnabled()
                        && !isMenuVideoCallEnabled(position) && !isMenuPrefixCallEnabled(position)
                        && !isMenuTransferCallEnabled(position)) {
                    callNumber(it, CallAction.AudioCall)
                } else {
                    val primaryAccount = mControllers.accounts.getPrimaryAccount()

                    // The action picker is tied to the primary account, so it must be registered
                    // before the picker opens.
                    if (null == primaryAccount || primaryAccount.getState() !== ERegistrationState.Registered) {
                        firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoActiveAccount))
                    } else {
                        // Blocks the calling thread while the contact lookup runs on the io
                        // scheduler. The contact's number matching the entity is preferred;
                        // without one, a PhoneNumber is built from the row itself.
                        val contact = getAssociatedContact(it).subscribeOn(Schedulers.io()).blockingGet()
                        val selectedNumber = contact?.getAllPhoneNumbers()?.find { phoneNumber -> it.entity.compareNumber(phoneNumber.getNumber()) }
                                ?: PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, getPhoneTypeForContacts(it), getNumberForContacts(it))
                        val bundle = Bundle(4)
                        bundle.putInt("KEY_SELECTED_ACCOUNT", primaryAccount.getId())
                        bundle.putSerializable("KEY_CONTACT_TYPE", contact?.getType())
                        bundle.putString("KEY_CONTACT_NAME", contact?.getDisplayName() ?: "")
                        bundle.putParcelable("KEY_PHONE_NUMBER", selectedNumber)
                        firePresenterEvent(Events.SHOW_PHONE_NUMBER_ACTION_PICKER, bundle)
                    }
                }
            }
        }
    }

    /**
     * One button serves two actions: view when a local contact exists, add otherwise, and nothing
     * if neither is enabled.
     */
    fun onItemContactButtonClicked(position: Int) {
        if (isMenuViewContactEnabled(position) || isMenuAddContactEnabled(position)) {
            getGroupItemAt(position)?.let {
                if (isLocalContactExists(it)) {
                    onMenuViewContact(position)
                } else {
                    onMenuAddContact(position)
                }
            }
        }
    }

    /**
     * Only consecutive entities merge. previousEntity changes only when a new group starts, so
     * each entity is compared with its group's first entity by number and account user. Example:
     * entities A, A, B, A on one account give three groups: A with two items, then B, then A.
     */
    override fun buildGroupedList(newEntityList: List<CallLogEntity>): List<CallLogItemModel> {
        val groupList = mutableListOf<CallLogItemModel>()
        var previousEntity: CallLogEntity? = null
        var groupItem: CallLogGroupItem? = null

        for (entity in newEntityList) {
            if (groupItem == null || null == previousEntity || !previousEntity.compareNumber(entity)
                    || previousEntity.accountUser != entity.accountUser) {
                groupItem = buildGroup(entity)
                groupList.add(groupItem!!)
                previousEntity = entity
            } else {
                groupItem!!.items.add(buildContent(entity))
                if (groupItem!!.callTypes.size < MAX_CALL_TYPE_ICONS) groupItem!!.callTypes.add(entity.callType)
            }
        }

        // getGroupItemAt still reads the list shown before this rebuild, so the expanded group is
        // found there and matched by entity id in the new list. Its children are inserted right
        // after it, keeping the group open after a data refresh.
        val alreadyExpandedItem = getGroupItemAt(getExpandedPosition())
        if (null != alreadyExpandedItem && groupList.isNotEmpty()) {
            val entityIdToReexpand = getEntityId(alreadyExpandedItem)
            val reexpandedItemPosition = groupList.indexOfFirst { it.isGroup && getEntityId(it as CallLogGroupItem) == entityIdToReexpand }
            if (reexpandedItemPosition != -1) {
                val groupItemToExpand = groupList[reexpandedItemPosition] as CallLogGroupItem
                groupItemToExpand.isExpanded = true
                groupList.addAll(reexpandedItemPosition + 1, groupItemToExpand.items)
            }
        }

        // Selection is restored the same way but only flags the group; no children are inserted.
        val alreadySelectedItem = getGroupItemAt(getSelectedPosition())
        if (null != alreadySelectedItem && groupList.isNotEmpty()) {
            val entityIdToReselect = getEntityId(alreadySelectedItem)
            (groupList.firstOrNull { it.isGroup && getEntityId(it as CallLogGroupItem) == entityIdToReselect } as? CallLogGroupItem)?.isSelected = true
        }

        return groupList
    }

    /**
     * Both the reminder name and date must be present; either one alone is ignored.
     */
    private fun handleCallReminder(data: Bundle?) {
        if (data != null && data.containsKey("KEY_CALL_REMINDER_NAME") && data.containsKey("KEY_CALL_REMINDER_DATE")) {
            val name = data.getString("KEY_CALL_REMINDER_NAME")
            val date = data.getString("KEY_CALL_REMINDER_DATE")
            val reminderMessage = getString(R.string.tCallReminderDisplayText, name, date)
            firePresenterEvent(Events.SHOW_CALL_REMINDER, reminderMessage)
        }
    }

    /**
     * Collapse happens before expand, under a lock on mGroupedList. If the tapped group sits below
     * the collapsed one, its position shifts up by the removed child count. Example: the group at
     * 2 with 3 children is expanded and the group at 7 is tapped, so it is expanded at 4.
     */
    private fun toggleExpandedGroup(groupPosition: Int) {
        var position = groupPosition
        val alreadyExpandedPosition = getExpandedPosition()
        val collapseItem = getItemAt(alreadyExpandedPosition)

        synchronized(mGroupedList) {
            if (collapseItem is CallLogGroupItem) {
                collapseItem.isExpanded = false
                firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, alreadyExpandedPosition, 0)
                mGroupedList.removeAll(collapseItem.items)
                firePresenterEvent(Events.DATA_SET_COLLAPSED, Pair(alreadyExpandedPosition + 1, collapseItem.items.size))
                if (position > alreadyExpandedPosition) position -= collapseItem.items.size
            }

            val expandItem = getItemAt(position)
            // Tapping the group that was already expanded only collapses it; it is not reopened.
            if (alreadyExpandedPosition != position && expandItem is CallLogGroupItem && !expandItem.isExpanded) {
                expandItem.isExpanded = true
                firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, position, 0)
                mGroupedList.addAll(position + 1, expandItem.items)
                firePresenterEvent(Events.DATA_SET_EXPANDED, Pair(position + 1, expandItem.items.size))
            }
        }
    }

    /**
     * The old row is deselected and the new one selected, each with its own update event. Details
     * are shown even when the position is unchanged.
     */
    private fun setSelectedGroup(position: Int) {
        val oldSelectedPosition = getSelectedPosition()
        if (oldSelectedPosition != position) {
            getGroupItemAt(oldSelectedPosition)?.let {
                it.isSelected = false
                firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, oldSelectedPosition, 0)
            }
            getGroupItemAt(position)?.let {
                it.isSelected = true
                firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, position, 0)
            }
        }
        goToDetails(position)
    }

    /**
     * The details screen receives the group's entity id, not its list position.
     */
    private fun goToDetails(position: Int) {
        getGroupItemAt(position)?.let {
            val groupItemId = getEntityId(it)
            val data = Bundle(1)
            data.putLong("KEY_CALL_LOG_DETAILS_GROUP_ID", groupItemId)
            firePresenterEvent(Events.SHOW_CALL_LOG_DETAILS, data)
        }
    }

    private fun callNumber(group: CallLogGroupItem?, callAction: CallAction) = group?.let { callNumber(getNumberForContacts(it), it.displayName, it.accountId, callAction) }

    /**
     * Numbers failing both the user-name and phone-number checks are rejected with a toast before
     * any account lookup. A missing account is passed as an empty nickname.
     */
    private fun callNumber(number: String, displayName: String?, accountId: Int, callAction: CallAction) {
        if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
            firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tDialNumberIncorrect1))
        } else {
            val account = mControllers.accounts.getAccount(accountId)
            val accountName = account?.getNickname() ?: ""
            val makeCallSuccess = when (callAction) {
                CallAction.AudioCall -> mControllers.phone.call(number, accountName, displayName, CallData.ECallType.Generic)
                CallAction.PrefixCall -> mControllers.phone.prefixCall(number, accountName, displayName)
                CallAction.VideoCall -> mControllers.phone.callVideo(number, accountName, displayName)
            }
            // A failed call with no last error shows nothing.
            if (!makeCallSuccess) mControllers.phone.getLastError()?.let {
                firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, it.getDescription())
            }
        }
    }

    /**
     * The count is both logged and reported to analytics; a failed query is only logged.
     */
    private fun logCallLogsCount() {
        mCompositeDisposable += mCallLogApi.getCount().subscribeBy(
                onError = { Log.e(TAG, "Get CallLogs count error", it) },
                onSuccess = {
                    Log.i(TAG, "CallLogs count: $it")
                    BIAnalytics.get().reportCallLogsCount(it)
                })
    }
}
