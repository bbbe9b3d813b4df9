/*
 * Gathers the graph services that a status-change presenter depends on behind one object. Every
 * property is a getter that reads BriaGraph on each access, so callers see whatever the graph
 * holds at that moment, not a value captured at construction.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.license.ILicenseCtrlActions
import com.lanvino.common.controller.presence.IPresenceCtrlEvents
import com.lanvino.common.controller.presence.PresenceStatusChangeEnabledProvider
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.IObservable

/**
 * Holds no fields, so separate instances expose the same services.
 */
class ImStatusChangePresenterDependencies {

    val presenceStatuses: PresenceStatuses get() = BriaGraph.presenceStatuses

    val presenceDataProvider: ISimpleDataProvider<EPresenceStatus> get() = BriaGraph.presenceDataProvider

    val settings: Settings get() = BriaGraph.settings

    val accountsController: IAccountsCtrlActions get() = BriaGraph.accountsController

    val accountsObservable: IObservable<IAccountsCtrlObserver> get() = BriaGraph.accountsObservable

    val licenseController: ILicenseCtrlActions get() = BriaGraph.licenseController

    val presenceController: IPresenceCtrlEvents get() = BriaGraph.presenceController

    val presenceStatusChangeEnabledProvider: PresenceStatusChangeEnabledProvider get() = BriaGraph.presenceStatusChangeEnabledProvider
}
