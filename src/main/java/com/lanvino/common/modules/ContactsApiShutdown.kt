/*
 * Shutdown callback for ContactsApiImpl, used by ContactsApiProvider, which calls destroy on the
 * instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.ContactsApiImpl

internal object ContactsApiShutdown : (ContactsApiImpl) -> Unit {
    override fun invoke(contactsApi: ContactsApiImpl) {
        contactsApi.destroy()
    }
}
