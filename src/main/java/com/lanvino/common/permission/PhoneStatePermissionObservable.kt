package com.lanvino.common.permission

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether READ_PHONE_STATE is granted: the last value, then each change. The SIP stack starts only
 * once it is.
 */
object PhoneStatePermissionObservable {

    private val subject = BehaviorSubject.create<Boolean>().toSerialized()

    val observable: Observable<Boolean> = subject.hide()

    fun setNewValue(granted: Boolean) {
        subject.onNext(granted)
    }
}
