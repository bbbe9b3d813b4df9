/*
 * Passes every socket request straight to the platform default javax.net.SocketFactory, taken once
 * when this object is made. Each createSocket overload forwards its arguments unchanged and
 * returns that factory's socket.
 */
package com.lanvino.common.mdm.nomdm;

import com.lanvino.common.mdm.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sockets of the platform's default factory.
 */
public class DefaultSocketFactory extends SocketFactory {

    private final javax.net.SocketFactory mDefault = javax.net.SocketFactory.getDefault();

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket that the caller connects later.
        return mDefault.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mDefault.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        // Binds the local side to localHost and localPort before connecting.
        return mDefault.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mDefault.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mDefault.createSocket(address, port, localAddress, localPort);
    }
}
