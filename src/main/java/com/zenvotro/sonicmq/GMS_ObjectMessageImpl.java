/*
 * Holds a serializable payload that create turns into a JMS object message when
 * GMS_MessageImpl.send runs; on receipt, one is built from the object that a JMS ObjectMessage
 * yields.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GXO_Exception;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;

import java.io.Serializable;

public class GMS_ObjectMessageImpl extends GMS_MessageImpl implements GMS_ObjectMessage {
    private Serializable object;

    GMS_ObjectMessageImpl(Serializable object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) throws GXO_Exception {
        // Null passes, and so does any Serializable; anything else is refused here, so the cast
        // below cannot fail.
        if (object != null && !(object instanceof Serializable)) {
            throw new GXO_Exception(object.getClass().getName() + " is not Serializable");
        }
        this.object = (Serializable) object;
    }

    Message create(Session session) throws JMSException {
        return session.createObjectMessage(object);
    }
}
