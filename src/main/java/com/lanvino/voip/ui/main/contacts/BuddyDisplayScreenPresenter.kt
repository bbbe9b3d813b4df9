/*
 * Backs a details screen for one XMPP buddy: it looks the buddy up by a key from a Bundle, fills
 * the mutable screenData inside a task handed to offloadLightWork, and tells the view through
 * presenter events which data to read or what to open. While subscribed it observes the buddy
 * controller, so list changes reload the data or leave the screen and presence changes patch only
 * the presence fields. prepareBuddyData has to run first, because most actions check mXmppBuddy
 * and return early while it is null. A phone click chooses an account by the number's domain and
 * then either calls at once or asks for an action dialog; mAccount and mLastClickedPhoneNumber
 * carry that choice on to callNumber, finishAccountSelectAction and the dialog's Bundle.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.annotation.MainThread
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.VCardEmail
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BitmapUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.voip.R

import java.util.ArrayList

/**
 * Acts as both presenter and buddy observer, keeping its state in the private fields below and in
 * screenData, which the view reads after each event.
 */
class BuddyDisplayScreenPresenter : AbstractPresenter(), IBuddyCtrlObserver {
    /**
     * Some events carry a payload: START_ACTIVITY an Intent, SHOW_MESSAGE_SHORT and
     * SHOW_MESSAGE_LONG a string, and SHOW_PHONE_ITEM_ACTIONS_DIALOG,
     * SHOW_ACCOUNT_SELECTION_DIALOG and GO_TO_IM_CONVERSATION a Bundle.
     */
    enum class Events : IPresenterEventTypeEnum {
        DATA_UPDATED,
        PRESENCE_UPDATED,
        START_ACTIVITY,
        SHOW_MESSAGE_SHORT,
        SHOW_MESSAGE_LONG,
        SHOW_PHONE_ITEM_ACTIONS_DIALOG,
        SHOW_ACCOUNT_SELECTION_DIALOG,
        GO_TO_IM_CONVERSATION,
        GO_UP
    }

    /**
     * phoneItemClicked picks VideoCall when video is enabled for mAccount and AudioCall otherwise;
     * callers of callNumber may pass any of the three.
     */
    enum class CallType {
        AudioCall,
        PrefixCall,
        VideoCall
    }

    /**
     * Plain holder that updateData writes and onBuddyPresenceChanged partly updates; each visible
     * flag is derived from whether the matching text is empty, so the view can hide empty rows.
     */
    class ScreenData {
        // Contact info
        var contactImageBitmap: Bitmap? = null
        var contactNameInfoText: String? = null
        var usernameText: String? = null
        var displayNameText: String? = null
        var displayNameEditable = false

        // Company info
        var companyText: String? = null
        var companyVisible = false

        // Presence info
        var presenceIconResId = 0
        var presenceNoteText: String? = null

        // Phone info
        var phonesVisible = false

        /**
         * type holds the label built in getPhoneItems (the type name, plus a parenthesised
         * preferred marker), not the raw vCard type.
         */
        class PhoneItem {
            var type: String? = null
            var number: PhoneNumber? = null
        }

        /**
         * Stays null until the first updateData pass; after that it is always a list, which is
         * empty when the vCard has no phones.
         */
        var phoneItems: ArrayList<PhoneItem>? = null

        // Contact actions
        var sendEmailFieldVisible = false
        var sendEmailButtonText: String? = null
        var vccsFieldVisible = false
        var vccsButtonText: String? = null
        var urlFieldVisible = false
        var urlButtonText: String? = null
        var softphoneFieldVisible = false
        var softphoneButtonText: String? = null
    }

    /**
     * Resolved from BriaGraph on every access rather than stored.
     */
    private val singleTouchToCallHelper: SingleTouchToCallHelper
        private get() = BriaGraph.singleTouchToCallHelper

    // Own class instance properties
    private val xmppBuddyNameFormatter: XmppBuddyNameFormatter
        private get() = BriaGraph.xmppBuddyNameFormatter

    /**
     * True only when a buddy is loaded and teams.isBuddyFromTeam reports it as a team buddy.
     */
    private val isHardwired: Boolean
        private get() = if (mXmppBuddy != null) {
            BriaGraph.teams.isBuddyFromTeam(mXmppBuddy)
        }
        else false

    val buddyObjectExists: Boolean
        get() = mXmppBuddy != null

