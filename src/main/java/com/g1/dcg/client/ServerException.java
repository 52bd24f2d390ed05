package com.g1.dcg.client;

/**
 * Class used for indicating exception when a Server object is not connected
 * to a gateway server 
 */
public class ServerException extends Exception 
{
  /**
   * Thrown by Server.getService when there is no current gateway connection.
   */
  public ServerException(){}
  public ServerException(String msg)
  {
    super(msg);
  }
}
