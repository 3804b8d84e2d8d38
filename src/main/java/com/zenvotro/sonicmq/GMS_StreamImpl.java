/*
 * Ties a stream name to its factory. Each publisher or subscriber gets its own session on the
 * factory's shared connection. findDestination turns a selector into the user ID that messages
 * carry in the TO property.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_DestinationSelector;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GXO_Exception;

/**
 * A stream is the JMS topic of the same name.
 */
public class GMS_StreamImpl implements GMS_Stream {
    private final GMS_StreamFactoryImpl factory;
    private final String name;

    GMS_StreamImpl(GMS_StreamFactoryImpl factory, String name) {
        this.factory = factory;
        this.name = name;
    }

    public GMS_StreamPublisher createPublisher() throws GXO_Exception {
        return new GMS_StreamPublisherImpl(factory.connection(), name);
    }

    public GMS_StreamSubscriber createSubscriber() throws GXO_Exception {
        return new GMS_StreamSubscriberImpl(factory.connection(), name, factory.getUserID());
    }

    /**
     * A user selector gives its ID, which is null when none was set and then addresses everyone.
     * This package's multicast selector gives null. Any other selector is refused.
     */
    public GMS_Destination findDestination(GMS_DestinationSelector selector) throws GXO_Exception {
        if (selector instanceof GMS_UserDestinationSelectorImpl) {
            return new GMS_DestinationImpl(((GMS_UserDestinationSelectorImpl) selector).getUserID());
        }
        if (selector instanceof GMS_MulticastDestinationSelector) {
            return new GMS_DestinationImpl(null);
        }
        throw new GXO_Exception("Unknown destination selector " + selector);
    }
}
