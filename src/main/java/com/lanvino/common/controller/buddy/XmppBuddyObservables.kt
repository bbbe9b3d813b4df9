package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells whoever listens of each XMPP buddy that the roster adds, as it is added.
 */
object XmppBuddyObservables {
    private val newBuddySubject = PublishSubject.create<XmppBuddy>().toSerialized()

    val newBuddyObservable: Observable<XmppBuddy>
        get() = newBuddySubject

    fun notifyNewBuddy(buddy: XmppBuddy) = newBuddySubject.onNext(buddy)
}
