package com.zenvotro.gxo;

/**
 * A named channel that every client of a meeting can publish on and subscribe to.
 */
public interface GMS_Stream {

    public GMS_StreamPublisher createPublisher() throws GXO_Exception;

    public GMS_StreamSubscriber createSubscriber() throws GXO_Exception;

    public GMS_Destination findDestination(GMS_DestinationSelector selector) throws GXO_Exception;
}
