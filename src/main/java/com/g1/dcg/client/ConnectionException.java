package com.g1.dcg.client;

import com.g1.dcg.message.MessageProcessingException;

/**
 * Thrown when the gateway cannot be reached or the link to it fails.
 */
public class ConnectionException extends MessageProcessingException
{
  /**
   * @param msg the error text
   */
  public ConnectionException(String msg)
  {
    super(msg);
  }

  /**
   * @param msg the error text
   * @param cause the underlying failure
   */
  public ConnectionException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
