/*
 * Holds one contact email address with its kind and optional label, and maps Android
 * contacts-provider email type codes to the Type enum.
 */
package com.lanvino.common.controller.contacts.local.data

import android.provider.ContactsContract

data class ContactEmailAddressData @JvmOverloads constructor(
    var email: String?,
    var type: Type = Type.HOME, // default value if no emailType is present
    var label: String? = null,
) {
    enum class Type(val rawType: Int) {
        HOME(ContactsContract.CommonDataKinds.Email.TYPE_HOME),
        WORK(ContactsContract.CommonDataKinds.Email.TYPE_WORK),
        OTHER(ContactsContract.CommonDataKinds.Email.TYPE_OTHER),
        MOBILE(ContactsContract.CommonDataKinds.Email.TYPE_MOBILE),
        CUSTOM(ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);

        companion object {

            private val map = values().associateBy(Type::rawType)

            @JvmStatic
            fun fromRawType(type: Int): Type {
                // Any code other than the five listed constants gives CUSTOM instead of failing.
                return map[type] ?: CUSTOM
            }
        }
    }
}