    /**
     * Also true when no buddy is loaded, since accountIsRegistered returns false in that case.
     */
    val isReadOnly: Boolean
        get() = isHardwired || !accountIsRegistered
    val screenData = ScreenData()
    /**
     * Stored from the Bundle even when the lookup fails, so onBuddyListUpdated can fetch the buddy
     * again by the same key.
     */
    private var mBuddyKey: String? = null
    private var mXmppBuddy: XmppBuddy? = null
    private var mDefaultAvatar: Bitmap? = null
    /**
     * Null until a phone item is clicked; phoneNumberActionData and finishAccountSelectAction read
     * it.
     */
    private var mLastClickedPhoneNumber: PhoneNumber? = null
    /**
     * Set only by phoneItemClicked (first account matching the domain) or by
     * finishAccountSelectAction; callNumber refuses to dial while it is null.
     */
    private var mAccount: Account? = null
    /**
     * Returns false at each missing link (no buddy, no account identifier, unknown account);
     * otherwise it compares the account state to Registered by identity.
     */
    private val accountIsRegistered: Boolean
        private get() {
            val accKey: String = mXmppBuddy?.key?.accountIdentifier
                ?: return false
            val account: Account = mControllers.accounts.getAccount(accKey) ?: return false
            return account.state === ERegistrationState.Registered
        }

    /**
     * Keeps the bitmap after the first successful load; if the drawable is missing, it returns
     * null and the next access tries again.
     */
    private val defaultAvatar: Bitmap?
        private get() {
            if (null == mDefaultAvatar) {
                val defaultAvatarDrawable: Drawable? = AndroidUtils.getDrawable(getContext(), R.drawable.default_avatar)
                if (null != defaultAvatarDrawable) {
                    mDefaultAvatar = (defaultAvatarDrawable as BitmapDrawable).bitmap
                }
            }
            return mDefaultAvatar
        }
    val screenTitle: String
        get() = getString(R.string.tBuddyDetails)

    /**
     * Built fresh on each access: it uses the chosen account, else the primary one, and stores -1
     * when neither exists. mXmppBuddy must be non-null, since it is dereferenced with !!.
     */
    private val phoneNumberActionData: Bundle
        private get() {
            val data = Bundle()
            val account: Account?
            account = if (mAccount != null) mAccount else mControllers.accounts.primaryAccount
            data.putInt("KEY_SELECTED_ACCOUNT", if (account != null) account.id else -1)

            data.putSerializable("KEY_CONTACT_TYPE", null)
            data.putString("KEY_CONTACT_NAME", mXmppBuddy!!.getDisplayName())
            data.putParcelable("KEY_PHONE_NUMBER", mLastClickedPhoneNumber)
            return data
        }
    /**
     * The capacity of 1 matches the single entry it holds.
     */
    private val accountSelectData: Bundle
        private get() {
            val data = Bundle(1)
            data.putInt("ACCOUNT_FILTER", 0)
            return data
        }

    /**
     * Reads the collab field of the vCard directly, so a buddy must be loaded.
     */
    internal val vccsLink: String?
        get() {
            val vCard = mXmppBuddy!!.getVCard()
            return vCard.collab
        }

    /**
     * Checks only that the key is present; the value may still resolve to no buddy in
     * prepareBuddyData.
     */
    fun validBundle(bundle: Bundle): Boolean {
        return bundle.containsKey(KEY_BUDDY_ID)
    }

    /**
     * Removes the buddy only when its account is registered, and otherwise shows a message. GO_UP
     * fires in every case, even when no buddy was loaded.
     */
    fun handleDeleteBuddy() {
        if (mXmppBuddy != null) {
            val account: Account? = mControllers.accounts.getAccount(mXmppBuddy!!.key.accountIdentifier)
            if (account != null && account.state === ERegistrationState.Registered) {
                mControllers.buddy.removeBuddy(mXmppBuddy)
                // fall through to GO_UP
            } else {
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
            }
        }
        firePresenterEvent(Events.GO_UP)
    }

    @MainThread
    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Pairs with onUnsubscribe, so buddy callbacks arrive only between the two.
     */
    protected override fun onSubscribe() {
        super.onSubscribe()
        mObservables.buddy.attachWeakObserver(this)
    }

    protected override fun onUnsubscribe() {
        mObservables.buddy.detachObserver(this)
        super.onUnsubscribe()
    }

