/*
 * Delivers a stream's messages to the listener set on it.
 */
package com.zenvotro.gxo;

public interface GMS_StreamSubscriber {

    public void setMessageListener(GMS_MessageListener listener) throws GXO_Exception;
}
