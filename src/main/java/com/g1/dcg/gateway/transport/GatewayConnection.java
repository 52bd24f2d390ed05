package com.g1.dcg.gateway.transport;

import com.g1.dcg.message.MessageProcessingException;
import com.g1.dcg.message.MessageProcessor;

import java.util.Map;

/**
 * A transport to the gateway. Server creates one by class name for each connect.
 */
public interface GatewayConnection extends MessageProcessor
{
    /**
     * Opens the connection with the properties set on the Server (see Connection).
     *
     * @param properties the connection properties
     * @exception MessageProcessingException if the configuration is wrong or the gateway
     *                cannot be reached
     */
    public void connect(Map properties) throws MessageProcessingException;

    /**
     * Closes the connection and releases its resources.
     */
    public void disconnect();
}
