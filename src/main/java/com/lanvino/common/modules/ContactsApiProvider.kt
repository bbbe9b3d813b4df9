/*
 * Constructs ContactsApiImpl from the application and settings, registers it with
 * ContactsApiShutdown and returns the result of registerForShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.ContactsApiImpl

internal object ContactsApiProvider : () -> ContactsApiImpl {
    override fun invoke() = BriaGraph.registerForShutdown(
            ContactsApiImpl(
                    BriaGraph.application,
                    BriaGraph.settings),
            ContactsApiShutdown)
}
