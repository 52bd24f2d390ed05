/*
 * Names the string keys and values a client stores through Server.setConnectionProperty before
 * Server.connect, which passes its whole property map to the GatewayConnection it creates.
 */
package com.g1.dcg.client;

/**
 * Properties that are required to connect to the server from the client 
 */
public interface Connection
{
  /**
   * Server.connect treats a missing or blank value as HTTP and trims it. The result must match
   * HTTP, HTTPS, RMI or SOCKET exactly, case included, or a ConfigurationException is thrown. The
   * trimmed value is written back into the map.
   */
  public static final String CONNECTION_TYPE = "connection.type"; 
  
  public static final String HOST = "url.host";
  /**
   * For the RMI type only, Server.connect fills this in with the socket protocol's default port
   * when it is unset.
   */
  public static final String PORT = "url.port";
  public static final String ACCOUNT_ID = "account.ID";
  public static final String ACCOUNT_PASSWORD = "account.password";

  /** 
   * The length of time to wait before timing out the connection to the gateway.
   */
  public static final String CONNECTION_TIMEOUT = "timeout";

  public static final String PROXY_HOST = "proxyHost";
  public static final String PROXY_PORT = "proxyPort";
  public static final String PROXY_USER = "proxyUser";
  public static final String PROXY_PASSWORD = "proxyPassword";

  /** Socket Connection Pool */
  public static final String SOCKET_POOL = "socket.connection.pool";
  /**
   * Server itself never reads the pool keys or the values below; they reach the connection
   * implementation only through the shared map.
   */
  public static final String SOCKET_POOL_MAX_ACTIVE = "socket.connection.pool.maxActive";
  public static final String SOCKET_POOL_MAX_IDLE = "socket.connection.pool.maxIdle";
  public static final String SOCKET_POOL_MAX_TOTAL = "socket.connection.pool.maxTotal";
  public static final String SOCKET_POOL_MAX_WAIT = "socket.connection.pool.maxWait";
  public static final String SOCKET_POOL_MIN_EVICTABLE_IDLE_TIME_MILLIS = "socket.connection.pool.minEvictableIdleTimeMillis";
  public static final String SOCKET_POOL_MIN_IDLE = "socket.connection.pool.minIdle";
  public static final String SOCKET_POOL_NUM_TESTS_PER_EVICTION_RUN = "socket.connection.pool.numTestsPerEvictionRun";
  public static final String SOCKET_POOL_TEST_ON_BORROW = "socket.connection.pool.testOnBorrow";
  public static final String SOCKET_POOL_TEST_ON_RETURN = "socket.connection.pool.testOnReturn";
  public static final String SOCKET_POOL_TEST_WHILE_IDLE = "socket.connection.pool.testWhileIdle";
  public static final String SOCKET_POOL_TIME_BETWEEN_EVICTION_RUNS_MILLIS = "socket.connection.pool.timeBetweenEvictionRunsMillis";
  public static final String SOCKET_POOL_WHEN_EXHAUSTED_ACTION = "socket.connection.pool.whenExhaustedAction";

  public static final String SOCKET_POOL_WHEN_EXHAUSTED_BLOCK = "WHEN_EXHAUSTED_BLOCK";
  public static final String SOCKET_POOL_WHEN_EXHAUSTED_FAIL = "WHEN_EXHAUSTED_FAIL";
  public static final String SOCKET_POOL_WHEN_EXHAUSTED_GROW = "WHEN_EXHAUSTED_GROW";
  
  /**
   * Like the pool keys, these are not checked by Server.connect.
   */
  public static final String MESSAGE_SERIALIZATION = "message.serialization";
  public static final String MESSAGE_ENCODING = "message.encoding";
  
  public static final String PATH = "url.path";
}
