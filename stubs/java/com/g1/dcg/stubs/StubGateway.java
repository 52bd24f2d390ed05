/*
 * STAND-IN for the data command gateway server, which this machine does not have. It is no
 * rebuild of a gateway: it does only what the client library needs to be run and tested.
 */
package com.g1.dcg.stubs;

import com.g1.dcg.gateway.Gateway;
import com.g1.dcg.gateway.protocol.serializer.SerializationException;
import com.g1.dcg.gateway.protocol.serializer.Serializer;
import com.g1.dcg.gateway.protocol.serializer.UTF8Serializer;
import com.g1.dcg.gateway.protocol.serializer.XMLSerializer;
import com.g1.dcg.gateway.transport.http.HttpGatewayConnection;
import com.g1.dcg.message.Message;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in gateway with HTTP, HTTPS and socket listeners on localhost. Service "echo" answers
 * with the request's options and data table; any other service answers with an error.
 */
public class StubGateway implements Gateway
{
    /** Keystore holding the self-signed certificate for localhost. */
    public static final String KEYSTORE = "stubs/localhost.jks";

    private final String account;
    private final String password;
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket sockets;
    private final AtomicInteger socketsAccepted = new AtomicInteger();

    /**
     * Starts the listeners; a port of 0 takes a free one.
     */
    public StubGateway(String account, String password, int httpPort, int httpsPort,
            int socketPort) throws Exception
    {
        this.account = account;
        this.password = password;
        InetAddress localhost = InetAddress.getLoopbackAddress();

        http = HttpServer.create(new InetSocketAddress(localhost, httpPort), 50);
        https = HttpsServer.create(new InetSocketAddress(localhost, httpsPort), 50);
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(KEYSTORE))
        {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https})
        {
            server.createContext("/dcg/gateway", this::serveHttp).setAuthenticator(
                    new BasicAuthenticator("dcg")
                    {
                        public boolean checkCredentials(String user, String pass)
                        {
                            return account.equals(user) && password.equals(pass);
                        }
                    });
            server.start();
        }

        sockets = new ServerSocket(socketPort, 50, localhost);
        Thread acceptor = new Thread(this::acceptSockets, "stub-socket-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Answers service "echo" with the request's options and data table, others with an error.
     */
    public Message process(Message msg)
    {
        String service = msg.getContext(Message.CONTEXT_SERVICE_NAME);
        Message reply = new Message();
        if ("echo".equals(service))
        {
            reply.putOptions(msg.getOptions());
            reply.setDataTable(msg.getDataTable());
        }
        else
        {
            reply.setError("Unknown service: " + service);
        }
        return reply;
    }

    private void serveHttp(HttpExchange exchange) throws IOException
    {
        try
        {
            Serializer serializer = new XMLSerializer(exchange.getRequestHeaders().getFirst(
                    HttpGatewayConnection.VERSION_HEADER));
            Message reply = process(serializer.readMessage(exchange.getRequestBody()));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            serializer.writeMessage(reply, body);
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
        }
        catch (SerializationException e)
        {
            exchange.sendResponseHeaders(400, -1);
        }
        finally
        {
            exchange.close();
        }
    }

    private void acceptSockets()
    {
        try
        {
            while (true)
            {
                Socket socket = sockets.accept();
                socketsAccepted.incrementAndGet();
                Thread worker = new Thread(() -> serveSocket(socket), "stub-socket");
                worker.setDaemon(true);
                worker.start();
            }
        }
        catch (IOException closed)
        {
            // stop() closed the listener
        }
    }

    /**
     * Reads the 8-field header (ENCODER, VERSION, USER, PASSWORD, each a name and a value),
     * then serves messages until the close signal.
     */
    private void serveSocket(Socket socket)
    {
        try (Socket s = socket)
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            String[] header = new String[8];
            for (int i = 0; i < header.length; i++)
            {
                header[i] = in.readUTF();
            }
            if (!account.equals(header[5]) || !password.equals(header[7]))
            {
                out.writeUTF("Authentication failed for user: " + header[5]);
                out.flush();
                return;
            }
            out.writeUTF("OK");
            out.flush();
            Serializer serializer = new UTF8Serializer(header[3]);
            while (true)
            {
                Message request;
                try
                {
                    request = serializer.readMessage(in);
                }
                catch (EOFException closeSignal)
                {
                    out.writeInt(0);
                    out.flush();
                    return;
                }
                serializer.writeMessage(process(request), out);
            }
        }
        catch (Exception e)
        {
            // the client went away
        }
    }

    /** Returns the HTTP port. */
    public int getHttpPort()
    {
        return http.getAddress().getPort();
    }

    /** Returns the HTTPS port. */
    public int getHttpsPort()
    {
        return https.getAddress().getPort();
    }

    /** Returns the socket port. */
    public int getSocketPort()
    {
        return sockets.getLocalPort();
    }

    /** Returns how many socket connections have been accepted. */
    public int getSocketsAccepted()
    {
        return socketsAccepted.get();
    }

    /** Stops all listeners. */
    public void stop() throws IOException
    {
        http.stop(0);
        https.stop(0);
        sockets.close();
    }

    /**
     * Arguments: [account [password [httpPort [httpsPort [socketPort]]]]], defaults user, secret,
     * 8080, 8443, 10119.
     */
    public static void main(String[] args) throws Exception
    {
        StubGateway stub = new StubGateway(arg(args, 0, "user"), arg(args, 1, "secret"),
                Integer.parseInt(arg(args, 2, "8080")), Integer.parseInt(arg(args, 3, "8443")),
                Integer.parseInt(arg(args, 4, "10119")));
        System.out.println("Stand-in gateway on localhost: HTTP " + stub.getHttpPort()
                + ", HTTPS " + stub.getHttpsPort() + ", SOCKET " + stub.getSocketPort());
        Thread.currentThread().join();
    }

    private static String arg(String[] args, int index, String defValue)
    {
        return args.length > index ? args[index] : defValue;
    }
}
