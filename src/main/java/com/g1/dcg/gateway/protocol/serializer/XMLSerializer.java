/*
 * Writes a Message as a UTF-8 XML document and parses one back with a SAX handler chosen by
 * protocol version. The document holds an option property set, an error property set when an error
 * is present, a context property set and a dataset of columns and records. Under the latest
 * version, each record may nest named child datasets, which writeDataTable emits by recursion.
 * Every attribute value passes through escape so that it parses back to the same string.
 */
package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serialization strategy that transmits a message as a UTF-8 XML document, read back with
 * MessageHandler (2.0, child tables included) or MessageHandlerV1 (1.0, no child tables).
 */
public class XMLSerializer implements Serializer
{
    /**
     * True only for the latest version; it decides both whether child tables are written and which
     * handler reads a document.
     */
    private boolean serializeChildren;

    /**
     * Creates a serializer for protocol version "1.0" or "2.0".
     *
     * @throws IllegalArgumentException for any other version, null included
     */
    public XMLSerializer(String version)
    {
        // Each comparison calls equals on the constant side, so a null version fails both tests
        // and is rejected with IllegalArgumentException instead of throwing a
        // NullPointerException.
        if (!"1.0".equals(version) && !UTF8Serializer.LATEST_VERSION.equals(version))
        {
            throw new IllegalArgumentException(
                    "XMLSerializer version not supported: " + version);
        }
        serializeChildren = UTF8Serializer.LATEST_VERSION.equals(version);
    }

    /**
     * Writes options, the error if set, context and the data table; the stream is flushed,
     * not closed.
     */
    public void writeMessage(Message msg, OutputStream output)
            throws SerializationException, IOException
    {
        // The writer is never closed, because closing it would also close the caller's stream. The
        // flush at the end is what pushes its buffered bytes out.
        Writer out = new OutputStreamWriter(output, "UTF-8");
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<message>\n");
        writePropertySet("option", msg.getOptions(), out);
        // The error is written only when it is set, as a property set holding the single key
        // "error.message".
        if (msg.getError() != null)
        {
            out.write("<propertyset name=\"error\"><property key=\"error.message\" value=\""
                    + escape(msg.getError()) + "\"/></propertyset>\n");
        }
        writePropertySet("context", msg.getContext(), out);
        writeDataTable(msg.getDataTable(), out);
        out.write("</message>\n");
        out.flush();
    }

    /**
     * Parses one document from the stream.
     */
    public Message readMessage(InputStream input) throws SerializationException,
            IOException
    {
        try
        {
            // A new handler is made for each call, so no parse state carries over from one message
            // to the next.
            if (serializeChildren)
            {
                MessageHandler handler = new MessageHandler();
                parse(input, handler);
                return handler.getMessage();
            }
            MessageHandlerV1 handler = new MessageHandlerV1();
            parse(input, handler);
            return handler.getMessage();
        }
        catch (SAXException e)
        {
            // Both parse failures and parser-setup failures are rewrapped, so callers only have to
            // handle SerializationException or IOException.
            throw new SerializationException("Malformed message: " + e.getMessage(), e);
        }
        catch (ParserConfigurationException e)
        {
            throw new SerializationException("No XML parser: " + e.getMessage(), e);
        }
    }

    private void parse(InputStream input, DefaultHandler handler)
            throws SAXException, ParserConfigurationException, IOException
    {
        SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
    }

    private void writePropertySet(String name, Map map, Writer out)
            throws IOException
    {
        out.write("<propertyset name=\"" + name + "\">");
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            // Keys and values are cast to String, so the option and context maps must hold only
            // strings.
            out.write("<property key=\"" + escape((String)entry.getKey()) + "\" value=\""
                    + escape((String)entry.getValue()) + "\"/>");
        }
        out.write("</propertyset>\n");
    }

    private void writeDataTable(DataTable dataTable, Writer out)
            throws IOException
    {
        out.write("<dataset>");
        String[] columns = dataTable.getColumnNames();
        for (int i = 0; i < columns.length; i++)
        {
            out.write("<column name=\"" + escape(columns[i]) + "\"/>");
        }
        Iterator rows = dataTable.iterator();
        while (rows.hasNext())
        {
            DataRow row = (DataRow)rows.next();
            out.write("\n<record>");
            // Fields are written by column index, one per column of this table, and are read back
            // in the same order.
            for (int i = 0; i < columns.length; i++)
            {
                out.write("<field value=\"" + escape(row.get(i)) + "\"/>");
            }
            // Under 1.0, or for a row with no children, the children element is left out entirely.
            if (serializeChildren && !row.listChildNames().isEmpty())
            {
                out.write("<children>");
                Iterator names = row.listChildNames().iterator();
                while (names.hasNext())
                {
                    String childName = (String)names.next();
                    out.write("<child name=\"" + escape(childName) + "\">");
                    // The child rows are wrapped in a new table whose columns come from the first
                    // child row, so an empty child list writes a dataset with no columns and no
                    // records. For example, a child "items" with one row "c1" writes <child
                    // name="items"><dataset><column name="item"/>, followed by that record.
                    writeDataTable(new DataTable(row.getChildren(childName)), out);
                    out.write("</child>");
                }
                out.write("</children>");
            }
            out.write("</record>");
        }
        out.write("</dataset>\n");
    }

    /**
     * Escapes an attribute value so that it reads back unchanged; null is written as "".
     */
    private String escape(String value)
    {
        // Null is written as an empty attribute, so in the document it cannot be told apart from
        // an empty string.
        if (value == null)
            return "";
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            // Line breaks and tabs become character references because an XML parser normalizes
            // literal ones in attribute values to spaces. For example, "a\tb" is written as a&#9;b
            // and reads back with its tab.
            case '\n': sb.append("&#10;"); break;
            case '\r': sb.append("&#13;"); break;
            case '\t': sb.append("&#9;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
