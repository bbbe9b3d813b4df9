package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.accounts.IAccountsCtrlActions

/**
 * Waits for the Controller (blockingFirst) and returns its accountsCtrl.events.
 */
internal object AccountsControllerProvider : () -> IAccountsCtrlActions {
    override fun invoke(): IAccountsCtrlActions =
            ControllerObservable.getObservable().blockingFirst().accountsCtrl.events
}
