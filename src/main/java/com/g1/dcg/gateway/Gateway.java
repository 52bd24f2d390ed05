package com.g1.dcg.gateway;

import com.g1.dcg.message.Message;

/**
 * Processes messages and produces response messages.
 */
public interface Gateway
{
    /**
     * Process a message by invoking a service or processor on the message and
     * producing a response message.
     * 
     * @param msg
     *            the message to process
     * @return a response message
     */
    public Message process(Message msg);
}
