package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides methods for serializing a message to an output stream in the format defined
 * by the "gateway protocol," and for deserializing a message from an input stream according
 * to the same protocol. By using the Serializer interface, different
 * implementations of the gateway protocol can be applied to data being sent to and from the
 * gateway client.
 */
public interface Serializer
{
    /**
     * Write a message to the provided output stream according to the gateway data protocol.
     * @param msg the message to serialize
     * @param output the output stream to write to
     * @throws SerializationException if a problem occurs translating the message type structures to a
     * data stream
     * @throws IOException if a problem occurs while writing to the output stream
     */
  public void writeMessage(Message msg, OutputStream output) throws SerializationException,IOException;

  /**
   * Reads a message from an input stream according to the gateway data protocol.
   * @param input the input stream to read
   * @return a message constructed from the data stream
   * @throws SerializationException if a problem occurs translating the data stream to the
   * message type structures
   * @throws IOException if a problem occurs while reading from the input stream
   */
  public Message readMessage(InputStream input) throws SerializationException,IOException;
}
