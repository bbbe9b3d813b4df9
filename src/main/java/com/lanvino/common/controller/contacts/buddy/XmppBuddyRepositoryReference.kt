/*
 * Mutable property reference to BuddyController's mXmppBuddyRepository, bound to one controller
 * instance given as the receiver. get and set cast that receiver back to BuddyController and read
 * or write the field directly. set also casts the incoming value to XmppBuddyRepository, so a
 * value of any other type throws ClassCastException. name, owner and signature describe the
 * property and its JVM getter to Kotlin reflection.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyRepository
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class XmppBuddyRepositoryReference(controller: BuddyController) : MutablePropertyReference0(controller) {
    override fun get(): Any? {
        return (receiver as BuddyController).mXmppBuddyRepository
    }

    override fun set(value: Any?) {
        (receiver as BuddyController).mXmppBuddyRepository = (value as XmppBuddyRepository)
    }

    override val name: String get() {
        return "mXmppBuddyRepository"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BuddyController::class.java)
    }

    override fun getSignature(): String {
        return "getMXmppBuddyRepository()Lcom/lanvino/common/controller/contacts/buddy/repository/XmppBuddyRepository;"
    }

}
