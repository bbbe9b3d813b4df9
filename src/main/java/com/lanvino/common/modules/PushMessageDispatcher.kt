package com.lanvino.common.modules

import android.os.Bundle

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Hands each received push message (its data as a Bundle) to the accounts and IM that listen.
 */
object PushMessageDispatcher {

    private val subject = PublishSubject.create<Bundle>().toSerialized()

    val observable: Observable<Bundle> = subject.hide()

    fun dispatch(message: Bundle) {
        subject.onNext(message)
    }
}
