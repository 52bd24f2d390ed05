package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConnectionException;

import java.net.InetSocketAddress;

/**
 *
 * SocketConnectionFactory creates SocketConnections that connect to the
 * specified address and port, optionally managed by a SocketConnectionPool.
 */
public class SocketConnectionFactory {

    /**
     * Creates a new SocketConnection instance using the provided host and port
     * information.
     *
     * If the socket connections should be managed using a pool then pass
     * a SocketConnectionPool that should be used to manage this socket
     * connection.  This can be shared between multiple connections.
     *
     * @param host - the hostname or IP of the remote socket server
     * @param port - the port to connect to
     * @param pool - if the connections will be pooled then
     * pass a SocketConnectionPool instance, otherwise null
     *
     * @return SocketConnection - a pooled connection if a pool was given,
     * otherwise a direct connection
     */
    public static SocketConnection newSocketConnection(String host,
                                                       int port,
                                                       SocketConnectionPool pool)
            throws ConnectionException {
        
        // The constructor resolves the host right away. A port outside 0 to 65535 throws
        // IllegalArgumentException.
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);

        // Unresolved means the name lookup failed. Reporting it here gives a clear error before
        // any connect is tried.
        if (socketAddress.isUnresolved()) {
            throw new ConnectionException(
                    "Unable to resolve InetAddress for: " + socketAddress);
        }


        // Without a pool, each call gets its own socket. With one, connections to the same address
        // are shared through it.
        if (pool == null) {
            return new DefaultSocketConnection(socketAddress);

        } else {
            return new PooledSocketConnection(socketAddress, pool);
        }
    }
}
