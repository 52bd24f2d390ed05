/*
 * Rebuilds a Message from SAX events of the XML gateway protocol, using one table and one row at a
 * time. startDocument creates the Message, startElement routes properties and builds columns, rows
 * and field lists, and endElement turns a record's collected fields into its values. No children
 * or child element is matched, so every record and field, however nested, lands in the one current
 * table.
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

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Handler used to deserialize the utf-8 xml protocol for Message objects. This
 * class does not process child records.
 */
public class MessageHandlerV1 extends DefaultHandler
{
  private Message message;
  private Map propertySet = new HashMap();
  private String currentName;
  private DataTable table;
  private DataRow row;
  private List fieldValues = new ArrayList();

  private StatusConverter statusConverter = new ClientCompatStatusConverter();

  /**
   * Returns the Message object constructed by the deserialization.
   * Must be called after the parsing is complete.
   */
  public Message getMessage()
  {
    return message;
  }

  public void startDocument() throws SAXException
  {
    message = new Message();
  }

  public void startElement(String uri,String localName,String qName,Attributes attributes)
    throws SAXException
  {
    String eName = getElementName(localName,qName);
    if ( "propertyset".equals(eName) )
    {
      currentName = attributes.getValue("name");
      propertySet.clear();
    }
    else if ( "property".equals(eName) )
    {
      String key = attributes.getValue("key");
      String value = attributes.getValue("value");
      // Routed by the most recent propertyset name. A property before any propertyset fails with
      // 'Unknown propertySet name: null'.
      if ( "context".equals(currentName) )
      {
        message.putContext(key,value);
      }
      else if ( "option".equals(currentName) )
      {
        message.putOption(key,value);
      }
      else if ( "error".equals(currentName) )
      {
        if ( "error.message".equals(key) )
        {
          message.setError(value);
        }
        else
        {
          throw new SAXException("Unknown key in Error propertySet: "+key);
        }
      }
      else
      {
        throw new SAXException("Unknown propertySet name: "+currentName);
      }
    }
    else if ( "dataset".equals(eName) )
    {
      table = new DataTable();
      message.setDataTable(table);
    }
    else if ( "column".equals(eName) )
    {
      String columnName = attributes.getValue("name");
      table.addColumn(columnName);
    }
    else if ( "record".equals(eName) )
    {
      // Values are not stored in the row until the record ends; fields collect in fieldValues
      // meanwhile.
      row = table.newRow();    
    }
    else if ( "field".equals(eName) )
    {
      String value = attributes.getValue("value");
      fieldValues.add(value);
    }
  }

  public void endElement(String uri,String localName,String qName)
    throws SAXException
  {
    String eName = getElementName(localName,qName);
    if ( "record".equals(eName) )
    {
      String[] values = (String[])fieldValues.toArray(new String[fieldValues.size()]);
      // The converter is set only around setValues, keeping status 'S' unchanged and sending other
      // statuses to StatusConverter.DEFAULT, and is then removed.
      DataRowUtil.setStatusConverter(row, statusConverter);
      row.setValues(values);
      DataRowUtil.setStatusConverter(row, null);
      table.addRow(row);

      // Cleared per record so the next record's fields start again at position zero.
      fieldValues.clear();
      row = null;
    }
  }

  private String getElementName(String localName,String qName)
  {
    String eName = localName;
    // Parsers without namespace support may give an empty localName, so the qualified name is
    // used.
    if ( "".equals(eName) ) eName = qName;
    return eName;
  }
}
