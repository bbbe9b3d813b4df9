package com.lanvino.common.controller.settings.branding;

/**
 * NAT traversal method of an account; see AccountTemplate.setNatTraversalStrategy.
 */
public enum ENatTravStrategy {
    None,
    Stun,
    Turn,
    Ice
}
