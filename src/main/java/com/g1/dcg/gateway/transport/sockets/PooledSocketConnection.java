/*
 * Lends out a DefaultSocketConnection from the shared keyed pool behind the SocketConnection
 * interface: connect borrows one under the remote address, the stream and authentication calls
 * delegate to it, and disconnect returns or discards it. Calls must run connect, then stream use,
 * then disconnect.
 */
package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConnectionException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.NoSuchElementException;

/**
 * SocketConnection implementation that obtains a DefaultSocketConnection
 * from an underlying SocketConnectionPool.
 */
public class PooledSocketConnection implements SocketConnection {

    private SocketConnectionPool pool;
    /**
     * Null before connect and after disconnect; connect and the stream getters test this to
     * enforce that call order.
     */
    private DefaultSocketConnection socketConnection;
    private InetSocketAddress socketAddress;

    public PooledSocketConnection(InetSocketAddress socketAddress,
                                  SocketConnectionPool pool) {
        this.socketAddress = socketAddress;
        this.pool = pool;
    }

    public void connect(SocketOptions socketOptions)
            throws ConnectionException {

        if (socketConnection != null) {
            throw new ConnectionException(
                    "Must disconnect connection before calling connect");
        }

        try {
            // A new object arrives from the factory connected, with authenticated false; a reused
            // one was only returned while authenticated, so isAuthenticated reports true at once.
            this.socketConnection =
                    (DefaultSocketConnection)pool.borrowObject(socketAddress);

            // If this throws, the field stays set, so disconnect is still needed before another
            // connect is accepted.
            this.socketConnection.initialize(socketOptions);

        } catch (NoSuchElementException nee) {            
            // The pool raises this when it cannot supply an object; this clause must come before
            // the Exception clause, which would otherwise catch it.
            throw new ConnectionException(
                    "No connections available from the connection pool", nee);
            
        } catch (Exception e) {
            throw new ConnectionException("Error connecting to socket", e);
        }
    }

    /**
     * Returns the underlying connection to the pool, or closes it if it never authenticated
     */
    public void disconnect() {

        if (socketConnection != null) {
            try {
              // Unauthenticated connections are destroyed; the factory's destroyObject then sends
              // the close signal and closes the socket.
              if (socketConnection.isAuthenticated()) {
                  pool.returnObject(socketAddress, socketConnection);
              } else {
                  pool.invalidateObject(socketAddress, socketConnection);
              }
            }
            catch (Exception e) {
                // Ignore
            }
        }

        // Cleared even when the pool call fails, so connect can be called again.
        this.socketConnection = null;
    }

    /**
     * Returns the output stream of the underlying connection
     */
    public DataOutputStream getOutputStream()
            throws IOException {

        if (this.socketConnection == null) {
            throw new IOException(
                    "Must call connect() before accessing connection streams");
        }

        return socketConnection.getOutputStream();
    }

    /**
     * Returns the input stream of the underlying connection
     */
    public DataInputStream getInputStream()
            throws IOException {

        if (this.socketConnection == null) {
            throw new IOException(
                    "Must call connect() before accessing connection streams");
        }

        return socketConnection.getInputStream();
    }


    /**
     * Returns true if the connection is authenticated, false otherwise
     */
    public boolean isAuthenticated() {

        // Valid only while a connection is held, between connect and disconnect.
        return this.socketConnection.isAuthenticated();
    }


    /**
     * Sets the socket connection authentication status
     */
    public void setAuthenticated(boolean authenticated) {

        this.socketConnection.setAuthenticated(authenticated);
    }
}
