package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConnectionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * SocketConnection implementation backed directly by a single socket.
 */
public class DefaultSocketConnection implements SocketConnection {

    private InetSocketAddress socketAddress;
    private Socket socket;

    private DataInputStream istream;
    private DataOutputStream ostream;

    private boolean authenticated = false;

    public DefaultSocketConnection(InetSocketAddress socketAddress) {

        this.socketAddress = socketAddress;

        // Created unconnected. A java.net.Socket can be connected only once, so each instance
        // backs a single connection.
        socket = new Socket();
    }

    /**
     * Connects to the configured socket
     *
     * Does not initialize any socket properties, just connects to the remote
     * socket.  Call initialize() to apply socket options.
     */
    void connect() throws ConnectionException {

        try {
            // No connect timeout is passed, so this waits as long as the operating system allows.
            socket.connect(socketAddress);
            // A new connection always starts unauthenticated.
            authenticated = false;
        }
        catch (IOException ioe) {
            throw new ConnectionException("Error connecting to socket", ioe);
        }
    }

    /**
     * Connects to the configured socket and initializes socket options using
     * the passed socketOptions.
     *
     * @param socketOptions  socket options to apply to the socket
     */
    public void connect(SocketOptions socketOptions)
            throws ConnectionException {

        try {
            connect();
            // Socket options are applied only after the connect has succeeded.
            initialize(socketOptions);
        }
        catch (SocketException se) {
            throw new ConnectionException("Error initializing socket", se);
        }
    }

    /**
     * Returns true if the socket is connected, false otherwise
     */
    public boolean isConnected() {

        return socket != null && socket.isConnected();
    }

    /**
     * Returns true if the socket is authenticated, false otherwise
     */
    public boolean isAuthenticated() {

        return this.authenticated;
    }


    /**
     * Sets the socket authentication status
     */
    public void setAuthenticated(boolean authenticated) {

        this.authenticated = authenticated;
    }

    /**
     * Returns the current data output stream
     */
    public DataOutputStream getOutputStream()
            throws IOException {

        // Created on first use and cached. The stream is buffered, so writes reach the socket only
        // on flush.
        if (ostream == null) {
            ostream = new DataOutputStream(
                    new BufferedOutputStream(
                        socket.getOutputStream()));
        }

        return ostream;
    }

    /**
     * Returns the current data input stream
     */
    public DataInputStream getInputStream()
            throws IOException {

        if (istream == null) {

            istream = new DataInputStream(
                    new BufferedInputStream(
                        socket.getInputStream()));
        }

        return istream;
    }

    /**
     * Closes the socket connection and sets out the socket and streams to null
     */
    public void disconnect() {

        if (ostream != null) {

            // Sends -1 as the close signal, then waits for the peer's int reply.
            try {
                // Send the socket close signal
                ostream.writeInt(-1);
                // Without the flush, the buffered signal would not be sent before the read blocks.
                ostream.flush();

                // Wait for response
                getInputStream().readInt();

            }
            catch (EOFException eofe) {

                // Endpoint may have already closed the socket connection
                // when the socket close signal was sent, just ignore

            }
            catch (IOException ioe) {
                // Ignore
            }

            // Each close has its own try, so one failure does not skip the remaining closes.
            try {
                ostream.close();
            }
            catch (IOException ioe) {
                // Ignore
            }
        }

        if (istream != null) {
            try {
                istream.close();
            }
            catch (IOException ioe) {
                // Ignore
            }
        }

        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException ioe) {
                // Ignore
            }
        }

        // Everything is cleared, so this instance cannot connect again.
        this.socket = null;
        this.istream = null;
        this.ostream = null;
        this.socketAddress = null;
        this.authenticated = false;
    }

    /**
     * Package-private so PooledSocketConnection can apply options to a connection it has borrowed.
     */
    void initialize(SocketOptions socketOptions)
            throws SocketException {

        socketOptions.initialize(socket);
    }
}
