package com.g1.dcg.client;

import com.g1.dcg.message.MessageProcessingException;

/**
 * Thrown when the gateway does not answer within the configured timeout.
 */
public class TimeoutException extends MessageProcessingException
{
  /**
   * @param cause the timeout raised by the transport
   */
  public TimeoutException(Throwable cause)
  {
    super(cause);
  }
}
