/*
 * Decides whether the user may change their presence status. The global disable flag sets the
 * default, but when the Genband feature is on, the primary account's own disable setting replaces
 * it, if a primary account exists.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

class PresenceStatusChangeEnabledProvider(
    private val settings: ISettingsReader<ESetting>,
    private val accounts: IAccounts
) {
    fun isPresenceStatusChangeEnabled(): Boolean {
        var isEnabled = !settings.getBool(ESetting.FeatureDisableStatusChange)
        if (settings.getBool(ESetting.FeatureGenband)) {
            accounts.getPrimaryAccount()?.let {
                isEnabled = !it.getBool(EAccountSetting.GenbandAccDisableChangeMyStatus)
            }
        }
        return isEnabled
    }
}
