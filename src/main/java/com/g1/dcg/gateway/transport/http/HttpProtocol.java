package com.g1.dcg.gateway.transport.http;

import com.g1.dcg.gateway.transport.GatewayProtocol;

/**
 * This class contains the constants associated with the HTTP based
 * protocol used by the client and gateway to communicate.
 *
 */
public abstract class HttpProtocol extends GatewayProtocol {

    // The default http port
    public static final int DEFAULT_HTTP_PORT = 8080;

    // The default https port
    public static final int DEFAULT_HTTPS_PORT = 443;

    // Standard prefix for local headers
    public static final String LOCAL_HEADER_PREFIX = "x-g1-";

    // Message encoding header
    public static final String ENCODING_HEADER =
            LOCAL_HEADER_PREFIX + "message-encoding";

    // Message serialization header
    public static final String SERIALIZATION_HEADER =
            LOCAL_HEADER_PREFIX + "message-serialization";

    // Clear message encoding header value
    public static final String CLEAR_ENCODING = "clear";

    // Base 64 message encoding header value
    public static final String BASE64_ENCODING = "base64";

    // Compressed message encoding header value
    public static final String COMPRESSED_ENCODING = "compressed";

    // Encrypted message encoding header value
    public static final String ENCRYPTED_ENCODING = "encrypted";

    // The default encoding is 'clear'
    public static final String DEFAULT_ENCODING = CLEAR_ENCODING;

    // Over the wire standard XML format
    public static final String G1_XML_SERIALIZATION = "g1-xml";

    // The default serialization is "g1-xml"
    public static final String DEFAULT_SERIALIZATION = G1_XML_SERIALIZATION;

    // Over the wire http content type
    public static final String CONTENT_TYPE = "text/xml";

    // Over the wire character encoding
    public static final String CHARACTER_ENCODING = "UTF-8";

    // Key into the connection property map for the server's relative URL
    public static final String KEY_SERVER_URI_PROPERTY = "server.relativeURL";

    // Key into the map of properties to lookup the message encoding
    public static final String KEY_ENCODING_PROPERTY = "encoding";

    // Key into the map of properties to lookup the message serialization
    public static final String KEY_SERIALIZATION_PROPERTY = "serialization";

}
