package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConnectionException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Socket-based connection interface used by the gateway socket client
 */
public interface SocketConnection {

    /**
     * Connects to the remote socket server
     */
    public void connect(SocketOptions socketOptions)
            throws ConnectionException;

    /**
     * Disconnects from the remote socket server and releasing any resources
     */
    public void disconnect();

    /**
     * Returns the output stream to use to write to the gateway
     */
    public DataOutputStream getOutputStream()
            throws IOException;

    /**
     * Returns the input stream to use to read from the gateway
     */
    public DataInputStream getInputStream()
            throws IOException;

    /**
     * Returns true if the connection is authenticated, false otherwise
     */
    public boolean isAuthenticated();

    /**
     * Sets the connection authentication status
     */
    public void setAuthenticated(boolean authenticated);

}
