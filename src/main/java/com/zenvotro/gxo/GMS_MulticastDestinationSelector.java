package com.zenvotro.gxo;

/**
 * Selects every subscriber of the stream.
 */
public interface GMS_MulticastDestinationSelector extends GMS_DestinationSelector {
}
