package com.zenvotro.sonicmq;

/**
 * Selects every subscriber of the stream.
 */
public class GMS_MulticastDestinationSelector implements com.zenvotro.gxo.GMS_MulticastDestinationSelector {
}
