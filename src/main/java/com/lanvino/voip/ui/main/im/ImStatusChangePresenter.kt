package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * Changing my IM status and status note. Its screen is not part of the app yet; the list and
 * coordinator presenters ask [EditabilityDecider] whether it may open.
 */
class ImStatusChangePresenter : AbstractPresenter() {

    enum class EditingIsPossible {
        Yes,
        No_FeatureMissing,
        No_AcccountMissing
    }

    /**
     * Whether the status change screen may open: the status or the note must be changeable, and
     * an IM account must be active.
     */
    class EditabilityDecider(private val dependencies: ImStatusChangePresenterDependencies) {
        fun canChangeAnything(): EditingIsPossible {
            val canChangeStatus = dependencies.presenceStatusChangeEnabledProvider.isPresenceStatusChangeEnabled()
            val canChangeNote = !dependencies.settings.getBool(ESetting.FeatureDisableMyStatusNote)
            return when {
                !canChangeStatus && !canChangeNote -> EditingIsPossible.No_FeatureMissing
                dependencies.accountsController.getAccounts(AccountsFilter.ACTIVE_IM).isEmpty() -> EditingIsPossible.No_AcccountMissing
                else -> EditingIsPossible.Yes
            }
        }
    }
}
