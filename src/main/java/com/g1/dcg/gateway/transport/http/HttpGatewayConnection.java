package com.g1.dcg.gateway.transport.http;

import com.g1.dcg.client.ConfigurationException;
import com.g1.dcg.client.Connection;
import com.g1.dcg.client.ConnectionException;
import com.g1.dcg.client.TimeoutException;
import com.g1.dcg.gateway.protocol.serializer.SerializationException;
import com.g1.dcg.gateway.protocol.serializer.Serializer;
import com.g1.dcg.gateway.protocol.serializer.XMLSerializer;
import com.g1.dcg.gateway.transport.GatewayConnection;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * This is the HTTP implementation of the GatewayConnection interface.  It
 * allows connections to the DCG via HTTP.
 *
 */
public class HttpGatewayConnection implements GatewayConnection {

    // The internal gateway version for http connections
    private static final String VERSION = "2.0";

    // The default timeout in milliseconds.
    private static final int DEFAULT_TIMEOUT = 10000;

    // The version header
    public static final String VERSION_HEADER = "x-g1-connection-version";

    // The default server hostname
    private static final String DEFAULT_SERVER_HOST = "localhost";

    // These are system property 'constants' used to configure a proxy server
    private static final String PROXY_SET = "proxySet";

    // The accountID to use for authentication
    private String accountID;

    // The password to use for authentication
    private String password;

    // The timeout (in milliseconds) of a connection
    private long timeoutMS = DEFAULT_TIMEOUT;

    // The hostname of the server
    private String serverHost = DEFAULT_SERVER_HOST;

    // The Serializer for this connection
    private Serializer serializer;

    // The full URL of the server
    private String serverURL;

    // Proxy server information
    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private boolean useProxyServer = false;

    // The Jakarta Commons HTTP Client
    private HttpClient httpClient;

    // The Commons HTTP Connection Manager
    private HttpConnectionManager httpConnectionManager;


    /**
     * Log into the DCG gateway.
     *
     * @param connectProperty a map of connection parameters.
     * @exception MessageProcessingException - if any error occurs while
     * connecting to the gateway.
     */
    public void connect(Map connectProperty)
            throws MessageProcessingException {

        // Must run first: the timeout, credentials and proxy fields read below are set here. A
        // null map leaves every field at its default.
        loadConfig(connectProperty);

        // Create the serializer
        this.serializer = new XMLSerializer(VERSION);

        // Create a new HTTP Connection Manager
        httpConnectionManager = new SimpleHttpConnectionManager();
        // The read timeout comes from configuration. The cast keeps the value because loadConfig
        // stores only the int default or results of Integer.parseInt.
        httpConnectionManager.getParams().setSoTimeout((int) timeoutMS);

        // Create a new HTTP Client, no retries
        // Zero retries, and false turns off resending a request that was already sent. A failed
        // POST is reported once and never delivered twice.
        HttpMethodRetryHandler httpMethodRetryHandler = new DefaultHttpMethodRetryHandler(0, false);
        HttpClientParams clientParams = new HttpClientParams();
        clientParams.setParameter(HttpMethodParams.RETRY_HANDLER, httpMethodRetryHandler);

        // Force pre-emptive authentication
        clientParams.setAuthenticationPreemptive(true);

        // Create HTTP Client with provided parameters and HTTP Connection Manager
        this.httpClient = new HttpClient(clientParams, httpConnectionManager);

        // Set the client authentication
        this.httpClient.getState().setCredentials(
                AuthScope.ANY,
                new UsernamePasswordCredentials(this.accountID, this.password));

        // Set the server proxy if necessary
        if (useProxyServer) {
            // useProxyServer is set only when proxyPort is non-null. A non-numeric port makes this
            // throw NumberFormatException out of connect().
            this.httpClient.getHostConfiguration().setProxy(this.proxyHost,
                    Integer.parseInt(this.proxyPort));

            // Proxy credentials are set only when a proxy user is given. The proxy password then
            // defaults to an empty string, never null.
            if (this.proxyUser != null) {
                this.httpClient.getState().setProxyCredentials(
                        AuthScope.ANY,
                        new UsernamePasswordCredentials(this.proxyUser,
                                this.proxyPassword));
            }
        }
    }


