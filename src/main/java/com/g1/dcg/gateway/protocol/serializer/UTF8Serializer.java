/*
 * Writes and reads a Message as a DataOutputStream sequence: option count and key/value pairs, the
 * error string, context count and pairs, then the data table. The table is written as column
 * count, column names, row count and each row's values. Except in version 1.0, each row is
 * followed by a child block: a count, then for each child a name and a nested table in the same
 * layout, recursively. The version is not written to the stream, so both ends must use the same
 * one, and readMessage consumes fields in exactly writeMessage's order.
 */
package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.StatusConverter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Serialization strategy that transmits a message as a binary stream of
 * modified UTF-8 strings and integers, using the gateway protocol.
 */
public class UTF8Serializer implements Serializer
{
    public static final String LATEST_VERSION = "2.0";
    private static final String PRE_SERIALIZE_CHILDREN_VERSION = "1.0";

    private static Set supportedVersions = new HashSet(Arrays.asList(new String[]{
            PRE_SERIALIZE_CHILDREN_VERSION,LATEST_VERSION}));

    private String serializationVersion = LATEST_VERSION;

    private StatusConverter statusConverter = new ClientCompatStatusConverter();

    /**
     * Set by the constructor from the version; it switches child blocks on for both writing and
     * reading.
     */
    boolean serializeChildren = false;

    public UTF8Serializer()
    {
        this(LATEST_VERSION);
    }

    /**
     * Creates a serializer for the given protocol version; child rows are
     * serialized for every version except 1.0.
     */
    public UTF8Serializer(String version)
    {
        // A null or unknown version, such as "3.0", throws IllegalArgumentException.
        if (!supportedVersions.contains(version))
        {
            throw new IllegalArgumentException(
                    "UTF8Serializer version not supported: " + version);
        }
        
        this.serializationVersion = version;
        serializeChildren = !PRE_SERIALIZE_CHILDREN_VERSION
                .equals(serializationVersion);
    }

    public void writeMessage(Message msg, OutputStream output)
            throws SerializationException, IOException
    {
        // Reuses the stream when it is already a DataOutputStream rather than wrapping it twice.
        DataOutputStream ostream = (output instanceof DataOutputStream) ? (DataOutputStream)output
                : new DataOutputStream(output);
        serializeMap(msg.getOptions(), ostream);
        serializeString(msg.getError(), ostream);
        serializeMap(msg.getContext(), ostream);
        serializeDataTable(msg.getDataTable(), ostream);
        // Flushes so the bytes reach the underlying stream and the peer can read the message
        // without the stream being closed.
        ostream.flush();
    }

    public Message readMessage(InputStream input) throws SerializationException,
            IOException
    {
        Message msg = new Message();
        DataInputStream istream = (input instanceof DataInputStream) ? (DataInputStream)input
                : new DataInputStream(input);
        deserializeOptions(msg, istream);
        deserializeError(msg, istream);
        deserializeContext(msg, istream);
        deserializeDataTable(msg.getDataTable(), istream);
        return msg;
    }

    private void deserializeOptions(Message msg, DataInputStream istream)
            throws IOException
    {
        int size = istream.readInt();
        // A count of -1 is taken as the peer ending the exchange and raised as an EOFException;
        // the context count has no such check.
        if (size == -1)
        {
            throw new EOFException("Client Protocol Disconnect");
        }

        for (int i = 0; i < size; i++)
        {
            String key = istream.readUTF();
            String value = istream.readUTF();
            msg.putOption(key, value);
        }
    }

    private void deserializeError(Message msg, DataInputStream istream)
            throws IOException
    {
        String string = istream.readUTF();
        // Null errors are written as an empty string, so an empty string read back means no error
        // and leaves the error unset.
        if (!"".equals(string))
        {
            msg.setError(string);
        }
    }

    private void deserializeContext(Message msg, DataInputStream istream)
            throws IOException
    {
        int size = istream.readInt();
        for (int i = 0; i < size; i++)
        {
            String key = istream.readUTF();
            String value = istream.readUTF();
            msg.putContext(key, value);
        }
    }

