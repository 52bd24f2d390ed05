package com.g1.dcg.message;

/**
 * Anything that takes a Message and answers with a Message.
 */
public interface MessageProcessor {

	/**
	 * Processes the message and returns the resulting message.
	 * @param msg the input message
	 * @return the output message
	 * @throws MessageProcessingException if the message cannot be processed
	 */
	public Message process(Message msg) throws MessageProcessingException;
}