    /**
     * Log out of the DCG gateway.
     *
     */
    public void disconnect() {

        // SimpleHttpConnectionManager holds one connection, and closing idle connections with a
        // zero idle time closes it. Call connect() again before the next process().
        if (httpConnectionManager != null) {
            httpConnectionManager.closeIdleConnections(0);
            httpConnectionManager = null;
        }

        if (this.httpClient != null) {
            httpClient = null;
        }
    }


    /**
     * Send a message to the gateway for processing
     *
     * @param message  The message to be processed by the gateway
     * @return Message An immediate response message from the
     * gateway.
     * @exception MessageProcessingException thrown if the message cannot be
     * sent or the gateway returns an error message.
     */
    public Message process(Message message)
            throws MessageProcessingException {

        try {

            // Set the connection default context
            message.putContext(Message.CONTEXT_ACCOUNT_ID, this.accountID);
            // The credentials also travel inside the message context, besides HTTP authentication.
            // They are copied back onto the response below.
            message.putContext(Message.CONTEXT_ACCOUNT_PASSWORD, this.password);

            // *************************************
            // Send the XML Representation of the message to the server
            // *************************************
            PostMethod postMethod = new PostMethod(this.serverURL);

            try {

                // Tell the server what version we sent
                postMethod.setRequestHeader(VERSION_HEADER, VERSION);

                // Convert the Message into serialized data to pass as the body
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // The whole body is serialized in memory first, so the request entity carries an
                // exact content length.
                this.serializer.writeMessage(message, baos);

                postMethod.setRequestEntity(new ByteArrayRequestEntity(baos.toByteArray()));

                // Send the request to the servlet
                int returnCode = httpClient.executeMethod(postMethod);

                // *************************************
                // A non-200 response code is treated as an error
                // *************************************
                if ( returnCode != HttpStatus.SC_OK ) {

                    // Any status other than 200 is an error, including other 2xx codes. It is
                    // thrown inside the inner try, so the finally still releases the connection.
                    throw new MessageProcessingException(
                            "Unexpected HTTP Return code: " + returnCode);
                }

                // *************************************
                // Read from the response stream and convert to a
                // new Message object.
                // *************************************
                InputStream istream = postMethod.getResponseBodyAsStream();
                // The body must be read here, before the finally releases the connection that owns
                // the stream.
                Message messageOut = this.serializer.readMessage(istream);

                // Check for error in response, if detected throw an exception
                if (MessageProcessingException.isErrorMessage(messageOut)) {
                    // A gateway error reply becomes a MessageProcessingException carrying that
                    // reply, not a ConnectionException.
                    throw new MessageProcessingException(messageOut);
                } else {

                    // All good!
                    // Return response to caller.  Copy over any outbound context
                    // that applications can reference.
                    messageOut.putContext(message.getContext());

                    // The returned message also carries the request's context, account.id and
                    // account.password included.
                    return messageOut;
                }

            } finally {

                // Runs on every path, thrown exceptions included. The single connection of
                // SimpleHttpConnectionManager must be released before the next request.
                postMethod.releaseConnection();
            }

        } catch (SerializationException e) {

            // Serialization failures on either the request or the response end up here.
            throw new MessageProcessingException(e);

        } catch (UnknownHostException e) {
            // This catch and the next must stay ahead of IOException, their superclass, or they
            // would never run.
            throw new ConnectionException(
                    "Unknown Host: " + e.getMessage(), e);

        } catch (InterruptedIOException e) {
            // Socket read timeouts arrive as SocketTimeoutException, a subclass of
            // InterruptedIOException.
            throw new TimeoutException(e);

        } catch (IOException e) {

            String msg = e.getMessage();

            if (msg == null) {
                // Some IOExceptions carry no message.
                msg = "Error communicating with server";
            }

            throw new ConnectionException(msg, e);
        }
    }


    /**
     * Get a configuration value. Returns the defValue if configValue
     * is null, otherwise returns configValue.
     */
    private String getConfigValue(String configValue, String defValue) {

        return (configValue != null) ? configValue : defValue;
    }


