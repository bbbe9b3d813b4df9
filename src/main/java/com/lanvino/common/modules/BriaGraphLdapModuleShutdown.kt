package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.ldap.LdapModule

/**
 * Shutdown hook for the LDAP module, paired with its factory through registerForShutdown.
 */
internal object BriaGraphLdapModuleShutdown : (LdapModule) -> Unit {
    override fun invoke(it: LdapModule) {
        it.destroy()
    }
}
