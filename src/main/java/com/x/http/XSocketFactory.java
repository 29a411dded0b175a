/*
 * Makes unconnected sockets with TCP_NODELAY set. Every address form of createSocket goes through
 * connect, which starts from such a socket, binds the local end when one is given and then
 * connects.
 */
package com.x.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Plain TCP sockets for the app's okhttp clients; each one sends small request writes at once (no Nagle delay).
 */
public class XSocketFactory extends SocketFactory {

    @Override
    public Socket createSocket() throws IOException {
        Socket socket = new Socket();
        // Turns off Nagle's algorithm, so a small write is sent at once instead of being held back
        // for more data.
        socket.setTcpNoDelay(true);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return connect(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return connect(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return connect(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
    }

    private Socket connect(InetSocketAddress remote, InetSocketAddress local) throws IOException {
        Socket socket = createSocket();
        if (local != null) {
            // Binding has to come before connect; with no local address the system picks the port
            // and interface.
            socket.bind(local);
        }
        socket.connect(remote);
        return socket;
    }
}
