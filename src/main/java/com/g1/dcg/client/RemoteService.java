/*
 * Wraps a MessageProcessor as a named Service: Server.getService builds one around its current
 * GatewayConnection, and each process call tags the message with the service name and hands it on.
 */
package com.g1.dcg.client;

import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;
import com.g1.dcg.message.MessageProcessor;

// remote service
class RemoteService implements Service
{
  private MessageProcessor target;
  private String serviceName;
  
  public RemoteService(){}
  
  public RemoteService(MessageProcessor target, String serviceName)
  {
    this.target = target;
    this.serviceName = serviceName;
  }
  
  public Message process(Message message) throws MessageProcessingException
  {
    if ( message == null )
    {
      throw new MessageProcessingException("Input Message is null.");
    }
    
    // Changes the caller's message in place before delegating.
    message.putContext(Message.CONTEXT_SERVICE_NAME, serviceName);
    
    return target.process(message);
  }

  public String getName()
  {
      return serviceName;
  }
}
