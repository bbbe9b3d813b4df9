package com.lanvino.common.mdm;

/**
 * Makes the plain sockets of the app, so an MDM build can route them through its own container.
 * The sockets come from {@link javax.net.SocketFactory}.
 */
public abstract class SocketFactory extends javax.net.SocketFactory {
}
