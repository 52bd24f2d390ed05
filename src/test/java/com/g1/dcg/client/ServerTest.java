/*
 * Drives Server end to end against a StubGateway started once for the class, over HTTP, HTTPS, a
 * proxy, sockets, RMI and a socket pool. Each case builds a Server through server or pooled.
 * assertEcho then checks that a table with a nested child table comes back intact from "echo".
 * assertFails checks the exact exception class and text for unknown services, wrong passwords, bad
 * settings and ports, and unreachable or silent hosts. The pooled cases share the pool returned by
 * SocketConnectionPool.getPool(), which one test clears, so they affect the sockets that later
 * cases borrow.
 */
package com.g1.dcg.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.g1.dcg.gateway.transport.sockets.DefaultSocketConnection;
import com.g1.dcg.gateway.transport.sockets.SocketConnection;
import com.g1.dcg.gateway.transport.sockets.SocketConnectionFactory;
import com.g1.dcg.gateway.transport.sockets.SocketConnectionPool;
import com.g1.dcg.gateway.transport.sockets.SocketGatewayConnection;
import com.g1.dcg.gateway.transport.sockets.SocketOptions;
import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;
import com.g1.dcg.stubs.StubGateway;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest
{
    private static StubGateway gateway;

    @BeforeClass
    public static void startGateway() throws Exception
    {
        // Started once for the whole class and stopped in stopGateway; every test connects to the
        // ports it reports.
        gateway = new StubGateway("user", "secret", 0, 0, 0);
    }

    @AfterClass
    public static void stopGateway() throws Exception
    {
        gateway.stop();
    }

    /**
     * Builds a Server that is not yet connected, with the account the gateway was started with and
     * a 5000 timeout. Callers override single properties afterwards.
     */
    private static Server server(String type, int port)
    {
        Server server = new Server();
        server.setConnectionProperty(Connection.CONNECTION_TYPE, type);
        server.setConnectionProperty(Connection.HOST, "localhost");
        server.setConnectionProperty(Connection.PORT, String.valueOf(port));
        server.setConnectionProperty(Connection.ACCOUNT_ID, "user");
        server.setConnectionProperty(Connection.ACCOUNT_PASSWORD, "secret");
        server.setConnectionProperty(Connection.CONNECTION_TIMEOUT, "5000");
        return server;
    }

    private static Server pooled(String... settings)
    {
        Server server = server("SOCKET", gateway.getSocketPort());
        server.setConnectionProperty(Connection.SOCKET_POOL, "true");
        // Settings are read as key and value pairs, so an odd count would index past the end of
        // the array.
        for (int i = 0; i < settings.length; i += 2)
        {
            server.setConnectionProperty(settings[i], settings[i + 1]);
        }
        return server;
    }

    /** Connects, sends a table whose first row has a child table to "echo" and checks the reply. */
    private static void assertEcho(Server server) throws Exception
    {
        server.connect();
        Message request = new Message();
        request.putOption("greeting", "hello");
        DataTable table = request.getDataTable();
        table.addColumn("name");
        // The column is added before newRow because a row's value array is sized from the column
        // count when the row is created.
        DataRow first = table.newRow();
        first.set(0, "first");
        DataTable items = new DataTable();
        items.addColumn("item");
        DataRow item = items.newRow();
        item.set(0, "child");
        items.addRow(item);
        first.setChildren("items", items.getRows());
        table.addRow(first);
        DataRow second = table.newRow();
        second.set(0, "second");
        table.addRow(second);

        Message reply = server.getService("echo").process(request);
        // Disconnecting before the assertions frees the connection before any of them can throw.
        server.disconnect();
        assertEquals("hello", reply.getOption("greeting"));
        assertEquals(2, reply.getDataTable().getRowCount());
        DataRow echoed = (DataRow)reply.getDataTable().getRows().get(0);
        assertEquals("first", echoed.get(0));
        assertEquals("child", ((DataRow)echoed.getChildren("items").get(0)).get(0));
        assertEquals("second", ((DataRow)reply.getDataTable().getRows().get(1)).get(0));
    }

    private static void assertFails(Server server, Class expected, String text)
    {
        try
        {
            server.connect();
            server.getService("nosuch").process(new Message());
            fail("expected " + expected.getSimpleName());
        }
        catch (Exception e)
        {
            // The class must match exactly, so a subclass such as ConnectionException does not
            // satisfy an expected MessageProcessingException. The AssertionError thrown by fail is
            // an Error, not an Exception, so it passes this catch and fails the test.
            assertEquals(expected, e.getClass());
            if (text != null)
                assertEquals(text, e.getMessage());
        }
        finally
        {
            // This runs even when connect threw, so the tests rely on disconnect being harmless
            // after a failed connect.
            server.disconnect();
        }
    }

    @Test
    public void http() throws Exception
    {
        assertEcho(server("HTTP", gateway.getHttpPort()));
        assertFails(server("HTTP", gateway.getHttpPort()), MessageProcessingException.class,
                "Unknown service: nosuch");
        // The type has spaces around it yet is expected to reach the HTTP gateway, whose refusal
        // of the wrong password surfaces as status 401.
        Server wrongPassword = server(" HTTP ", gateway.getHttpPort());
        wrongPassword.setConnectionProperty(Connection.ACCOUNT_PASSWORD, "wrong");
        assertFails(wrongPassword, MessageProcessingException.class, "Unexpected HTTP Return code: 401");
    }

    @Test
    public void https() throws Exception
    {
        assertEcho(server("HTTPS", gateway.getHttpsPort()));
    }

    @Test
    public void httpThroughProxy() throws Exception
    {
        // Only the proxy can reach a host that does not resolve.
        Server server = server("HTTP", gateway.getHttpPort());
        // A host in the reserved .invalid domain never resolves, so the echo can only succeed
        // through the proxy set on the next lines.
        server.setConnectionProperty(Connection.HOST, "gateway.invalid");
        server.setConnectionProperty(Connection.PROXY_HOST, "localhost");
        server.setConnectionProperty(Connection.PROXY_PORT, String.valueOf(gateway.getHttpPort()));
        server.setConnectionProperty(Connection.PROXY_USER, "proxyuser");
        assertEcho(server);
        // The proxy system properties are cleared so that later HTTP tests in the same JVM do not
        // go through the proxy.
        System.clearProperty("http.proxySet");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void socketAndRmi() throws Exception
    {
        assertEcho(server("SOCKET", gateway.getSocketPort()));
        assertEcho(server("RMI", gateway.getSocketPort()));
        assertFails(server("SOCKET", gateway.getSocketPort()), MessageProcessingException.class,
                "Unknown service: nosuch");
        Server wrongPassword = server("SOCKET", gateway.getSocketPort());
        wrongPassword.setConnectionProperty(Connection.ACCOUNT_PASSWORD, "wrong");
        assertFails(wrongPassword, MessageProcessingException.class,
                "Authentication failed for user: user");

        // A refused login releases the socket, so the same connection can log in again.
        Map properties = new HashMap();
        properties.put(Connection.PORT, String.valueOf(gateway.getSocketPort()));
        properties.put(Connection.ACCOUNT_ID, "user");
        properties.put(Connection.ACCOUNT_PASSWORD, "wrong");
        // Uses the transport directly with only a port and an account, to show that one
        // SocketGatewayConnection can try again after a refused login.
        SocketGatewayConnection connection = new SocketGatewayConnection();
        try
        {
            connection.connect(properties);
            fail("wrong password");
        }
        catch (MessageProcessingException expected) {}
        properties.put(Connection.ACCOUNT_PASSWORD, "secret");
        connection.connect(properties);
        connection.disconnect();

        // The close signal goes out even when the input stream was never asked for; the
        // gateway, still waiting for the header, lets the wait for its answer time out.
        DefaultSocketConnection direct = new DefaultSocketConnection(
                new InetSocketAddress("localhost", gateway.getSocketPort()));
        SocketOptions options = new SocketOptions();
        // The 100 ms timeout limits how long disconnect waits for the answer that never comes.
        options.setSoTimeout(100);
        direct.connect(options);
        direct.getOutputStream();
        direct.disconnect();
    }

    @Test
    public void pooledSocketIsReusedAcrossConnects() throws Exception
    {
        assertEcho(pooled());
        // The accept count is sampled between two pooled runs. Equal counts mean the second run
        // borrowed the socket that was already open instead of opening a new one.
        int accepted = gateway.getSocketsAccepted();
        assertEcho(pooled());
        assertEquals(accepted, gateway.getSocketsAccepted());

        // The same wrapper borrows again after it gave its socket back.
        SocketConnection wrapper = SocketConnectionFactory.newSocketConnection("localhost",
                gateway.getSocketPort(), SocketConnectionPool.getPool());
        for (int i = 0; i < 2; i++)
        {
            wrapper.connect(new SocketOptions());
            wrapper.disconnect();
        }
    }

    @Test
    public void exhaustedPoolAndBadPoolSettingsFail() throws Exception
    {
        // With at most one active socket and fail-on-exhaustion, the connected holder keeps the
        // only socket. The next pooled Server must therefore fail at once with a
        // ConnectionException.
        Server holder = pooled(Connection.SOCKET_POOL_MAX_ACTIVE, "1",
                Connection.SOCKET_POOL_WHEN_EXHAUSTED_ACTION, Connection.SOCKET_POOL_WHEN_EXHAUSTED_FAIL);
        holder.connect();
        try
        {
            assertFails(pooled(), ConnectionException.class,
                    "No connections available from the connection pool");
        }
        finally
        {
            // Released in finally so the holder gives its socket back even if the check fails.
            holder.disconnect();
        }
        // A refused login gives its socket up, so the pool's only one is not lost.
        SocketConnectionPool.getPool().clear();
        // The pool has just been cleared. The echo after the refused login shows that the pool
        // still hands out a socket.
        Server wrongPassword = pooled();
        wrongPassword.setConnectionProperty(Connection.ACCOUNT_PASSWORD, "wrong");
        assertFails(wrongPassword, MessageProcessingException.class,
                "Authentication failed for user: user");
        assertEcho(pooled());
        // A non-numeric pool setting is rejected at connect, and the message names both the
        // property and the value.
        assertFails(pooled(Connection.SOCKET_POOL_MAX_IDLE, "many"), ConfigurationException.class,
                "Invalid value for 'socket.connection.pool.maxIdle' of: many");
        // Only the ConfigurationException class is checked for an unknown exhaustion action; any
        // message text is accepted.
        assertFails(pooled(Connection.SOCKET_POOL_WHEN_EXHAUSTED_ACTION, "WAIT"),
                ConfigurationException.class, null);
    }

    @Test
    public void badSettingsAndMissingConnectionsAreRejected() throws Exception
    {
        assertFails(server("FTP", 21), ConfigurationException.class,
                "Connection type of 'FTP' is not supported.");
        String[] types = {"HTTP", "SOCKET"};
        for (int i = 0; i < types.length; i++)
        {
            // HTTP and SOCKET must both apply the same port-range, integer and positive-timeout
            // checks.
            assertFails(server(types[i], 70000), ConfigurationException.class,
                    "Port not between 1 and 65535: 70000");
            Server server = server(types[i], 1);
            server.setConnectionProperty(Connection.PORT, "port");
            assertFails(server, ConfigurationException.class, "Port not an integer: port");
            server = server(types[i], 1);
            server.setConnectionProperty(Connection.CONNECTION_TIMEOUT, "0");
            assertFails(server, ConfigurationException.class, "Timeout must be greater than 0: 0");
        }

        Server server = server("HTTP", gateway.getHttpPort());
        try
        {
            // getService is refused before connect and again after disconnect; it is allowed only
            // in between.
            server.getService("echo");
            fail("before connect");
        }
        catch (ServerException expected) {}
        server.connect();
        server.getService("echo");
        server.disconnect();
        try
        {
            server.getService("echo");
            fail("after disconnect");
        }
        catch (ServerException expected) {}
    }

    @Test
    public void unreachableAndSilentGatewaysFail() throws Exception
    {
        int closedPort;
        // Binding port 0 and then closing the socket yields a port that is very likely free, so
        // connecting to it is refused.
        try (ServerSocket free = new ServerSocket(0))
        {
            closedPort = free.getLocalPort();
        }
        // The operating system accepts into the backlog, and nothing ever answers.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            String[] types = {"HTTP", "SOCKET"};
            for (int i = 0; i < types.length; i++)
            {
                // A refused port and a host that does not resolve must both fail as
                // ConnectionException, whatever the message text.
                assertFails(server(types[i], closedPort), ConnectionException.class, null);
                Server unknown = server(types[i], 1);
                unknown.setConnectionProperty(Connection.HOST, "gateway.invalid");
                assertFails(unknown, ConnectionException.class, null);
                Server slow = server(types[i], silent.getLocalPort());
                slow.setConnectionProperty(Connection.CONNECTION_TIMEOUT, "300");
                // Against the silent socket, HTTP (i is 0) must report a TimeoutException while
                // SOCKET reports a ConnectionException. The 300 ms timeout keeps both cases short.
                assertFails(slow, i == 0 ? TimeoutException.class : ConnectionException.class, null);
            }
        }
        Server refused = server("SOCKET", closedPort);
        try
        {
            // The failed connect is swallowed, and getService must still refuse afterwards, so a
            // failed connect does not leave the Server usable.
            refused.connect();
        }
        catch (ConnectionException expected) {}
        try
        {
            refused.getService("echo");
            fail("service after a failed connect");
        }
        catch (ServerException expected) {}
    }
}
