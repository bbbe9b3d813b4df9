package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Emits the settings each time they are created (the first Settings.get and any after destroy),
 * and the latest to each new subscriber.
 */
public final class SettingsObservable {

    private static final BehaviorSubject<ISettingsReader<ESetting>> sSubject = BehaviorSubject.create();

    private SettingsObservable() {
    }

    public static Observable<ISettingsReader<ESetting>> getObservable() {
        return sSubject;
    }

    static void notifyNewValue(ISettingsReader<ESetting> settings) {
        sSubject.onNext(settings);
    }
}
