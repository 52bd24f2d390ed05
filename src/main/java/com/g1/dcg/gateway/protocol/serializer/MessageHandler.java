/*
 * Rebuilds a Message from SAX events of the XML gateway protocol, including child tables nested
 * under records. startDocument creates the Message, startElement routes properties and opens
 * tables, rows and field lists, and endElement turns each record's collected fields into row
 * values. childDepth counts the open children elements. At depth zero the table, row and
 * fieldValues fields are used; deeper, the stacks hold the innermost child's name, table and field
 * list, plus the records that are still open.
 */
package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.StatusConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Handler used to deserialize the utf-8 xml protocol for Message objects.
 */
public class MessageHandler extends DefaultHandler
{
    private Message message;
    private Map propertySet = new HashMap();
    /**
     * Routes each property to context, options or the error. It is null before any propertyset, so
     * an early property fails with 'Unknown propertySet name: null'.
     */
    private String currentName;
    private DataTable table;
    private DataRow row;
    private List fieldValues = new ArrayList();

    /**
     * Used to build up children
     */
    private int childDepth = 0;
    private Stack childNames = new Stack();
    private Stack childTables = new Stack();
    private Stack childValues = new Stack();
    /**
     * Holds every open record. When a child closes, its own records have already been popped, so
     * the top is the record that owns it.
     */
    private Stack parentRows = new Stack();

    /**
     * Put on each row only while its values are set: status 'S' is kept, and any other status goes
     * to StatusConverter.DEFAULT.
     */
    private StatusConverter statusConverter = new ClientCompatStatusConverter();

    /**
     * Returns the Message object constructed by the deserialization. Must be
     * called after the parsing is complete.
     */
    public Message getMessage()
    {
        return message;
    }

    public void startDocument() throws SAXException
    {
        message = new Message();
    }

    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException
    {
        String eName = getElementName(localName, qName);
        if ("propertyset".equals(eName))
        {
            currentName = attributes.getValue("name");
            propertySet.clear();
        }
        else if ("property".equals(eName))
        {
            String key = attributes.getValue("key");
            String value = attributes.getValue("value");
            if ("context".equals(currentName))
            {
                message.putContext(key, value);
            }
            else if ("option".equals(currentName))
            {
                message.putOption(key, value);
            }
            else if ("error".equals(currentName))
            {
                if ("error.message".equals(key))
                {
                    message.setError(value);
                }
                else
                {
                    throw new SAXException(
                            "Unknown key in Error propertySet: " + key);
                }
            }
            else
            {
                throw new SAXException("Unknown propertySet name: "
                        + currentName);
            }
        }
        else if ("dataset".equals(eName))
        {
            // Depth zero means outside any children element, so this is the message's own table.
            if (childDepth == 0)
            {
                // top-level dataset of the message
                table = new DataTable();
                message.setDataTable(table);
            }
            else
            {
                // a dataset for a child
                childTables.push(new DataTable());
            }
        }
        else if ("column".equals(eName))
        {
            String columnName = attributes.getValue("name");
            DataTable dataTable = (childDepth == 0) ? table
                    : (DataTable)childTables.peek();
            dataTable.addColumn(columnName);
        }
        else if ("record".equals(eName))
        {
            if (childDepth == 0)
            {
                // Kept both in row and on parentRows so that child elements inside it can reach it
                // by peek.
                parentRows.push(row = table.newRow());
            }
            else
            {
                childValues.push(new ArrayList());
                parentRows.push(((DataTable)childTables.peek()).newRow());
            }
        }
        else if ("field".equals(eName))
        {
            String value = attributes.getValue("value");
            // Example: for <record><field value='a'/><children><child name='c'><dataset><column
            // name='x'/><record><field value='b'/></record></dataset></child></children></record>,
            // 'a' goes to fieldValues at depth 0 and 'b' goes to the child record's list at depth
            // 1.
            List values = (childDepth == 0) ? fieldValues : (List)childValues
                    .peek();
            values.add(value);
        }
        else if ("children".equals(eName))
        {
            childDepth++;
        }
        else if ("child".equals(eName))
        {
            childNames.push(attributes.getValue("name"));
        }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        String eName = getElementName(localName, qName);
        if ("record".equals(eName))
        {
            // Popped for every record so the stack stays balanced; at depth zero it is the same
            // object as row.
            DataRow thisRow = (DataRow)parentRows.pop();
            if (childDepth == 0)
            {
                // This is a parent;
                String[] values = (String[])fieldValues
                        .toArray(new String[fieldValues.size()]);
                // Removed right after setValues, so the row keeps no converter once parsed.
                DataRowUtil.setStatusConverter(row, statusConverter);
                row.setValues(values);
                DataRowUtil.setStatusConverter(row, null);
                table.addRow(row);
                fieldValues.clear();
                row = null;
            }
            else
            {
                // record of child
                List childValueList = (List)childValues.pop();
                String[] values = (String[])childValueList
                        .toArray(new String[childValueList.size()]);
                DataRowUtil.setStatusConverter(thisRow, statusConverter);
                thisRow.setValues(values);
                DataRowUtil.setStatusConverter(thisRow, null);
                ((DataTable)childTables.peek()).addRow(thisRow);
            }
        }
        else if ("children".equals(eName))
        {
            childDepth--;
        }
        else if ("child".equals(eName))
        {
            String childName = (String)childNames.pop();
            DataTable childTable = (DataTable)childTables.pop();
            // In the example, 'c' with its table holding row ['b'] attaches to the still-open
            // top-level record, which gets ['a'] when it closes.
            DataRow parentRow = (DataRow)parentRows.peek();
            parentRow.setChildren(childName, childTable.getRows());
        }
    }

    private String getElementName(String localName, String qName)
    {
        String eName = localName;
        // Parsers without namespace support may report an empty localName, so the qualified name
        // is used instead.
        if ("".equals(eName))
            eName = qName;
        return eName;
    }
}
