package com.lanvino.voip.ui.main.calllog

import android.provider.ContactsContract
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.calllog.getAssociatedContact
import com.lanvino.common.controller.calllog.getNumberForContacts
import com.lanvino.common.controller.calllog.getNumberWithDomain
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Validator
import io.reactivex.Maybe

// What the call log's actions need to know of a group, read from the group's first call.

/** The caller hid their identity (or gave no number): nothing to call back or save. */
fun isAnonymous(group: CallLogGroupItem) = group.number.isBlank() || Validator.isAnonymousAddress(getNumberWithDomain(group))

fun isConference(group: CallLogGroupItem) = group.callType == CallType.CONFERENCE

fun isVoiceMail(group: CallLogGroupItem) = group.callType == CallType.VOICE_MAIL

/** The name the other party gave, null when it gave none. */
fun getRemoteName(group: CallLogGroupItem): String? = group.entity.remoteDisplayName.takeIf { it.isNotEmpty() }

fun getNumberWithDomain(group: CallLogGroupItem) = group.entity.getNumberWithDomain()

fun getNumberForContacts(group: CallLogGroupItem) = group.entity.getNumberForContacts()

fun getAssociatedContact(group: CallLogGroupItem): Maybe<Contact> = group.entity.getAssociatedContact()

/** A local contact (or an XMPP buddy) had this number when the group was built. */
fun isLocalContactExists(group: CallLogGroupItem) = group.contactId.isNotEmpty()

/**
 * The phone type a number of this group is saved under: softphone for an address that is no phone
 * number when softphone numbers have their own type, mobile otherwise.
 */
fun getPhoneTypeForContacts(group: CallLogGroupItem): Int {
    return if (BriaGraph.settings.getBool(ESetting.HaveSoftphoneType) && !Validator.isNumeric(getNumberForContacts(group))) {
        PhoneNumber.SUB_TYPE_SOFTPHONE
    } else ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
}
