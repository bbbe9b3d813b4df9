package com.lanvino.common.controller.accounts.core.registration.channels.sip;

import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError;

/**
 * Reasons the SIP channel fails on its own, before or instead of the SIP server's answer.
 */
public enum ESipRegistrationError implements IRegistrationChannelError {
    /** No password could be made (IMEI authentication without a telephony id or security code). */
    ServiceUnavailable,
    /** VPN is the preferred interface but has no IPv4 address. */
    NoVpnV4Address,
    /** VPN is the preferred interface but has no IPv6 address. */
    NoVpnV6Address,
    /** No network when registering. */
    NoDataChannel,
    /** Only cellular data, which the settings do not allow for calls. */
    CellDataNotEnabled,
    CellDataNotEnabledGenband,
    /** The network went away while registered. */
    NoDataNetworkAvailable
}
