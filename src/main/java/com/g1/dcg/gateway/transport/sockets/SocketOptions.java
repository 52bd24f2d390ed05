/*
 * Holds TCP socket settings with defaults and applies all of them to a given socket in one
 * initialize call. Callers change values through the setters first.
 */
package com.g1.dcg.gateway.transport.sockets;

import java.net.Socket;
import java.net.SocketException;

/**
 * Socket options.
 */
public class SocketOptions {

	private static final boolean DEFAULT_KEEPALIVE = true;
	private static final int DEFAULT_TIMEOUT = 10000;
	/**
	 * A default of 0 means SO_LINGER is on with zero seconds, so close drops unsent data and
	 * resets the connection.
	 */
	private static final int DEFAULT_SOLINGER = 0;
	private static final boolean DEFAULT_TCPNODELAY = false;
	
	
	private boolean keepalive = DEFAULT_KEEPALIVE;
	private int soLinger = DEFAULT_SOLINGER;
	private int soTimeout = DEFAULT_TIMEOUT;
	private boolean tcpNodelay = DEFAULT_TCPNODELAY;

	public void setKeepalive(boolean value) {
		keepalive = value;
	}

	public void setSoLinger(int value) {
		soLinger = value;
	}

	public void setSoTimeout(int value) {
		soTimeout = value;
	}

	
	public void setTcpNodelay(boolean value) {
		tcpNodelay = value;
	}
	
	public void initialize(Socket socket) throws SocketException {
		socket.setKeepAlive(keepalive);
		// A linger value of -1 disables SO_LINGER
		if (soLinger == -1) {
			socket.setSoLinger(false, 0);
		} else {
			socket.setSoLinger(true, soLinger);
		}

		// The timeout is in milliseconds; Socket treats 0 as waiting forever.
		socket.setSoTimeout(soTimeout);
		socket.setTcpNoDelay(tcpNodelay);
	}

}
