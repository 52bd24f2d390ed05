package com.g1.dcg.gateway.protocol.serializer;

/**
 * Thrown when a message cannot be translated to or from its wire format.
 */
public class SerializationException extends Exception
{
    /**
     * @param message the error text
     * @param cause the underlying failure
     */
    public SerializationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
