package com.lanvino.common.controller.settings.branding;

/**
 * Socket transport of media through the tunnel. Provisioned as the ordinal.
 */
public enum ETscfSocketTransportType {
    Udp,
    Tcp
}