    /**
     * A null Bundle changes nothing. A missing buddy or one that is not XMPP keeps the previous
     * mXmppBuddy, but the new key is still stored.
     */
    fun prepareBuddyData(bundle: Bundle?) {
        if (bundle == null) {
            Log.e(TAG, "bundle is null")
            return
        }
        // The default "" is used when the Bundle lacks the key.
        mBuddyKey = bundle.getString(BuddyDisplayScreenPresenter.Companion.KEY_BUDDY_ID, "")
        val buddy: Buddy? = mControllers.buddy.getBuddyByNewKey(mBuddyKey)
        if (buddy !is XmppBuddy) {
            Log.e(TAG, "specified mXmppBuddy == $buddy")
            return
        }
        mXmppBuddy = buddy
        updateData()
    }

    @MainThread
    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * A null buddy is reported through CrashInDebug and yields an empty string rather than a
     * formatted name.
     */
    private fun getStringForDisplayAsField(buddy: XmppBuddy?): String {
        if (null == buddy) {
            CrashInDebug.with(TAG, "xmppBuddy is null")
            return ""
        }
        return xmppBuddyNameFormatter.formatName(buddy)
    }

    /**
     * Reads mXmppBuddy once into a local, so the whole pass works on one buddy even if the field
     * is reassigned. DATA_UPDATED fires only after every field is written, so the view never reads
     * a half-filled screenData.
     */
    private fun updateData() {
        offloadLightWork(object : Runnable {
            override fun run() {
                val buddy: XmppBuddy? = mXmppBuddy
                if (buddy == null) {
                    Log.e(TAG, "mXmppBuddy is null!")
                    return
                }

                // Contact info
                screenData.contactImageBitmap = getContactImageBitmap(buddy)
                screenData.contactNameInfoText = getContactNameInfo(buddy)
                screenData.usernameText = getUsername(buddy)
                screenData.displayNameText = getStringForDisplayAsField(buddy)
                // Follows registration state alone; team membership (isHardwired) does not affect
                // it here.
                screenData.displayNameEditable = accountIsRegistered
                val vCard: VCard? = buddy.getVCard()

                // Company info
                screenData.companyText = if (vCard != null) vCard.organization else ""
                // A null organization and an empty one both hide the company row.
                screenData.companyVisible = !TextUtils.isEmpty(screenData.companyText)

                // Contact actions
                val firstEmail: VCardEmail? = vCard?.emails?.firstOrNull()
                // Only the first vCard email is shown; sendEmailButtonClicked uses the same one.
                screenData.sendEmailButtonText = if (firstEmail != null) firstEmail.emailAddress else ""
                screenData.sendEmailFieldVisible = !TextUtils.isEmpty(screenData.sendEmailButtonText)
                // When collab or url is null, the text becomes "" and the row is hidden.
                screenData.vccsButtonText = if (vCard != null && vCard.collab != null) vCard.collab else ""
                screenData.urlButtonText = if (vCard != null && vCard.url != null) vCard.url else ""
                screenData.softphoneButtonText = if (vCard != null) vCard.softphone else ""
                screenData.softphoneFieldVisible = !TextUtils.isEmpty(screenData.softphoneButtonText)
                // Both settings must be true. For example, CollaborationEnabled true with
                // FeatureCollaboration false hides the VCCS row even when a collab link exists.
                val bCollabAllowed = mControllers.settings.getBool(ESetting.CollaborationEnabled) && mControllers.settings.getBool(ESetting.FeatureCollaboration)
                screenData.vccsFieldVisible = bCollabAllowed && !TextUtils.isEmpty(screenData.vccsButtonText)
                screenData.urlFieldVisible = !TextUtils.isEmpty(screenData.urlButtonText)

                // Presence info
                val presence: BuddyPresence? = buddy.getPresence()
                // A buddy without presence shows the Unknown status icon and text.
                if (presence != null) {
                    screenData.presenceIconResId = presence.getStatus().iconResourceId
                    screenData.presenceNoteText = presence.getPresenceNote(getContext())
                } else {
                    screenData.presenceIconResId = EPresenceStatus.Unknown.iconResourceId
                    screenData.presenceNoteText = EPresenceStatus.Unknown.getString(getContext())
                }

                // Phone items
                val phoneList: List<VCardPhoneNumber>? = if (vCard != null) vCard.phoneList else null
                // A null list and an empty list both give false; getPhoneItems still returns an
                // empty list in these cases.
                screenData.phonesVisible = phoneList != null && !phoneList.isEmpty()
                screenData.phoneItems = getPhoneItems(phoneList)
                firePresenterEvent(Events.DATA_UPDATED)
            }
        })
    }

