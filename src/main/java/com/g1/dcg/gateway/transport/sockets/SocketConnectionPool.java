/*
 * Holds one process-wide keyed pool of DefaultSocketConnection objects, keyed by remote address,
 * that PooledSocketConnection borrows from and returns to. The private constructor installs
 * SocketConnectionObjectFactory, which creates, validates and destroys the connections, and then
 * applies fixed defaults. initialize can override any of those defaults from a property map.
 * Because getPool returns the same instance every time, settings made by initialize apply to every
 * caller sharing the pool.
 */
package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConfigurationException;
import com.g1.dcg.client.Connection;

import java.util.Map;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Manages a pool of socket-based connections for socket based clients. Each
 * socket connection is associated with a particular host/port endpoint.
 *
 * This object is configured using the configuration properties passed to
 * initialize().
 *
 */
public class SocketConnectionPool
        extends GenericKeyedObjectPool
        implements Connection {
    
    /**
     * Under the pool library's rules a negative limit means no limit. By default, active and idle
     * counts per key and the overall total are therefore unbounded, and a negative maxWait lets a
     * blocked borrow wait indefinitely.
     */
    private static final int DEFAULT_MAX_ACTIVE = -1;
    private static final int DEFAULT_MAX_IDLE = -1;
    private static final int DEFAULT_MAX_TOTAL = -1;
    private static final int DEFAULT_MAX_WAIT = -1;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, so an idle connection becomes eligible for eviction after 30
     * minutes.
     */
    private static final int DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS = 1000 * 60 * 30;
    private static final int DEFAULT_MIN_IDLE = 0;
    /**
     * A negative value -n makes each eviction run test about 1/n of the idle objects, so -1
     * examines all of them.
     */
    private static final int DEFAULT_NUM_TESTS_PER_EVICTION_RUN = -1;
    /**
     * On each borrow the factory's validateObject checks that the socket is connected; a
     * connection that fails the check is destroyed instead of being handed out.
     */
    private static final boolean DEFAULT_TEST_ON_BORROW = true;
    private static final boolean DEFAULT_TEST_ON_RETURN = false;
    private static final boolean DEFAULT_TEST_WHILE_IDLE = false;
    /**
     * 1000 * 60 * 5 = 300,000 ms. Because this is positive, an evictor runs every 5 minutes and
     * removes connections idle for at least the 30 minutes above; with minIdle at 0 it creates no
     * replacements.
     */
    private static final int DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS = 1000 * 60 * 5;
    // Block when exhausted
    private static final byte DEFAULT_WHEN_EXHAUSTED_ACTION = WHEN_EXHAUSTED_BLOCK;
    
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static SocketConnectionPool instance = new SocketConnectionPool();

    /**
     * Returns the single static pool instance
     */
    public static SocketConnectionPool getPool() {

        return instance;
    }

    private SocketConnectionPool() {

        // Each set call below overrides the library's own default, so these constants hold until
        // initialize changes them.
        super(new SocketConnectionObjectFactory());

        setMaxActive(DEFAULT_MAX_ACTIVE);
        setMaxIdle(DEFAULT_MAX_IDLE);
        setMaxTotal(DEFAULT_MAX_TOTAL);
        setMaxWait(DEFAULT_MAX_WAIT);
        setMinEvictableIdleTimeMillis(DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS);
        setMinIdle(DEFAULT_MIN_IDLE);
        setNumTestsPerEvictionRun(DEFAULT_NUM_TESTS_PER_EVICTION_RUN);
        setTestOnBorrow(DEFAULT_TEST_ON_BORROW);
        setTestOnReturn(DEFAULT_TEST_ON_RETURN);
        setTestWhileIdle(DEFAULT_TEST_WHILE_IDLE);
        setTimeBetweenEvictionRunsMillis(DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS);
        setWhenExhaustedAction(DEFAULT_WHEN_EXHAUSTED_ACTION);
    }

    /**
     * This private method performs a 'null' safe trim() operation
     */
    private String trim(Object value) {

        // Values must be Strings or null; anything else fails the cast with ClassCastException.
        return value == null ? null : ((String)value).trim();
    }

    /**
     * Initialize the object pool using the given properties.
     *
     * The supported properties are:
     *
     * socket.connection.pool.maxActive
     * socket.connection.pool.maxIdle
     * socket.connection.pool.maxTotal
     * socket.connection.pool.maxWait
     * socket.connection.pool.minEvictableIdleTimeMillis
     * socket.connection.pool.minIdle
     * socket.connection.pool.numTestsPerEvictionRun
     * socket.connection.pool.testOnBorrow
     * socket.connection.pool.testOnReturn
     * socket.connection.pool.testWhileIdle
     * socket.connection.pool.timeBetweenEvictionRunsMillis
     * socket.connection.pool.whenExhaustedAction
     *
     * @param properties map that contains valid pooling properties
     */    
    public void initialize(Map properties)
            throws ConfigurationException {

        // Set the maxActive
        String value = trim(properties.get(SOCKET_POOL_MAX_ACTIVE));

        // Each key is optional, and an absent key leaves the current setting. Keys are applied one
        // after another, so a bad value throws after earlier settings have already changed. A
        // present but blank value trims to empty, which parseInt rejects, so it is reported as
        // invalid rather than skipped.
        if (value != null) {

            try {
                // Example: " 25 " trims to "25" and sets 25. "25x", or a number beyond int range,
                // throws NumberFormatException, which becomes a ConfigurationException with the
                // cause kept.
                setMaxActive(Integer.parseInt(value));

            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_MAX_ACTIVE + "' of: "
                            + value, e);
            }
        }

        // Set the maxIdle
        value = trim(properties.get(SOCKET_POOL_MAX_IDLE));

        if (value != null) {

            try {
                setMaxIdle(Integer.parseInt(value));

            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_MAX_IDLE + "' of: "
                            + value, e);
            }
        }

        // Set the maxTotal
        value = trim(properties.get(SOCKET_POOL_MAX_TOTAL));

        if (value != null) {

            try {
                setMaxTotal(Integer.parseInt(value));

            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_MAX_TOTAL + "' of: " + value,
                        e);
            }
        }
        
        // Set the maxWait
        value = trim(properties.get(SOCKET_POOL_MAX_WAIT));

        if (value != null) {

            try {
                // A value of 0 or less makes a blocked borrow wait without limit.
                setMaxWait(Integer.parseInt(value));

            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_MAX_WAIT + "' of: " + value,
                        e);
            }
        }

        // Set the minEvictableIdleTimeMillis
        value = trim(properties.get(SOCKET_POOL_MIN_EVICTABLE_IDLE_TIME_MILLIS));

        if (value != null) {

            try {
                // Parsed as a long, so durations beyond int range, such as 3000000000, are
                // accepted.
                setMinEvictableIdleTimeMillis(Long.parseLong(value));

            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_MIN_EVICTABLE_IDLE_TIME_MILLIS + "' of: " + value,
                        e);
            }
        }

        // Set the minIdle
        value = trim(properties.get(SOCKET_POOL_MIN_IDLE));

        if (value != null) {

            try {
                setMinIdle(Integer.parseInt(value));

            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_MIN_IDLE + "' of: " + value,
                        e);
            }
        }

        // Set the numTestsPerEvictionRun
        value = trim(properties.get(SOCKET_POOL_NUM_TESTS_PER_EVICTION_RUN));

        if (value != null) {

            try {
                setNumTestsPerEvictionRun(Integer.parseInt(value));

            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_NUM_TESTS_PER_EVICTION_RUN + "' of: " + value,
                        e);
            }
        }        

        // Set the testOnBorrow
        value = trim(properties.get(SOCKET_POOL_TEST_ON_BORROW));

        if (value != null) {

            try {
                // Boolean.valueOf yields true only for "true" in any letter case; every other
                // text, blank included, sets false rather than raising an error.
                setTestOnBorrow(Boolean.valueOf(value).booleanValue());

            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_TEST_ON_BORROW + "' of: " + value,
                        e);
            }
        }

        // Set the testOnReturn
        value = trim(properties.get(SOCKET_POOL_TEST_ON_RETURN));

        if (value != null) {

            try {
                setTestOnReturn(Boolean.valueOf(value).booleanValue());

            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_TEST_ON_RETURN + "' of: " + value,
                        e);
            }
        }

         // Set the testWhileIdle
        value = trim(properties.get(SOCKET_POOL_TEST_WHILE_IDLE));

        if (value != null) {

            try {
                setTestWhileIdle(Boolean.valueOf(value).booleanValue());

            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_TEST_WHILE_IDLE + "' of: " + value,
                        e);
            }
        }

        // Set the timeBetweenEvictionRunsMillis
        value = trim(properties.get(SOCKET_POOL_TIME_BETWEEN_EVICTION_RUNS_MILLIS));

        if (value != null) {

            try {
                // A value of 0 or less means no evictor runs, so minEvictableIdleTimeMillis then
                // has no effect.
                setTimeBetweenEvictionRunsMillis(Long.parseLong(value));

            } catch (NumberFormatException e) {
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_TIME_BETWEEN_EVICTION_RUNS_MILLIS + "' of: " + value,
                        e);
            }
        }

        // Set the whenExhaustedAction
        value = trim(properties.get(SOCKET_POOL_WHEN_EXHAUSTED_ACTION));

        // The value is trimmed before matching, so surrounding spaces are allowed. BLOCK waits up
        // to maxWait. FAIL makes borrow throw NoSuchElementException, which PooledSocketConnection
        // reports as no connections available. GROW creates a connection beyond maxActive.
        if (value != null) {

            // Names must match exactly, case included.
            if (SOCKET_POOL_WHEN_EXHAUSTED_BLOCK.equals(value)) {
                setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);

            } else if (SOCKET_POOL_WHEN_EXHAUSTED_FAIL.equals(value)) {
                setWhenExhaustedAction(WHEN_EXHAUSTED_FAIL);

            } else if (SOCKET_POOL_WHEN_EXHAUSTED_GROW.equals(value)) {
                setWhenExhaustedAction(WHEN_EXHAUSTED_GROW);

            } else {
                // Any other name is rejected; unlike the numeric cases there is no cause to
                // attach, since nothing was thrown.
                throw new ConfigurationException(
                        "Invalid value for '" + SOCKET_POOL_WHEN_EXHAUSTED_ACTION + "' of: " + value);
            }
        }
    }
}
