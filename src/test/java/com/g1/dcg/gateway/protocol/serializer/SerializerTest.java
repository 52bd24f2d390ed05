/*
 * Checks the XML and UTF-8 serializers and the message helpers they rely on. A sample message is
 * written and read back by every pairing of serializer and version. The sample holds text that
 * needs escaping, an error, a context entry and a two-level child table. Children must survive
 * from 2.0 on and must be absent under 1.0. Further cases cover rejected versions, truncated XML,
 * the close signal, conversion between error messages and exceptions, and that Message.toString
 * hides the password.
 */
package com.g1.dcg.gateway.protocol.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SerializerTest
{
    /**
     * Holds every character XMLSerializer escapes except the carriage return, plus non-ASCII
     * characters given as Unicode escapes. This shows that values survive both escaping and UTF-8
     * encoding in each format.
     */
    private static final String TRICKY = "a&b <c> \"q\" 'x'\nline\ttab \u00e9\u65e5\u672c";

    /**
     * Builds a one-column table with a single row; the column is added before newRow so that the
     * row has room for its value.
     */
    private static DataTable table(String column, String value)
    {
        DataTable table = new DataTable();
        table.addColumn(column);
        DataRow row = table.newRow();
        row.set(0, value);
        table.addRow(row);
        return table;
    }

    private static Message sample()
    {
        Message msg = new Message();
        msg.putOption("opt", TRICKY);
        msg.setError("failed: " + TRICKY);
        msg.putContext("service.name", "echo");
        DataTable table = msg.getDataTable();
        table.addColumn("name");
        table.addColumn("status");
        DataRow first = table.newRow();
        first.setValues(new String[] {TRICKY, "S"});
        DataTable child = table("item", "c1");
        ((DataRow)child.getRows().get(0)).setChildren("parts", table("part", "g1").getRows());
        // Two levels of nesting, items and then parts, so the recursive writing of child tables is
        // exercised below the first level.
        first.setChildren("items", child.getRows());
        table.addRow(first);
        DataRow second = table.newRow();
        second.setValues(new String[] {"plain", "A"});
        table.addRow(second);
        return msg;
    }

    /**
     * Writes to memory and reads the bytes back with the same serializer, so each case pairs a
     * writer and reader of one version.
     */
    private static Message roundTrip(Serializer serializer, Message msg) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.writeMessage(msg, out);
        return serializer.readMessage(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void roundTripsKeepValuesAndChildTablesFrom20On() throws Exception
    {
        // Each case pairs a serializer with whether child tables must survive: true for 2.0 and
        // false for 1.0.
        Object[][] cases = {
                {new XMLSerializer("2.0"), Boolean.TRUE}, {new UTF8Serializer("2.0"), Boolean.TRUE},
                {new XMLSerializer("1.0"), Boolean.FALSE}, {new UTF8Serializer("1.0"), Boolean.FALSE}};
        for (int c = 0; c < cases.length; c++)
        {
            Message back = roundTrip((Serializer)cases[c][0], sample());
            String name = cases[c][0].getClass().getSimpleName() + " " + cases[c][1];
            assertEquals(name, TRICKY, back.getOption("opt"));
            assertEquals(name, "failed: " + TRICKY, back.getError());
            assertEquals(name, "echo", back.getContext("service.name"));
            DataTable table = back.getDataTable();
            assertEquals(name, Arrays.asList("name", "status"), Arrays.asList(table.getColumnNames()));
            assertEquals(name, 2, table.getRowCount());
            DataRow first = (DataRow)table.getRows().get(0);
            DataRow second = (DataRow)table.getRows().get(1);
            assertEquals(name, TRICKY, first.get(0));
            assertEquals(name, "S", first.get(1));
            assertEquals(name, "A", second.get(1));
            // The second row never had children, so under every version it must come back without
            // any.
            assertTrue(name, second.listChildNames().isEmpty());
            if (((Boolean)cases[c][1]).booleanValue())
            {
                List items = first.getChildren("items");
                assertEquals(name, 1, items.size());
                DataRow item = (DataRow)items.get(0);
                assertEquals(name, "c1", item.get(0));
                assertEquals(name, "g1", ((DataRow)item.getChildren("parts").get(0)).get(0));
            }
            else
            {
                assertTrue(name, first.listChildNames().isEmpty());
            }
        }
    }

    @Test
    public void malformedInputAndUnknownVersionsAreRejected() throws Exception
    {
        // Both serializers must reject an unknown version, and null, in their constructors.
        String[] versions = {"3.0", null};
        for (int i = 0; i < versions.length; i++)
        {
            try
            {
                new XMLSerializer(versions[i]);
                fail("XMLSerializer " + versions[i]);
            }
            catch (IllegalArgumentException expected) {}
            try
            {
                new UTF8Serializer(versions[i]);
                fail("UTF8Serializer " + versions[i]);
            }
            catch (IllegalArgumentException expected) {}
        }
        try
        {
            // The document stops inside an open element, so the SAX failure must arrive wrapped as
            // a SerializationException.
            new XMLSerializer("2.0").readMessage(new ByteArrayInputStream(
                    "<message><propertyset name=\"option\">".getBytes("UTF-8")));
            fail("malformed XML");
        }
        catch (SerializationException expected) {}
        ByteArrayOutputStream closeSignal = new ByteArrayOutputStream();
        // A single int of -1, four bytes long, is the close signal. The reader is expected to
        // raise EOFException for it rather than return a message.
        new DataOutputStream(closeSignal).writeInt(-1);
        try
        {
            new UTF8Serializer().readMessage(new ByteArrayInputStream(closeSignal.toByteArray()));
            fail("close signal");
        }
        catch (EOFException expected) {}
    }

    @Test
    public void errorMessagesAndExceptionsConvertAndPasswordsStayHidden()
    {
        Message error = new Message();
        error.setError("gateway says no");
        // An exception built from an error message takes that text as its own message, and
        // toMessage carries it back as the error.
        MessageProcessingException e = new MessageProcessingException(error);
        assertEquals("gateway says no", e.getMessage());
        assertEquals("gateway says no", e.toMessage().getError());
        assertTrue(MessageProcessingException.isErrorMessage(e.toMessage()));
        assertFalse(MessageProcessingException.isErrorMessage(new Message()));

        Message msg = new Message();
        msg.putContext(Message.CONTEXT_ACCOUNT_PASSWORD, "s3cret");
        msg.putContext(Message.CONTEXT_ACCOUNT_ID, "user");
        String text = msg.toString();
        // toString must replace the password with Message.HIDDEN_PASSWORD while still showing the
        // account id.
        assertFalse(text.contains("s3cret"));
        assertTrue(text.contains(Message.HIDDEN_PASSWORD));
        assertTrue(text.contains("account.id=user"));
        // An empty context must still print its label followed by an empty map.
        assertTrue(new Message().toString().contains("Context:   {}"));
    }
}
