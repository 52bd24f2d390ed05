package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.gateway.transport.GatewayProtocol;

/**
 * Defines information about the Socket Gateway Protocol.
 */
public class SocketProtocol 
	extends GatewayProtocol {
		
	public static final int DEFAULT_PORT = 10119;
	
}
