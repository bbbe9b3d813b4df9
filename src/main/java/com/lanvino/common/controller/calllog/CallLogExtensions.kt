/*
 * Derives display names, numbers and domains for a call log entry from settings held in BriaGraph,
 * and looks up the matching contact. getDomain feeds getNumberWithDomain, which is the key for the
 * contact lookup and for number comparison. getFormattedNumber and getNumberForContacts decide how
 * much of the address to show.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers

/**
 * Blocks the caller until the lookup on the io scheduler ends and returns the default when no
 * contact matches; the default is computed even when a contact is found.
 */
@JvmOverloads
fun CallLogEntity.getContactDisplayName(defaultDisplayName: String = getDefaultDisplayName()): String {
    return getAssociatedContact().subscribeOn(Schedulers.io())
        .map { contact -> contact.displayName }.blockingGet(defaultDisplayName) ?: ""
}

fun CallLogEntity.getDefaultDisplayName(): String {
    return if (remoteDisplayName.isNotEmpty()) remoteDisplayName else getFormattedNumber()
}

fun CallLogEntity.getAssociatedContact(): Maybe<Contact> {
    return BriaGraph.contactsApi.getContact().byNumber(getNumberWithDomain()).withPhones().withSoftPhones().asMaybe()
}

fun CallLogEntity.getNumberForContacts(): String {
    val number = SipAddressUtils.removeDomain(number)
    // The bare number is kept when the setting asks for it or the number is numeric; otherwise the
    // domain-qualified form is used.
    return if (BriaGraph.settings.getBool(ESetting.RemoveFullyQualifiedNameFromContacts) || Validator.isNumeric(number)) {
        number
    } else getNumberWithDomain()
}

fun CallLogEntity.getFormattedNumber(): String {
    return if (BriaGraph.settings.getBool(ESetting.ShowUriDomain)) {
        getNumberForContacts()
    } else {
        BriaGraph.phoneNumberUtils.getFormattedNumber(SipAddressUtils.removeDomain(number), false)
    }.let { formattedNumber ->
        if (CallLogUtils.isMetaswitchBrand()) {
            Validator.getMetaswitchFormattedNumber(formattedNumber)
        } else formattedNumber
    }
}

fun CallLogEntity.getNumberWithDomain(): String = SipAddressUtils.getAddress(number, getDomain(), false)

fun CallLogEntity.getDomain(): String {
    // The remote domain wins, and the account domain is the fallback when it is empty; either way
    // the port is then stripped.
    val remoteDomain = if (remoteDomain.isNotEmpty()) remoteDomain else accountDomain
    return SipAddressUtils.removePort(remoteDomain)
}

fun CallLogEntity.compareNumber(other: CallLogEntity): Boolean {
    val otherNumber = other.getNumberWithDomain()
    return compareNumber(otherNumber)
}

fun CallLogEntity.compareNumber(otherNumber: String): Boolean {
    val myNumber = getNumberWithDomain()
    return CallLogUtils.compareNumbers(myNumber, otherNumber)
}
