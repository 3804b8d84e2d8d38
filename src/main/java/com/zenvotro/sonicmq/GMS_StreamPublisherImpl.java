/*
 * Sends the stream's messages onto its topic through one session and one producer with no fixed
 * destination. broadcast and sendMessage differ only in the user ID written into the TO property,
 * which subscriber selectors match. request adds a temporary queue as reply-to and blocks for one
 * reply. createMessage and createDestinationSelector build the objects that the other methods
 * expect, since they cast them to this package's classes.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_DestinationSelector;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.Topic;

/**
 * Publishes on the stream's topic. It is used from several threads, so its session is used under
 * the publisher's lock; a request waits for its reply on a session of its own.
 */
public class GMS_StreamPublisherImpl implements GMS_StreamPublisher {
    private final Connection connection;
    private final Session session;
    private final MessageProducer producer;
    private final Topic topic;

    GMS_StreamPublisherImpl(Connection connection, String stream) throws GXO_Exception {
        this.connection = connection;
        try {
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // No fixed destination, so each send names its own.
            producer = session.createProducer(null);
            topic = session.createTopic(stream);
        } catch (JMSException e) {
            throw new GXO_Exception("Unable to publish on " + stream, e);
        }
    }

    public GMS_Message createMessage(short priority, short kind) throws GXO_Exception {
        GMS_MessageImpl message;
        // Kind 1 is a text message and kind 3 an object message; both stay empty until set.
        if (kind == 1) {
            message = new GMS_TextMessageImpl(null);
        } else if (kind == 3) {
            message = new GMS_ObjectMessageImpl(null);
        } else {
            throw new GXO_Exception("Unknown message kind " + kind);
        }
        message.setPriority(priority);
        return message;
    }

    /**
     * There is no addressee, so no TO property is set and the "IS NULL" branch of every
     * subscriber's selector matches.
     */
    public synchronized void broadcast(GMS_Message message) throws GXO_Exception {
        ((GMS_MessageImpl) message).send(session, producer, topic, null, null);
    }

    /**
     * A destination from the multicast selector carries a null user ID and so reaches everyone, as
     * broadcast does.
     */
    public synchronized void sendMessage(GMS_Message message, GMS_Destination destination) throws GXO_Exception {
        ((GMS_MessageImpl) message).send(session, producer, topic, ((GMS_DestinationImpl) destination).getUserID(), null);
    }

    /**
     * Not synchronized, because it works on a session of its own: a long wait never holds the
     * publisher lock, and concurrent requests each read only their own reply queue.
     */
    public GMS_Message request(GMS_Message message, GMS_Destination destination, long timeout)
        throws GXO_Exception {
        Session requestSession = null;
        try {
            requestSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            TemporaryQueue replies = requestSession.createTemporaryQueue();
            MessageConsumer consumer = requestSession.createConsumer(replies);
            ((GMS_MessageImpl) message).send(requestSession, requestSession.createProducer(null), topic,
                ((GMS_DestinationImpl) destination).getUserID(), replies);
            // Waits at most timeout milliseconds, and zero waits without limit, per JMS. On expiry
            // reply is null and the method returns null.
            Message reply = consumer.receive(timeout);
            consumer.close();
            replies.delete();
            return reply == null ? null : GMS_MessageImpl.received(reply);
        } catch (JMSException e) {
            throw new GXO_Exception("Request to " + destination + " failed", e);
        } finally {
            // Closing the session also releases its producer and consumer, on success and on
            // failure alike.
            if (requestSession != null) {
                try {
                    requestSession.close();
                } catch (JMSException e) {
                    LogManager.err("GMS", "Unable to close the request session", e);
                }
            }
        }
    }

    public GMS_DestinationSelector createDestinationSelector(String type) throws GXO_Exception {
        if (type.equals("GMS_UserDestinationSelector")) {
            return new GMS_UserDestinationSelectorImpl();
        }
        if (type.equals("GMS_MulticastDestinationSelector")) {
            return new GMS_MulticastDestinationSelector();
        }
        throw new GXO_Exception("Unknown destination selector type " + type);
    }
}
