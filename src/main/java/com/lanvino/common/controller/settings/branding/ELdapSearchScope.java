package com.lanvino.common.controller.settings.branding;

/**
 * LDAP search scope, in the protocol's order (base object, one level, whole subtree).
 */
public enum ELdapSearchScope {
    Base,
    OneLevel,
    Subtree
}
