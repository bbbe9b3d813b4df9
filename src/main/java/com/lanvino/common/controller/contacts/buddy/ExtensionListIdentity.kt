/*
 * Identity mapper for extension lists. It returns the very list instance it receives, with no
 * copying or filtering.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.local.data.ContactExtensionData
import io.reactivex.functions.Function

private object ExtensionListIdentity : Function<ArrayList<ContactExtensionData>, ArrayList<ContactExtensionData>> {
    override fun apply(it: ArrayList<ContactExtensionData>): ArrayList<ContactExtensionData> {
        return it
    }
}
