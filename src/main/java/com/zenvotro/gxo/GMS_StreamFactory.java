package com.zenvotro.gxo;

import java.util.Hashtable;

/**
 * Connects to the messaging server ("host", "port", "userid" properties) and creates the named
 * streams of that connection.
 */
public interface GMS_StreamFactory {

    public void setProperty(String name, String value);

    /**
     * Fails when this factory already holds a stream of that name.
     */
    public GMS_Stream createStream(String name, Hashtable properties) throws GXO_Exception;

    public String getConnectionID() throws GXO_Exception;

    public void dispose();
}
