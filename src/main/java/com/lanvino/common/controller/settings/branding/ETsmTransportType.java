package com.lanvino.common.controller.settings.branding;

/**
 * Transport of the signalling tunnel; None turns the tunnel off. Provisioned values start at the
 * second constant.
 */
public enum ETsmTransportType {
    None,
    Udp,
    Tcp,
    Tls
}
