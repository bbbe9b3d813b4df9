/*
 * One vCard phone entry with its number, type tags and preferred flag. Each type carries a string
 * resource so it can be shown as a localized label.
 */
package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import android.support.annotation.StringRes
import com.lanvino.common.R

data class VCardPhoneNumber(
    @JvmField val number: String,
    @JvmField val phoneTypes: Set<Type>,
    @JvmField val isPreferred: Boolean) {

    enum class Type (@StringRes val nameRes: Int) {
        Home (R.string.tHome),
        Work (R.string.tWork),
        Voice (R.string.tVoice),
        Fax (R.string.tFax),
        PagerVCard (R.string.tPagerVCard),
        Cell (R.string.tCell),
        Video (R.string.tVideo),
        Bbs (R.string.tBbs),
        Modem (R.string.tModem),
        Isdn (R.string.tIsdn),
        Pcs (R.string.tPcs);

        fun getName(context: Context?): String {
            // Without a Context, the constant's own name, such as PagerVCard, is returned instead
            // of the localized string.
            return if (context == null) name else context.getString(nameRes)
        }
    }

}
