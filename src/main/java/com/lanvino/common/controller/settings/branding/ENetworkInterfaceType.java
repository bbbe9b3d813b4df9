package com.lanvino.common.controller.settings.branding;

/**
 * Network interface an account prefers for its signalling.
 */
public enum ENetworkInterfaceType {
    Any,
    Vpn
}
