package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * BehaviorObservable for ISettings.
 * Does not send onComplete.
 * Does not send onError.
 * Does NOT call getter on any observable subscription, but only on creation and on each detected change.
 * Emits value on each detected change of setting it is registered for, or the current value on subscription.
 */
abstract class SettingRxObservable<T: Any>(
        settings: Settings,
        setting: ESetting,
        private val getter: () -> T
) {

    /**
     * Getter runs once here, so the subject always holds a value and new subscribers get it at
     * once.
     */
    private val subject = BehaviorSubject.createDefault(getter())

    /**
     * Kept as a field because it is attached weakly; this reference keeps it alive as long as this
     * object.
     */
    private val settingsObserver = object : ISettingsObserver {
        // The changed set is ignored and the value is re-read and emitted even if equal to the
        // previous one.
        override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) = getter().let {
            subject.onNext(it)
        }
    }

    init {
        settings.attachWeakObserver(settingsObserver, setOf(setting))
    }

    /**
     * The dispose action refers to this object, so it stays alive as long as a subscription does.
     */
    val observable: Observable<T>
        get() = subject.doOnDispose { settingsObserver.hashCode() }
}
