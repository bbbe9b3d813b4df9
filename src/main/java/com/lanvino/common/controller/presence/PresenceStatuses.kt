/*
 * Keeps the list of presence statuses offered to the user, built from feature settings and whether
 * any active IM account exists. The constructor builds the list once and then attaches an observer
 * to account events, so that account-list and registration-state changes rebuild it; shutdown
 * detaches that observer. After each rebuild the new list is compared with the old one, and this
 * class's own observers are notified only when it differs.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate

class PresenceStatuses(
    private val settings: ISettingsReader<ESetting>,
    private val accountsController: IAccountsCtrlActions,
    accountEvents: IObservable<IAccountsCtrlObserver>
) {
    /**
     * Empty until init runs, then replaced as a whole with a new read-only list on each rebuild,
     * so getList returns it without copying.
     */
    private var mPresenceStatuses: List<EPresenceStatus> = emptyList()
    private val mObservable: SyncObservableDelegate<IPresenceStatusesObserver> =
        SyncObservableDelegate()

    private val mAccountsObserver: IAccountsCtrlObserver = object : IAccountsCtrlObserver {
        override fun onAccountsChanged(changeInfo: AccountsChangeInfo?) {
            updatePresenceStatuses()
        }

        override fun onStateChanged(account: Account, state: ERegistrationState) {
            updatePresenceStatuses()
        }

        // Channel state changes are ignored; only account-list and overall registration-state
        // events trigger a rebuild.
        override fun onChannelStateChanged(
            account: Account,
            channel: AbstractRegistrationManager.RegistrationChannelId,
            channelState: IRegistrationChannelState
        ) {
        }
    }

    private val accountEvents: IObservable<IAccountsCtrlObserver>

    init {
        this.accountEvents = accountEvents

        // The list is built before the observer is attached. The change from the empty list does
        // notify mObservable, but no observer of this class can be attached yet.
        updatePresenceStatuses()

        // Holding the observer in a field keeps that object reachable for as long as this instance
        // exists.
        this.accountEvents.attachWeakObserver(mAccountsObserver)
    }

    fun shutdown() {
        accountEvents.detachObserver(mAccountsObserver)
    }

    fun interface IPresenceStatusesObserver {
        fun onPresenceListUpdated()
    }

    fun getList(): List<EPresenceStatus> {
        return mPresenceStatuses
    }

    val observable: IObservable<IPresenceStatusesObserver>
        get() = mObservable

    /**
     * Precedence is Genband, then passive presence, then no active IM accounts, then the default.
     * For example, with both Genband and passive presence on, the seven-entry Genband list is
     * used.
     */
    private fun updatePresenceStatuses() {
        val isGenband = settings.getBool(ESetting.FeatureGenband)
        val isPassivePresence = settings.getBool(ESetting.FeaturePassivePresence)
        val hasNoImAccounts =
            accountsController.getAccounts(AccountsFilter.ACTIVE_IM).isEmpty()

        val previousStatuses = mPresenceStatuses

        if (isGenband) {
            mPresenceStatuses = listOf(
                EPresenceStatus.Connected,
                EPresenceStatus.Away,
                EPresenceStatus.OutToLunch,
                EPresenceStatus.Busy,
                EPresenceStatus.OnVacation,
                EPresenceStatus.DoNotDisturb,
                EPresenceStatus.AppearOffline
            )
        } else if (isPassivePresence) {
            mPresenceStatuses = listOf(
                EPresenceStatus.Available,
                EPresenceStatus.Away,
                EPresenceStatus.Busy,
                EPresenceStatus.DoNotDisturb,
                EPresenceStatus.AppearOffline
            )
        } else if (hasNoImAccounts) {
            // With no active IM account, only Offline and DoNotDisturb are offered.
            mPresenceStatuses =
                listOf(EPresenceStatus.Offline, EPresenceStatus.DoNotDisturb)
        } else {
            mPresenceStatuses = listOf(
                EPresenceStatus.Available,
                EPresenceStatus.Away,
                EPresenceStatus.Busy,
                EPresenceStatus.DoNotDisturb,
                EPresenceStatus.OnThePhone,
                EPresenceStatus.AppearOffline
            )
        }

        // List equality compares elements in order, so an event that leaves every input unchanged
        // rebuilds an equal list and sends no notification.
        if (previousStatuses != mPresenceStatuses) {
            mObservable.notifyObservers(INotificationAction<IPresenceStatusesObserver> { it.onPresenceListUpdated() })
        }
    }
}