    /**
     * Extract the connection parameters from the configuration Map and store them
     * in the appropriate private data member.
     *
     * @param config The configuration map being used for this connection
     */
    private void loadConfig(Map config) throws ConfigurationException {

        // Nothing is validated in this case and serverURL is not built.
        if (config == null) {
            return;
        }

        // Determine the connection type: HTTP or HTTPS.
        String protocol = (String) config.get(Connection.CONNECTION_TYPE);

        if (protocol == null) {
            // HTTPS is the default. The match below is case-sensitive after trimming, so "http" or
            // "Https" is rejected.
            protocol = "HTTPS";

        } else {
            protocol = protocol.trim();

        }

        // Set the default port
        int serverPort;

        if ("HTTP".equals(protocol)) {
            // 8080 for HTTP and 443 for HTTPS, unless url.port overrides it.
            serverPort = HttpProtocol.DEFAULT_HTTP_PORT;

        } else if ("HTTPS".equals(protocol)) {
            serverPort = HttpProtocol.DEFAULT_HTTPS_PORT;

        } else {

            throw new ConfigurationException("Unknown HTTP protocol: "
                    + protocol);
        }

        // Hostname of server
        serverHost = getConfigValue((String) config.get(Connection.HOST), DEFAULT_SERVER_HOST);

        // Port of server
        String portString = (String) config.get(Connection.PORT);

        // Port can be null, if that is the case we'll use defaults from Protocol
        try {

            // A missing or blank port keeps the protocol default. The text is not trimmed before
            // parsing, so " 80" is rejected as not an integer.
            if ((portString != null) && (portString.trim().length() > 0)) {
                serverPort = Integer.parseInt(portString);
            }

        } catch (NumberFormatException e) {

            throw new ConfigurationException("Port not an integer: "
                    + portString);
        }

        // Applies to the default too. Both "0" and "70000" are rejected.
        if ((serverPort < 1) || (serverPort > 65535)) {

            throw new ConfigurationException("Port not between 1 and 65535: "
                    + serverPort);
        }

        // *************************************
        // Validate connection parameters
        // *************************************
        // Save the account ID
        accountID = (String) config.get(Connection.ACCOUNT_ID);

        // Save the password
        password = (String) config.get(Connection.ACCOUNT_PASSWORD);

        // Get the timeout value
        String timeoutString = (String) config.get(Connection.CONNECTION_TIMEOUT);

        try {

            // A missing or blank value gives 10000 ms. As with the port, surrounding spaces make
            // the parse fail.
            timeoutMS = ((timeoutString == null) || (timeoutString.trim().length() == 0))
                    ? DEFAULT_TIMEOUT
                    : Integer.parseInt(timeoutString);

        } catch (NumberFormatException e) {

            throw new ConfigurationException("Timeout not an integer: "
                    + timeoutString);
        }

        // To setSoTimeout, zero would mean an infinite read timeout, so only positive values pass.
        if (timeoutMS <= 0) {

            throw new ConfigurationException(
                    "Timeout must be greater than 0: " + timeoutMS);
        }

        // Load proxy server properties, if any
        proxyHost = getConfigValue((String) config.get(Connection.PROXY_HOST),
                null);
        proxyPort = getConfigValue((String) config.get(Connection.PROXY_PORT),
                null);
        proxyUser = getConfigValue((String) config.get(Connection.PROXY_USER),
                null);
        // The empty default keeps the proxy credentials from getting a null password.
        proxyPassword = getConfigValue((String) config.get(Connection.PROXY_PASSWORD),
                "");

        // *************************************
        // Build the server URL
        // *************************************
        this.serverURL =
                protocol
                        + "://"
                        + serverHost
                        + ((serverPort > 0)
                            ? ":" + serverPort
                            : "")
                        + "/dcg/gateway";

        // Set up the system properties for proxy connections.
        if ((this.proxyHost != null) && (this.proxyPort != null)) {
            // For example, "HTTPS" gives keys such as "https.proxyHost". These are JVM-wide system
            // properties, and they stay set after disconnect().
            String connectionType = protocol.toLowerCase() + '.';
            System.setProperty(connectionType + PROXY_SET, "true");
            System.setProperty(connectionType + "proxyHost", this.proxyHost);
            System.setProperty(connectionType + "proxyPort", this.proxyPort);

            // The proxy is used only when both host and port are configured. A host alone is
            // ignored.
            this.useProxyServer = true;
        }
    }

}
