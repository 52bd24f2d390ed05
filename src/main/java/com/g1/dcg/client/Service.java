package com.g1.dcg.client;

import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;
import com.g1.dcg.message.MessageProcessor;

/**
 * Interface of a service processes the Message passed as argument and returns
 * a Message as the result
 */
public interface Service extends MessageProcessor
{
    /**
     * accepts an input message, processes the message, and returns the
     * resulting message. This method may throw a MessageProcessingException
     * if the message can not be processed.
     * 
     * @param msg
     *            the input message
     * @return the output message
     * @exception MessageProcessingException
     *                thrown if processing cannot proceed due to problems with
     *                services, or incomplete input messages
     */
    public Message process(Message msg) throws MessageProcessingException;

    /**
     * returns the name of the service
     * 
     * @return name of service
     */
    public String getName();
}
