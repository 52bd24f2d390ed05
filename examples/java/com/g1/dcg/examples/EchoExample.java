/*
 * Connects a Server to a gateway on localhost using the transport named by the first argument. It
 * sends one request to the "echo" service and prints the reply, then calls a service named
 * "nosuch" and prints the error it raises. The request carries an option and a two-column table
 * whose first row holds a child table, so the reply shows nested rows as well.
 */
package com.g1.dcg.examples;

import com.g1.dcg.client.Connection;
import com.g1.dcg.client.Server;
import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;

/**
 * Sends a message to service "echo" of the stand-in gateway (its default ports and account),
 * then asks for a service that does not exist.
 * Arguments: HTTP, HTTPS, SOCKET or RMI, then optionally "pool".
 */
public class EchoExample
{
    /**
     * Runs the example.
     */
    public static void main(String[] args) throws Exception
    {
        String type = args.length > 0 ? args[0] : "HTTP";
        Server server = new Server();
        server.setConnectionProperty(Connection.CONNECTION_TYPE, type);
        server.setConnectionProperty(Connection.HOST, "localhost");
        // HTTP uses port 8080 and HTTPS uses 8443. Every other type, including SOCKET and RMI,
        // uses 10119.
        server.setConnectionProperty(Connection.PORT,
                type.equals("HTTP") ? "8080" : type.equals("HTTPS") ? "8443" : "10119");
        server.setConnectionProperty(Connection.ACCOUNT_ID, "user");
        server.setConnectionProperty(Connection.ACCOUNT_PASSWORD, "secret");
        server.setConnectionProperty(Connection.CONNECTION_TIMEOUT, "5000");
        // Pooling is on only when the second argument equals "pool"; if there is no second
        // argument the value is "false".
        server.setConnectionProperty(Connection.SOCKET_POOL,
                String.valueOf(args.length > 1 && args[1].equals("pool")));
        server.connect();

        Message request = new Message();
        request.putOption("greeting", "hello");
        DataTable table = request.getDataTable();
        table.addColumn("name");
        table.addColumn("status");
        // Both columns must be added before newRow, because the row sizes its value array from the
        // column count at that moment.
        DataRow first = table.newRow();
        first.setValues(new String[] {"first", "S"});
        DataTable items = new DataTable();
        items.addColumn("item");
        DataRow item = items.newRow();
        item.set(0, "child of first");
        items.addRow(item);
        first.setChildren("items", items.getRows());
        table.addRow(first);
        DataRow second = table.newRow();
        second.setValues(new String[] {"second", "A"});
        table.addRow(second);

        System.out.println("Reply from echo:" + server.getService("echo").process(request));
        try
        {
            // MessageProcessingException is the base of the connection, timeout and configuration
            // exceptions, so any of those raised here is printed as well. A failure in connect
            // above is not caught and ends main.
            server.getService("nosuch").process(new Message());
        }
        catch (MessageProcessingException e)
        {
            System.out.println("Error from nosuch: " + e.getMessage());
        }
        server.disconnect();
    }
}
