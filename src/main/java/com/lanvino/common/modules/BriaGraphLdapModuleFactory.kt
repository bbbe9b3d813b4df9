/*
 * Builds the LDAP module from the application and network module only when FeatureLdap is true,
 * registering it for shutdown; otherwise returns null and registers nothing.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.settings.ESetting

internal object BriaGraphLdapModuleFactory : () -> LdapModule? {
    override fun invoke(): LdapModule? {
        return if (BriaGraph.settings.getBool(ESetting.FeatureLdap)) BriaGraph.registerForShutdown(
            LdapModule(
                BriaGraph.application,
                BriaGraph.networkModule
            ),
            BriaGraphLdapModuleShutdown
        ) else null
    }
}
