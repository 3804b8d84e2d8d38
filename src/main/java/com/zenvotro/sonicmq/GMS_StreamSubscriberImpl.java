/*
 * Consumes the stream's topic on a session of its own, filtered by a message selector on the TO
 * property. Once setMessageListener registers it, JMS calls onMessage on that session's delivery
 * thread. onMessage rebuilds each message and hands requests over with this object as the replyer.
 * reply sends the answer on the same session to the request's reply-to queue, without a TO
 * property.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

/**
 * Receives the stream's messages that are addressed to everyone or to this factory's user, on the
 * delivery thread of its own session, and sends the replies to requests.
 */
public class GMS_StreamSubscriberImpl implements GMS_StreamSubscriber, GMS_MessageReplyer, MessageListener {
    private final Session session;
    private final MessageConsumer consumer;
    private MessageProducer replyProducer;
    private GMS_MessageListener listener;

    GMS_StreamSubscriberImpl(Connection connection, String stream, String userID) throws GXO_Exception {
        // For user "a'b" the selector is GMS_to IS NULL OR GMS_to = 'a''b'; doubling each quote
        // keeps the ID a single string literal.
        String selector = GMS_MessageImpl.TO + " IS NULL OR " + GMS_MessageImpl.TO + " = '"
            + String.valueOf(userID).replace("'", "''") + "'";
        try {
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            consumer = session.createConsumer(session.createTopic(stream), selector);
        } catch (JMSException e) {
            throw new GXO_Exception("Unable to subscribe to " + stream, e);
        }
    }

    public void setMessageListener(GMS_MessageListener listener) throws GXO_Exception {
        // Stored before registering, so the first delivery already finds the listener.
        this.listener = listener;
        try {
            consumer.setMessageListener(this);
        } catch (JMSException e) {
            throw new GXO_Exception("Unable to listen", e);
        }
    }

    /** Requests (messages with a reply-to) go to onRequest, the others to onMessage. */
    public void onMessage(Message message) {
        try {
            GMS_MessageImpl received = GMS_MessageImpl.received(message);
            if (received.getReplyTo() != null) {
                listener.onRequest(received, this);
            } else {
                listener.onMessage(received);
            }
        } catch (Exception e) {
            // a listener failure must not make JMS deliver the message again
            LogManager.err("GMS", "Unable to deliver " + message, e);
        }
    }

    /**
     * Only a message rebuilt by GMS_MessageImpl.received from a request sent by request carries a
     * reply-to; any other message is refused.
     */
    public synchronized void reply(GMS_Message request, GMS_Message reply) throws GXO_Exception {
        Destination replyTo = ((GMS_MessageImpl) request).getReplyTo();
        if (replyTo == null) {
            throw new GXO_Exception("Not a request: " + request);
        }
        try {
            // Created on the first reply and kept; having no fixed destination, it can answer any
            // request's queue.
            if (replyProducer == null) {
                replyProducer = session.createProducer(null);
            }
        } catch (JMSException e) {
            throw new GXO_Exception("Unable to reply", e);
        }
        ((GMS_MessageImpl) reply).send(session, replyProducer, replyTo, null, null);
    }
}
