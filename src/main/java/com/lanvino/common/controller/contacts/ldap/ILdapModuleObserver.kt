package com.lanvino.common.controller.contacts.ldap

/**
 * Told when a directory search has finished and [LdapModule.ldapList] holds its result.
 */
interface ILdapModuleObserver {
    fun onDirectoryListUpdated()
}
