package com.lanvino.common.modules

import com.lanvino.common.airtimesharing.AccountBalanceModule
import com.lanvino.common.controller.settings.ESetting

/**
 * Null unless the account balance (airtime sharing) or the account points feature is on.
 */
internal object AccountBalanceModuleProvider : () -> AccountBalanceModule? {
    override fun invoke(): AccountBalanceModule? {
        val settings = BriaGraph.settings
        return if (settings.getBool(ESetting.FeatureAccountBalance) || settings.getBool(ESetting.FeatureAccountPoints))
            AccountBalanceModule(BriaGraph.application, settings) else null
    }
}
