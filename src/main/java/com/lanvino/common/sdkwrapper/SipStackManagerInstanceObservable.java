package com.lanvino.common.sdkwrapper;

import android.support.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Hands out the SIP stack manager once the stack is up: a subscriber gets the current one (if any)
 * and each later one.
 */
public final class SipStackManagerInstanceObservable {

    private static final BehaviorSubject<SipStackManager> sSubject = BehaviorSubject.create();

    private SipStackManagerInstanceObservable() {
    }

    @NonNull
    public static Observable<SipStackManager> getObservable() {
        return sSubject;
    }

    public static void notifyNewValue(@NonNull SipStackManager stackManager) {
        sSubject.onNext(stackManager);
    }
}
