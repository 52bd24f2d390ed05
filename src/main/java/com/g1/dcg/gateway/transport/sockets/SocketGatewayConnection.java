/*
 * Opens a TCP connection to the gateway server, authenticates it once, and then exchanges messages
 * over it through a UTF8Serializer. connect must run before process. It loads settings from the
 * map, applies the read timeout, gets a SocketConnection from the factory, takes its streams and,
 * when the socket is not yet authenticated, sends a header and waits for "OK". A failure inside
 * connect calls disconnect. Clearing socketConnection that way is what lets connect be called
 * again, since a non-null value makes connect refuse.
 */
package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConfigurationException;
import com.g1.dcg.client.Connection;
import com.g1.dcg.client.ConnectionException;
import com.g1.dcg.client.TimeoutException;
import com.g1.dcg.gateway.protocol.serializer.SerializationException;
import com.g1.dcg.gateway.protocol.serializer.Serializer;
import com.g1.dcg.gateway.protocol.serializer.UTF8Serializer;
import com.g1.dcg.gateway.transport.GatewayConnection;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

/**
 * Provides socket connection management for the Data Command Gateway
 */
public class SocketGatewayConnection implements GatewayConnection {

	/**
	 * Stays null unless the pool property is true; it is passed to the factory when the connection
	 * is created.
	 */
	private SocketConnectionPool pool;

	private static final String DEFAULT_SERVER_HOST = "localhost";

	/**
	 * Used when the timeout property is missing or blank; the value is milliseconds because it
	 * becomes the socket read timeout.
	 */
	private static int DEFAULT_TIMEOUT = 10000;
	
	private static final String CONNECTION_POOL = Connection.SOCKET_POOL;
	
	private static boolean DEFAULT_CONNECTION_POOL = false;

	private String serverHost = DEFAULT_SERVER_HOST;

	private int serverPort = SocketProtocol.DEFAULT_PORT;

	private String accountID = null;

	private String password = null;

	private int timeoutMS = DEFAULT_TIMEOUT;

	/**
	 * A non-null value means connected; connect throws while it is set, and disconnect clears it.
	 */
	private SocketConnection socketConnection;

	private DataInputStream istream;

	private DataOutputStream ostream;

	private Serializer serializer;

	public void connect(Map properties)
		throws MessageProcessingException {

		if (socketConnection != null) {
			throw  new MessageProcessingException("Already connected.  Must call disconnet before reconnecting to Server");
		}

		try {
			loadConfig(properties);
			SocketOptions options = new SocketOptions();
			// Blocking reads in checkOK and process throw InterruptedIOException once they wait
			// longer than timeoutMS.
			options.setSoTimeout(timeoutMS);
			serializer = new UTF8Serializer();
			socketConnection = SocketConnectionFactory.newSocketConnection(
				serverHost, serverPort, pool);

			socketConnection.connect(options);
			// Get the streams for the connection
			istream = socketConnection.getInputStream();
			ostream = socketConnection.getOutputStream();
            
            // The header is sent only while the socket's authenticated flag is unset, so an
            // already authenticated connection is not sent it again.
            if(!socketConnection.isAuthenticated()) {
                /*
                 * Send the header information
                 */
                sendHeader(accountID, password);
                // Read the OK or error message
                checkOK();

                // This is set only after checkOK returns, so a rejected login leaves the flag
                // unset.
                socketConnection.setAuthenticated(true);
            }
		}
		catch (IOException e) {
			// Resets socketConnection so a later connect is not refused by the already-connected
			// check.
			disconnect();
			String msg = e.getMessage();
			// For example, an IOException with message "Connection refused" gives "Unable to
			// connect to server (Connection refused)", and a null message gives "Unable to connect
			// to server.".
			throw  new ConnectionException(
				"Unable to connect to server" + (msg == null ? "." : " (" + msg
				 + ")"), e);
		}
		catch (MessageProcessingException e) {
			disconnect();
			throw e;
		}
	}

	/**
	 * Writes eight length-prefixed writeUTF strings as label and value pairs; the server must read
	 * them in this exact order. A null username or password is sent as an empty string.
	 */
	private void sendHeader(String username, String password)
		throws IOException {
		// First and second field is the encoder for the rest of the request
		ostream.writeUTF("ENCODER:");
		ostream.writeUTF("clear");
		// Third and fourth field is the version.
		ostream.writeUTF("VERSION:");
		ostream.writeUTF("2.0");
		// Fifth and sixth field is the connecting username (identifier)
		ostream.writeUTF("USER:");
		if (username != null) {
			ostream.writeUTF(username);
		}
		else {
			ostream.writeUTF("");
		}
		// Seventh and 8th field is the password
		ostream.writeUTF("PASSWORD:");
		if (password != null) {
			ostream.writeUTF(password);
		}
		else {
			ostream.writeUTF("");
		}
		// The flush is needed so the header reaches the server before checkOK blocks waiting for
		// the reply.
		ostream.flush();
	}