    /**
     * Reads each VCardPhoneNumber by position as (number, types, preferred) and uses the first
     * type in the set, or Cell when the set is empty. Every item gets the softphone sub type,
     * whatever its vCard type.
     */
    private fun getPhoneItems(phoneList: List<VCardPhoneNumber>?): ArrayList<ScreenData.PhoneItem> {
        val result = ArrayList<ScreenData.PhoneItem>()
        if (phoneList != null) {
            for (phone in phoneList) {
                val number = phone.component1()
                val types: Set<VCardPhoneNumber.Type> = phone.component2()
                val preferred: Boolean = phone.component3()
                val type: VCardPhoneNumber.Type = types.firstOrNull() ?: VCardPhoneNumber.Type.Cell
                val name: StringBuilder = StringBuilder(type.getName(getContext()))
                if (preferred) {
                    val preferredStr: String = getContext().getString(R.string.tPreferred)
                    // Strips colons, trims spaces and control characters, and lowercases, so
                    // "Preferred:" becomes "preferred" and the label reads as the type name
                    // followed by " (preferred)". If nothing is left, no suffix is added.
                    val preferredLabel = preferredStr.replace(":", "").trim { it <= ' ' }.toLowerCase()
                    if (!TextUtils.isEmpty(preferredLabel)) {
                        name.append(" (").append(preferredLabel).append(")")
                    }
                }
                val phoneItem = ScreenData.PhoneItem()
                phoneItem.type = name.toString()
                // The same softphone sub type is used wherever a PhoneNumber is made for this screen,
                // including in callSoftphone.
                phoneItem.number = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SUB_TYPE_SOFTPHONE, number)
                result.add(phoneItem)
            }
        }
        return result
    }

    /**
     * Both the buddy's avatar and the default one are cropped to a circle; when neither exists,
     * null is passed to cropToCircle.
     */
    private fun getContactImageBitmap(buddy: XmppBuddy): Bitmap? {
        val bitmap: Bitmap? = if (buddy.getAvatarIcon() != null) buddy.getAvatarIcon() else defaultAvatar
        return BitmapUtils.cropToCircle(bitmap)
    }

    /**
     * Prefers the name formatted from the vCard and falls back to the formatter's buddy name when
     * that name is empty or the vCard is null.
     */
    private fun getContactNameInfo(buddy: XmppBuddy): String {
        var result = ""
        if (buddy.getVCard() != null) {
            result = xmppBuddyNameFormatter.formatNameFromVCard(buddy.getVCard())
        }
        if (TextUtils.isEmpty(result)) {
            result = getStringForDisplayAsField(buddy)
        }
        return result
    }

    /**
     * Returns the IM address, with the domain removed for team buddies so that only the local part
     * shows.
     */
    private fun getUsername(buddy: XmppBuddy): String {
        var result: String = ""
        if (TextUtils.isEmpty(result)) {
            result = buddy.getImAddress()
        }
        if (BriaGraph.teams.isBuddyFromTeam(buddy)) {
            result = ImpsUtils.removeDomainFromAddress(result)
        }
        return result
    }

    /**
     * The payload comes from phoneNumberActionData, so mLastClickedPhoneNumber (and mAccount, if
     * it should differ from the primary account) must be set first.
     */
    private fun showPhoneItemActionsDialog(phoneNum: PhoneNumber?, acc: Account) {
        firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, phoneNumberActionData)
    }

    /**
     * Requires mAccount and a loaded buddy. The number is sanitized, and an empty result shows a
     * short invalid-number message without dialing. Only AudioCall reports an analytics click. A
     * false result from the phone controller shows its lastError description.
     */
    fun callNumber(number: String, callType: CallType) {
        if (mAccount == null) {
            Log.e(TAG, "mAccount is null!")
            return
        }
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }
        var success = false
        val sanitizedNumber: String? = Validator.getSanitizedPhoneNumber(number)
        if (TextUtils.isEmpty(sanitizedNumber)) {
            Log.e(TAG, "Invalid number dialed")
            firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tInvalidNumberDialed))
            return
        }
        val accountNickname = mAccount!!.nickname
        val buddyDisplayName: String = mXmppBuddy!!.getDisplayName()
        success = when (callType) {
            BuddyDisplayScreenPresenter.CallType.AudioCall -> {
                BIAnalytics.get().reportUIClick("dial-from-Buddy-details")
                mControllers.phone.call(
                    sanitizedNumber,
                    accountNickname,
                    buddyDisplayName,
                    CallData.ECallType.Generic
                )
            }
            BuddyDisplayScreenPresenter.CallType.PrefixCall -> mControllers.phone.prefixCall(
                sanitizedNumber,
                accountNickname,
                buddyDisplayName
            )
            BuddyDisplayScreenPresenter.CallType.VideoCall -> mControllers.phone.callVideo(
                sanitizedNumber,
                accountNickname,
                buddyDisplayName
            )
            else -> true
        }
        if (!success) {
            firePresenterEvent(
                Events.SHOW_MESSAGE_LONG,
                mControllers.phone.lastError.description
            )
        }
    }

    /**
     * Validates the number the same way as callNumber, then hands it to the calls API's
     * transferTo; the result is not checked.
     */
    private fun blindTransfer(number: String) {
        val sanitizedNumber: String? = Validator.getSanitizedPhoneNumber(number)
        if (TextUtils.isEmpty(sanitizedNumber)) {
            Log.e(TAG, "Invalid number dialed")
            firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tInvalidNumberDialed))
            return
        }
        mControllers.phone.getCallsApi().transferTo(sanitizedNumber)
    }

    /**
     * Opens a conversation only when the buddy's account is registered and of Xmpp type. The
     * Bundle holds a single buddy key under BUDDY_IDS and the conversation type.
     */
    fun sendImButtonClicked() {
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }
        val account: Account? = mControllers.accounts.getAccount(mXmppBuddy!!.key.accountIdentifier)
        if (account != null && account.state === ERegistrationState.Registered && account.type === EAccountType.Xmpp) {
            // create conversation
            val buddyIds = ArrayList<String>()
            buddyIds.add(BuddyKeyUtils.getNewBuddyKey(mXmppBuddy))
            val bundle = Bundle()
            bundle.putStringArrayList("BUDDY_IDS", buddyIds)
            bundle.putInt(
                "CONVERSATION_TYPE",
                1
            )
            Log.d(
                TAG,
                "Conversation type: " + bundle.getInt("CONVERSATION_TYPE")
            )
            firePresenterEvent(Events.GO_TO_IM_CONVERSATION, bundle)
        } else {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
        }
    }

    /**
     * Each missing piece (buddy, vCard, email, empty address) logs and returns without any event,
     * so the user sees nothing.
     */
    fun sendEmailButtonClicked() {
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }
        val xmppBuddy: XmppBuddy = mXmppBuddy!!
        val vCard: VCard? = xmppBuddy.getVCard()
        if (vCard == null) {
            Log.w(TAG, "Can't send email - vCard is null!")
            return
        }
        val vCardEmail: VCardEmail? = vCard.emails.firstOrNull()
        if (vCardEmail == null) {
            Log.w(TAG, "Can't send email - no email addresses!")
            return
        }
        val email: String? = vCardEmail.emailAddress
        if (TextUtils.isEmpty(email)) {
            Log.w(TAG, "Can't send email - emailAddress is empty!")
            return
        }

        // An ACTION_SENDTO with a bare mailto: URI and the recipient in EXTRA_EMAIL; the view
        // starts it on START_ACTIVITY.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))

        firePresenterEvent(Events.START_ACTIVITY, intent)
    }

    /**
     * The number is remembered even when no account matches, so a later account selection still
     * has it.
     */
    fun phoneItemClicked(phoneNumber: PhoneNumber) {
        mLastClickedPhoneNumber = phoneNumber
        // Accounts are matched on the domain part of the number as SipAddressUtils.getDomain
        // extracts it.
        val phoneNumberAccounts: List<Account> =
            mControllers.accounts.getAccounts(AccountsFilter.DOMAIN(SipAddressUtils.getDomain(phoneNumber.getNumber())))
        // if no matching accounts - display appropriate message, otherwise use the first one
        if (phoneNumberAccounts.isEmpty()) {
            firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveAccount))
        } else {
            // When several accounts share the domain, the first in the returned list is used;
            // chooseAccountOptionClicked lets the user change it.
            mAccount = phoneNumberAccounts.first()
            // With single-touch calling on, it dials at once, with video if the chosen account
            // allows it; otherwise it asks the view for the action dialog.
            if (singleTouchToCallHelper.shouldCallOnSingleTouch()) {
                val callType: CallType
                callType =
                    if (mControllers.video.isVideoEnabled(mAccount)) BuddyDisplayScreenPresenter.CallType.VideoCall else BuddyDisplayScreenPresenter.CallType.AudioCall
                callNumber(mLastClickedPhoneNumber!!.getNumber(), callType)
            } else {
                showPhoneItemActionsDialog(mLastClickedPhoneNumber, mAccount!!)
            }
        }
    }

    /**
     * The selection dialog appears only with two or more active SIP accounts; with zero or one,
     * the click does nothing.
     */
    fun chooseAccountOptionClicked() {
        val accounts: List<Account> = mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
        if (accounts.size > 1) {
            firePresenterEvent(Events.SHOW_ACCOUNT_SELECTION_DIALOG, accountSelectData)
        }
    }

    /**
     * An unknown id is ignored and the earlier mAccount is kept; a found account reopens the phone
     * action dialog with it.
     */
    fun finishAccountSelectAction(accountId: Int) {
        val account: Account? = mControllers.accounts.getAccount(accountId)
        if (account != null) {
            mAccount = account
            showPhoneItemActionsDialog(mLastClickedPhoneNumber, mAccount!!)
        }
    }

    /**
     * Skips empty names, and skips names equal to the current formatted name, so an unchanged
     * field sends no edit.
     */
    fun saveChanges(displayName: String) {
        if (null == mXmppBuddy) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }
        if (TextUtils.isEmpty(displayName)) {
            Log.d(TAG, "displayName is empty")
            return
        }
        if (getStringForDisplayAsField(mXmppBuddy!!) != displayName) {
            mControllers.buddy.editBuddyName(mXmppBuddy, displayName)
        }
    }

    /**
     * Reacts only to the displayed buddy, matched by key. The icon is always replaced, but the
     * note only when the new one is non-empty, so an earlier note survives an update with no note.
     * It fires PRESENCE_UPDATED instead of rerunning updateData.
     */
    override fun onBuddyPresenceChanged(buddy: Buddy) {
        if (mXmppBuddy != null && buddy is XmppBuddy) {
            val changedXmppBuddy = buddy
            if (mXmppBuddy!!.getKey() == changedXmppBuddy.getKey()) {
                screenData.presenceIconResId = buddy.getPresence().getStatus().iconResourceId
                val newNote: String? = buddy.getPresence().getPresenceNote(getContext())
                if (!TextUtils.isEmpty(newNote)) {
                    screenData.presenceNoteText = newNote
                }
                firePresenterEvent(Events.PRESENCE_UPDATED)
            }
        }
    }

    /**
     * Fetches the buddy again by the stored key. An XMPP buddy reloads the screen; a buddy of
     * another type leaves everything as it is.
     */
    override fun onBuddyListUpdated() {
        if (null != mBuddyKey) {
            val buddy: Buddy? = mControllers.buddy.getBuddyByNewKey(mBuddyKey)
            if (buddy is XmppBuddy) {
                mXmppBuddy = buddy
                updateData()
            } else if (buddy == null) { // session buddy has been removed - go up
                // The message and GO_UP fire before mXmppBuddy is cleared, and later actions then
                // return early on the null check.
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tBuddyDeleted))
                firePresenterEvent(Events.GO_UP) // go up!
                mXmppBuddy = null
            }
        }
    }

    /**
     * Takes the number from screenData, so updateData must have run (the !! throws while it is
     * null); it then follows the same account and call path as a listed phone item.
     */
    fun callSoftphone() {
        phoneItemClicked(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SUB_TYPE_SOFTPHONE, screenData.softphoneButtonText!!))
    }

    /**
     * KEY_BUDDY_ID is the Bundle key that callers set and that validBundle and prepareBuddyData
     * read.
     */
    companion object {
        private var TAG = "BuddyDisplayScreenPresenter"

        // Input arguments
        val KEY_BUDDY_ID = "KEY_BUDDY_ID"
    }
}
