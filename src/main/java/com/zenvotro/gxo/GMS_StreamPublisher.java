package com.zenvotro.gxo;

public interface GMS_StreamPublisher {

    /**
     * @param kind 1 makes a GMS_TextMessage, 3 a GMS_ObjectMessage
     */
    public GMS_Message createMessage(short priority, short kind) throws GXO_Exception;

    /** Sends to every subscriber of the stream. */
    public void broadcast(GMS_Message message) throws GXO_Exception;

    public void sendMessage(GMS_Message message, GMS_Destination destination) throws GXO_Exception;

    /**
     * Sends a request and waits for its reply.
     * @return the reply, or null when none came within timeout milliseconds
     */
    public GMS_Message request(GMS_Message message, GMS_Destination destination, long timeout)
        throws GXO_Exception;

    /**
     * @param type "GMS_UserDestinationSelector" or "GMS_MulticastDestinationSelector"
     */
    public GMS_DestinationSelector createDestinationSelector(String type) throws GXO_Exception;
}
