package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * Changing my IM status and status note (ImStatusChangeScreen); the list and coordinator
 * presenters ask [EditabilityDecider] whether it may open.
 */
class ImStatusChangePresenter : AbstractPresenter() {

    private val dependencies = ImStatusChangePresenterDependencies()

    /** The statuses to choose from; DoNotDisturb only while a registered account can take it. */
    val statuses: List<EPresenceStatus>
        get() = dependencies.presenceDataProvider.let { list -> (0 until list.itemsCount).map { list.getItemAt(it) } }
            .filter { it != EPresenceStatus.DoNotDisturb || dependencies.presenceController.canChangeToDnDStatus() }

    val presence: OwnPresence? get() = dependencies.presenceController.presence

    val canChangeStatus: Boolean get() = dependencies.presenceStatusChangeEnabledProvider.isPresenceStatusChangeEnabled()

    val canChangeNote: Boolean
        get() = !dependencies.settings.getBool(ESetting.FeatureDisableMyStatusNote) && dependencies.presenceController.canChangeCustomNote()

    fun changeStatus(status: EPresenceStatus) = save(status, presence?.realPresenceNote)

    fun changeNote(note: String) = presence?.let { save(it.status, note) }

    /** Published to the IM accounts and kept in the settings; only with IM & presence licensed. */
    private fun save(status: EPresenceStatus, note: String?) {
        if (dependencies.licenseController.checkFeature(EFeature.IMPS)) {
            dependencies.presenceController.updateAndSavePresence(OwnPresence(status, note))
        }
    }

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
            val canChangeNote = !dependencies.settings.getBool(ESetting.FeatureDisableMyStatusNote) && dependencies.presenceController.canChangeCustomNote()
            return when {
                !canChangeStatus && !canChangeNote -> EditingIsPossible.No_FeatureMissing
                dependencies.accountsController.getAccounts(AccountsFilter.ACTIVE_IM).isEmpty() -> EditingIsPossible.No_AcccountMissing
                else -> EditingIsPossible.Yes
            }
        }
    }
}
