package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether a call screen is showing: the call screens report it as they show and hide, and
 * [ProximityManager] reads it (no screen-off on proximity over a video call that is on screen).
 */
object CallUiActive {

    private val active = BehaviorSubject.createDefault(false)

    /** The current value first, then each change; false until a call screen shows. */
    val observable: Observable<Boolean>
        get() = active.distinctUntilChanged()

    fun setActive(isActive: Boolean) = active.onNext(isActive)
}