    private void deserializeDataTable(DataTable dataTable,
            DataInputStream istream) throws IOException
    {
        int size = istream.readInt();
        for (int i = 0; i < size; i++)
        {
            // Columns are appended to the table handed in, which is the new Message's own table.
            dataTable.addColumn(istream.readUTF());
        }

        int rows = istream.readInt();
        for (int i = 0; i < rows; i++)
        {
            DataRow row = dataTable.newRow();

            // The converter is on the row only while its values are set by index, keeping status
            // 'S' and sending other statuses to StatusConverter.DEFAULT.
            DataRowUtil.setStatusConverter(row, statusConverter);

            for (int j = 0; j < size; j++)
            {
                row.set(j, istream.readUTF());
            }

            DataRowUtil.setStatusConverter(row, null);

            if (serializeChildren)
            {
                // Child blocks sit after the row's values and before the next row, matching
                // serializeDataTable.
                deserializeChildren(row, istream);
            }

            dataTable.addRow(row);
        }
    }

    private void serializeMap(Map map, DataOutputStream ostream)
            throws IOException
    {
        int size = map.size();
        ostream.writeInt(size);

        Set keys = map.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext())
        {
            String key = (String)iter.next();
            // Keys and values are cast to String, so any other type throws ClassCastException;
            // pairs go out in the map's iteration order.
            String value = (String)map.get(key);
            writeUTFtoStream(key, ostream);
            writeUTFtoStream(value, ostream);
        }
    }

    private void serializeString(String string, DataOutputStream ostream)
            throws IOException
    {
        writeUTFtoStream(string, ostream);
    }

    private void writeUTFtoStream(String string, DataOutputStream ostream)
            throws IOException
    {
        // Null becomes an empty string, so null and "" cannot be told apart after reading.
        // writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes.
        if (string == null)
            ostream.writeUTF("");
        else
            ostream.writeUTF(string);
    }

    private void serializeDataTable(DataTable dataTable,
            DataOutputStream ostream) throws IOException
    {
        String[] columns = dataTable.getColumnNames();
        int size = columns.length;
        ostream.writeInt(size);

        for (int i = 0; i < size; i++)
        {
            writeUTFtoStream(columns[i], ostream);
        }

        // The row count is written up front, so it must match the number of rows the iterator
        // yields.
        ostream.writeInt(dataTable.getRowCount());
        Iterator rows = dataTable.iterator();
        while (rows.hasNext())
        {
            DataRow row = (DataRow)rows.next();
            for (int i = 0; i < size; i++)
            {
                writeUTFtoStream(row.get(i), ostream);
            }

            if (serializeChildren)
            {
                serializeChildren(row, ostream);
            }
        }
    }

    private void serializeChildren(DataRow parentRow, DataOutputStream ostream)
            throws IOException
    {
        Set names = parentRow.listChildNames();

        if (names != null && names.size() != 0)
        {
            // Example: a row with one child c holding one row ['b'] in column x writes 1, c, then
            // 1, x, 1, b, and for that child row a child count of 0.
            ostream.writeInt(names.size());
            Iterator iter = names.iterator();
            while (iter.hasNext())
            {
                String childName = (String)iter.next();
                ostream.writeUTF(childName);
                serializeDataTable(new DataTable(parentRow
                        .getChildren(childName)), ostream);
            }
        }
        else
        {
            // An empty block still writes 0, so the reader finds a count after each row.
            ostream.writeInt(0);
        }
    }

    private void deserializeChildren(DataRow parentRow, DataInputStream istream)
            throws IOException
    {
        int childCount = istream.readInt();
        if (childCount > 0)
        {
            for (int i = 0; i < childCount; i++)
            {
                String childName = istream.readUTF();
                DataTable childDataTable = new DataTable();
                deserializeDataTable(childDataTable, istream);
                // Each nested table is read in the same column and row layout, including its own
                // child blocks, before it is attached to the parent row by name.
                parentRow.setChildren(childName, childDataTable.getRows());
            }
        }
    }
}
