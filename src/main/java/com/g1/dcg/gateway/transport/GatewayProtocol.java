package com.g1.dcg.gateway.transport;

/**
 * Base of the classes that hold a transport protocol's constants.
 */
public abstract class GatewayProtocol
{
}
