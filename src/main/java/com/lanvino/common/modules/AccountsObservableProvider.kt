/*
 * Each call blocks its thread until the Controller observable emits; blockingFirst throws if that
 * observable ends without emitting.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.util.IObservable

/**
 * Waits for the Controller (blockingFirst) and returns its accountsCtrl.observable.
 */
internal object AccountsObservableProvider : () -> IObservable<IAccountsCtrlObserver> {
    override fun invoke(): IObservable<IAccountsCtrlObserver> =
            ControllerObservable.getObservable().blockingFirst().accountsCtrl.observable
}
