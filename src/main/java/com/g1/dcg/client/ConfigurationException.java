package com.g1.dcg.client;

import com.g1.dcg.message.MessageProcessingException;

/**
 * Thrown when the connection properties are not valid.
 */
public class ConfigurationException extends MessageProcessingException
{
  /**
   * @param msg the error text
   */
  public ConfigurationException(String msg)
  {
    super(msg);
  }

  /**
   * @param msg the error text
   * @param cause the underlying failure
   */
  public ConfigurationException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
