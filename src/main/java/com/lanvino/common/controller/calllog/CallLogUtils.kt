package com.lanvino.common.controller.calllog

import android.telephony.PhoneNumberUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator

object CallLogUtils {
    private const val METASWITCH_BRAND = "Metaswitch"

    @JvmStatic
    fun isMetaswitchBrand(): Boolean = Utils.Brands.isBrand(BriaGraph.application, METASWITCH_BRAND)

    /**
     * Whether two addresses ("user@domain" or a bare user) reach the same party: the domains agree,
     * ignoring case and port, unless one side has none; phone numbers match the way the phone
     * compares numbers (separators and a leading "+" or trunk prefix aside), other users when
     * equal ignoring case.
     */
    @JvmStatic
    fun compareNumbers(first: String, second: String): Boolean {
        val firstDomain = SipAddressUtils.removePort(SipAddressUtils.getDomain(first))
        val secondDomain = SipAddressUtils.removePort(SipAddressUtils.getDomain(second))
        if (firstDomain.isNotEmpty() && secondDomain.isNotEmpty() && !firstDomain.equals(secondDomain, ignoreCase = true)) {
            return false
        }
        val firstUser = SipAddressUtils.removeDomain(first)
        val secondUser = SipAddressUtils.removeDomain(second)
        return if (Validator.isValidPhoneNumber(firstUser) && Validator.isValidPhoneNumber(secondUser)) {
            PhoneNumberUtils.compare(firstUser, secondUser)
        } else {
            firstUser.equals(secondUser, ignoreCase = true)
        }
    }
}
