/*
 * Carries a string payload that create turns into a JMS text message. toString puts the text after
 * the class name and properties, e.g. "GMS_TextMessageImpl{} hi".
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_TextMessage;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;

public class GMS_TextMessageImpl extends GMS_MessageImpl implements GMS_TextMessage {
    private String text;

    GMS_TextMessageImpl(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    Message create(Session session) throws JMSException {
        return session.createTextMessage(text);
    }

    public String toString() {
        return super.toString() + " " + text;
    }
}
