package com.g1.dcg.client;

import com.g1.dcg.gateway.transport.GatewayConnection;
import com.g1.dcg.gateway.transport.sockets.SocketProtocol;
import com.g1.dcg.message.MessageProcessingException;

import java.util.HashMap;

/**
 * This class supports connecting to the server. A client uses this class to
 * establish a connection to the deployed gateway located on a server.
 * Communication is accomplished by passing Message objects between client and
 * server. To issue a message to the server the client obtains a Service object,
 * which can process a Message and returns a Message containing the result data
 * from the server's services.
 */
public class Server implements Connection
{
    /**
     * GatewayConnection used for processing the messages on the client to
     * send/receive messages from the gateway server
     */
    private GatewayConnection gatewayConnection = null;
    
    /**
     * hashmap of all the properties used to set up the connection and also to
     * configure the different connection pool
     */
    private HashMap connectProperty = new HashMap();
    
    /**
     * connection type to the name of the GatewayConnection implementation class
     */
    private static HashMap connectionMap = new HashMap();
    /**
     * Keys are matched exactly, so "http" is not supported. HTTP and HTTPS share one
     * implementation class, and so do RMI and SOCKET.
     */
    static
    {

        connectionMap.put("HTTP",
                "com.g1.dcg.gateway.transport.http.HttpGatewayConnection");
        connectionMap.put("HTTPS",
                "com.g1.dcg.gateway.transport.http.HttpGatewayConnection");
        connectionMap.put("RMI",
                "com.g1.dcg.gateway.transport.sockets.SocketGatewayConnection");
        connectionMap.put("SOCKET",
                "com.g1.dcg.gateway.transport.sockets.SocketGatewayConnection");
    }
    
    /**
     * create a connection to a Gateway server based on the properties used to
     * initialize the Server object
     * 
     * @exception MessageProcessingException
     *                impossible to connect to the server
     * @exception ConfigurationException
     *                            may be thrown to indicate incorrect
     *                            configuration of the gateway.
     */
    public void connect() throws MessageProcessingException
    {
        // verify parameters
        String connectionType = (String)connectProperty.get(Connection.CONNECTION_TYPE);
        // A missing or whitespace-only type falls back to HTTP.
        if (connectionType == null || connectionType.trim().length() == 0)
            connectionType = "HTTP"; // default connection type;
        
        connectionType = connectionType.trim();
        // The trimmed type is written back, so the implementation receives the same type that was
        // looked up below.
        connectProperty.put(Connection.CONNECTION_TYPE, connectionType);
        
        String className = (String)connectionMap.get(connectionType);
        if (className == null)
        {
            throw new ConfigurationException("Connection type of '"
                    + connectionType + "' is not supported.");
        }
        
        // default port for RMI connections
        if (connectionType.equals("RMI") && connectProperty.get(Connection.PORT) == null)
        {
            // This applies only to RMI with no port set. An explicit port, even for RMI, is kept.
            connectProperty.put(Connection.PORT, String.valueOf(SocketProtocol.DEFAULT_PORT));
        }
        
        // initialize connection impl
        try
        {
            // A new implementation instance is created reflectively on every connect call.
            GatewayConnection connection = (GatewayConnection)Class
                    .forName(className).newInstance();
            
            // The whole property map, including pool and proxy keys, goes to the implementation.
            connection.connect(connectProperty);
            // A connection left from an earlier connect is released only once the new one works.
            disconnect();
            gatewayConnection = connection;
        }
        catch (IllegalAccessException e)
        {
            // These reflection failures and IllegalArgumentException become
            // ConfigurationException. Any other exception from gatewayConnection.connect
            // propagates unchanged.
            throw new ConfigurationException("Connection Configuration Error: "
                    + e, e);
        }
        catch (ClassNotFoundException e)
        {
            throw new ConfigurationException("Connection Configuration Error: "
                    + e, e);
        }
        catch (InstantiationException e)
        {
            throw new ConfigurationException("Connection Configuration Error: "
                    + e, e);
        }
        catch (IllegalArgumentException e)
        {
            throw new ConfigurationException("Connection Configuration Error: "
                    + e, e);
        }
    }
    
    /**
     * disconnect the client from the Gateway
     */
    public void disconnect()
    {
        // This can be called before connect or more than once. After it runs, getService throws
        // until connect succeeds again.
        if (gatewayConnection != null)
        {
            gatewayConnection.disconnect();
            gatewayConnection = null;
        }
    }
    
    /**
     * Properties used while establishing a connection to the gateway server. See
     * constants of the Connection class
     * 
     * @param name
     * @param value
     */
    public void setConnectionProperty(String name, String value)
    {
        // Any key is accepted and a later value replaces an earlier one. Values take effect only
        // at the next connect.
        connectProperty.put(name, value);
    }
    
    /**
     * return a service the client can use to communicate with Server side
     * services
     * 
     * @param serviceName
     *            name of the service required
     * @return a Service
     * @exception ServerException
     *                if the Server object was not connected to a gateway
     */
    public Service getService(String serviceName) throws ServerException
    {
        // The field is null before connect and after disconnect.
        if (gatewayConnection == null)
            throw new ServerException(
                    "No Connection to server.  Be sure you have connected to server before calling getService");
        
        // Each call builds a new RemoteService. That service keeps the current connection even if
        // disconnect is called later.
        return new RemoteService(gatewayConnection, serviceName);
    }
}
