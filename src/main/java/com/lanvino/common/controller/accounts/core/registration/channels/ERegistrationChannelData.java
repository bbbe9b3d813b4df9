package com.lanvino.common.controller.accounts.core.registration.channels;

/**
 * Keys of the data a channel hands out besides its state (see AbstractRegistrationChannel.getData).
 */
public enum ERegistrationChannelData {
    /** The SDK's account object of the channel. */
    SdkAccount,
    /** The SIP transport the registration actually uses (ESipTransportType), once registered. */
    ActualSipTransportType,
    /** Details of a refused TLS certificate. */
    CertificateDetails,
    /** The cloud objects of an XMPP proxy account (XmppAccountSdkObjects). */
    XmppSdkObjects
}