	private void checkOK()
		throws IOException, MessageProcessingException {
		// Read the OK
		String okString = istream.readUTF();
		// Any reply other than exactly "OK" is treated as the server's error text and becomes the
		// exception message.
		if (!okString.equals("OK")) {
			throw  new MessageProcessingException(okString);
		}
	}

	public void disconnect() {

		if (socketConnection != null) {
			socketConnection.disconnect();
		}
		socketConnection = null;
	}

	/**
	 *  Send request to server for processing
	 *
	 *@param  message  Message to send
	 *@return          Response Message
	 *@throws  MessageProcessingException
	 */
	public Message process(Message message)
		throws MessageProcessingException { // Send message
		try {
			// The credentials are written into the context on every call, replacing any values the
			// caller set under these keys; they are null when the properties lacked them.
			message.putContext(Message.CONTEXT_ACCOUNT_ID, accountID);
			message.putContext(Message.CONTEXT_ACCOUNT_PASSWORD, password);
			serializer.writeMessage(message, ostream);
			Message messageOut = serializer.readMessage(istream);
			// A reply with a non-null error is turned into an exception carrying that error text
			// rather than being returned.
			if (MessageProcessingException.isErrorMessage(messageOut)) {
				throw  new MessageProcessingException(messageOut);
			}
			return  messageOut;
		}
		catch (InterruptedIOException e) {
			// This handler must come before the IOException one because InterruptedIOException is
			// a subclass; a socket read timeout lands here.
			throw  new TimeoutException(e);
		}
		catch (IOException e) {
			String msg = e.getMessage();
			if (msg == null) {
				msg = "Error communicating with server";
			}
			throw  new ConnectionException(msg, e);
		} // Translate SerializationException into MessageProcessingException
		catch (SerializationException e) {
			throw  new MessageProcessingException(e);
		}
	}

	/*
	 *  Returns the property value, or the default when it is null
	 */
	private String getConfigValue(String propertyValue, String def) {
		// An empty string is kept as is, unlike port and timeout, which treat blank values as
		// missing.
		return  (propertyValue != null) ? propertyValue : def;
	}

	/*
	 *  Load configuration information
	 *
	 *@param  properties                   Configuration Properties
	 *@exception  ConfigurationException
	 */
	private void loadConfig(Map properties)
		throws ConfigurationException {

		// With a null map, the fields keep their current values, which are the defaults on a first
		// connect.
		if (null != properties) {
			// Configuration options are:
			// timeout -- Maximum number of milliseconds the client should
			// wait for any process
			// url.host
			// url.port
			// account.ID
			// account.password
			// socket.connection.pool
			this.serverHost = getConfigValue((String)
				properties.get(Connection.HOST),
				DEFAULT_SERVER_HOST);
			String port = (String) properties.get(Connection.PORT);

			try {
				// The trim is used only for the blank test, so " 8080" still fails
				// Integer.parseInt and gives "Port not an integer", while "8080" gives 8080.
				this.serverPort = (port == null || port.trim().length() == 0)
					 ? SocketProtocol.DEFAULT_PORT
					 : Integer.parseInt(port);
			}
			catch (NumberFormatException e) {
				throw  new ConfigurationException("Port not an integer: " + port);
			}

			// For example, "70000" parses but is rejected here; "0" is rejected too.
			if (this.serverPort < 1 || this.serverPort > 65535) {
				throw  new ConfigurationException(
					"Port not between 1 and 65535: " + this.serverPort);
			}

			this.accountID = (String) properties.get(Connection.ACCOUNT_ID);
			this.password = (String) properties.get(Connection.ACCOUNT_PASSWORD);
			String timeoutString = (String) properties.get(Connection.CONNECTION_TIMEOUT);

			try {
				this.timeoutMS = (timeoutString == null || timeoutString.trim().length() == 0)
					 ? DEFAULT_TIMEOUT
					 : Integer.parseInt(timeoutString);
			}
			catch (NumberFormatException e) {
				throw  new ConfigurationException(
					"Timeout not an integer: " + timeoutString);
			}

			// For example, "0" or "-5" parse but are rejected, so a read timeout of zero cannot be
			// configured here.
			if (this.timeoutMS <= 0) {
				throw  new ConfigurationException(
					"Timeout must be greater than 0: " + this.timeoutMS);
			}
			
			String cPoolString = (String)properties.get(CONNECTION_POOL);
			// Boolean.valueOf is true only for "true" in any case, so "yes" or "1" turns pooling
			// off.
			boolean usePool = (cPoolString == null || cPoolString.trim().length() == 0)
				? DEFAULT_CONNECTION_POOL:Boolean.valueOf(cPoolString).booleanValue();

			if (usePool){
				this.pool = SocketConnectionPool.getPool();
				// The pool receives the whole property map, not just the pool flag.
				this.pool.initialize(properties);				
			}else{
				this.pool = null;
			}
		}
	}
}
