package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GXO_Exception;

import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A message held in memory; it becomes a JMS message when sent and is read back from one when
 * received. The addressee's ID travels in the JMS property TO.
 */
public abstract class GMS_MessageImpl implements GMS_Message {
    /** The JMS property holding the addressee's user ID; absent for everyone. */
    static final String TO = "GMS_to";

    private final Map properties = new HashMap();
    private int priority = Message.DEFAULT_PRIORITY;
    private Destination replyTo;

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Where the reply to this received request goes; null when it is no request. */
    Destination getReplyTo() {
        return replyTo;
    }

    abstract Message create(Session session) throws JMSException;

    /**
     * @param to the addressee's user ID, null for everyone
     * @param replyTo where the reply goes when this is a request, else null
     */
    void send(Session session, MessageProducer producer, Destination destination, String to,
              Destination replyTo) throws GXO_Exception {
        try {
            Message message = create(session);
            for (Iterator names = properties.keySet().iterator(); names.hasNext();) {
                String name = (String) names.next();
                message.setObjectProperty(name, properties.get(name));
            }
            if (to != null) {
                message.setStringProperty(TO, to);
            }
            message.setJMSReplyTo(replyTo);
            producer.send(destination, message, DeliveryMode.NON_PERSISTENT, priority, Message.DEFAULT_TIME_TO_LIVE);
        } catch (JMSException e) {
            throw new GXO_Exception("Unable to send to " + destination, e);
        }
    }

    static GMS_MessageImpl received(Message message) throws JMSException {
        GMS_MessageImpl received = message instanceof ObjectMessage
            ? new GMS_ObjectMessageImpl(((ObjectMessage) message).getObject())
            : new GMS_TextMessageImpl(((TextMessage) message).getText());
        for (Enumeration names = message.getPropertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (!name.equals(TO)) {
                received.properties.put(name, message.getObjectProperty(name));
            }
        }
        received.priority = message.getJMSPriority();
        received.replyTo = message.getJMSReplyTo();
        return received;
    }

    public String toString() {
        return getClass().getSimpleName() + properties;
    }
}
