package com.lanvino.common.controller.phone

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells, for each finished call, whether it proved the call quality good: it was answered and
 * lasted long enough to be a real conversation, and ended without an error.
 */
object GoodCallQualityProvenObservable {
  enum class CallQuality {
    Proven,
    NotProven
  }

  private val publishSubject: PublishSubject<CallQuality> = PublishSubject.create()

  fun getObservable(): Observable<CallQuality> {
    return publishSubject
  }

  fun publishValue(callQuality: CallQuality) {
    publishSubject.onNext(callQuality)
  }
}
