/*
 * Keeps the latest phone state in a BehaviorSubject seeded with eIdle, so subscribers to
 * getObservable get the current state at once, then each published change.
 */
package com.lanvino.common.controller.phone

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object PhoneStateRxObservable {
  private val publishSubject: BehaviorSubject<IPhoneCtrlEvents.EPhoneState> =
      BehaviorSubject.createDefault(IPhoneCtrlEvents.EPhoneState.eIdle)

  fun getObservable(): Observable<IPhoneCtrlEvents.EPhoneState> {
    return publishSubject
  }

  fun publishValue(phoneState: IPhoneCtrlEvents.EPhoneState) {
    publishSubject.onNext(phoneState)
  }
}
