package com.zenvotro.gxo;

/**
 * Receives a stream's messages on a delivery thread: requests go to onRequest, the rest to
 * onMessage.
 */
public interface GMS_MessageListener {

    public void onMessage(GMS_Message message);

    public void onRequest(GMS_Message request, GMS_MessageReplyer replyer);
}
