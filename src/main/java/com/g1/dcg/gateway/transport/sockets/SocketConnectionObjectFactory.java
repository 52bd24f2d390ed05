package com.g1.dcg.gateway.transport.sockets;

import java.net.InetSocketAddress;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

/**
 * Factory used by the SocketConnectionPool for creating SocketConnections 
 */
public class SocketConnectionObjectFactory extends BaseKeyedPoolableObjectFactory {

    public Object makeObject(Object key)
            throws Exception {

        // The key is the InetSocketAddress that PooledSocketConnection passes to borrowObject.
        InetSocketAddress socketAddress = (InetSocketAddress)key;             
        DefaultSocketConnection socketConnection =
                new DefaultSocketConnection(socketAddress);
        
        // Only connects. The borrower applies socket options after each borrow.
        socketConnection.connect();

        return socketConnection;
    }

    /**
     * Disconnects and closes the socket connection
     */
    public void destroyObject(Object key, Object object) throws Exception {

        DefaultSocketConnection socketConnection =
                (DefaultSocketConnection)object;

        try {
            // Sends the close signal. Any failure is ignored, so destroying an object never fails
            // the pool.
            socketConnection.disconnect();
        }
        catch (Exception ignore) {}
    }

    /**
     * Validates the object, returns true if the underlying socket is still
     * active, false otherwise
     */
    public boolean validateObject(Object key, Object object) {

        DefaultSocketConnection socketConnection =
                (DefaultSocketConnection)object;

        // Socket.isConnected() stays true once connected, even after either side closes.
        return socketConnection.isConnected();
    }
}
