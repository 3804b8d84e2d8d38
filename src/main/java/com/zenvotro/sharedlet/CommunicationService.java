package com.zenvotro.sharedlet;

import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.NamingException;

import java.util.Hashtable;

/**
 *  This interface provides methods to send information to remote instances
 *  of the sharedlet.
 *
 * This is the infrastructure interface for getting GMS streams.
 * You can get a factory to create streams and server instances through
 * getStreamFactory().
 *
 */
public interface CommunicationService extends SharedletService {

    /**
     * @return the ID of the connection that is returned as a String.
     */
    public String getConnectionID();

    /**
     * @return an instance of the stream factory for creating and
     * opening server instances.
     */
    public GMS_StreamFactory getStreamFactory();


    /**
     * This method creates a GMS_Stream object with the specified
     * parameters.
     */
    public GMS_Stream createStream(String url) throws NamingException,
                                                      GXO_Exception;

    /**
     * This method creates a GMS_Stream object with the parameters
     * specified.
     */
    public GMS_Stream createStream(String url, Hashtable envt)
	throws NamingException, GXO_Exception;

    /**
     * This method finds a GMS_Stream object with the specified
     * parameters.
     */
    public GMS_Stream findStream(String url) throws NamingException;

    /**
     * This method finds a GMS_Stream object with the parameters
     * specified.
     */
    public GMS_Stream findStream(String url, Hashtable envt)
	throws NamingException;

}
