/*
 * Keeps the broker settings and one JMS connection that every stream it creates shares.
 * createStream records each stream name so a duplicate is refused, and opens the connection;
 * publishers and subscribers later fetch it through connection(). dispose closes the connection
 * and forgets the names, and the next call to connection() opens a fresh one. Every method locks
 * the factory, so connection() called from createStream or getConnectionID reuses the same
 * monitor.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import org.apache.activemq.ActiveMQConnectionFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Streams over the JMS topics of an ActiveMQ broker at tcp://host:port. The connection is opened
 * on the first createStream; "userid" is the user whose addressed messages this factory's
 * subscribers receive.
 */
public class GMS_StreamFactoryImpl implements GMS_StreamFactory {
    /**
     * "host" and "port" are read when the connection opens and "userid" when a subscriber is
     * created, so a later change reaches only later connections and subscribers.
     */
    private final Map properties = new HashMap();
    /**
     * Holds names only, so a second stream of the same name is refused until dispose clears the
     * set.
     */
    private final Set streams = new HashSet();
    private Connection connection;

    public synchronized void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public synchronized GMS_Stream createStream(String name, Hashtable properties) throws GXO_Exception {
        if (streams.contains(name)) {
            throw new GXO_Exception("Stream " + name + " already exists");
        }
        connection();
        streams.add(name);
        return new GMS_StreamImpl(this, name);
    }

    public synchronized String getConnectionID() throws GXO_Exception {
        try {
            return connection().getClientID();
        } catch (JMSException e) {
            throw new GXO_Exception("Unable to get the connection ID", e);
        }
    }

    public synchronized void dispose() {
        streams.clear();
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                LogManager.err("GMS", "Unable to close the connection", e);
            }
            connection = null;
        }
    }

    /** The started connection, opened on first use. */
    synchronized Connection connection() throws GXO_Exception {
        if (connection == null) {
            String url = "tcp://" + properties.get("host") + ":" + properties.get("port");
            try {
                ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(url);
                // object messages carry Hashtables, Vectors and the client's own classes
                factory.setTrustedPackages(Arrays.asList("java.lang", "java.util", "com.zenvotro"));
                connection = factory.createConnection();
                connection.start();
            } catch (JMSException e) {
                // Cleared so that no connection is cached when start fails, and the next call
                // tries again.
                connection = null;
                throw new GXO_Exception("Unable to connect to " + url, e);
            }
        }
        return connection;
    }

    synchronized String getUserID() {
        return (String) properties.get("userid");
    }
}
