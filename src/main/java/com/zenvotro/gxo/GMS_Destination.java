package com.zenvotro.gxo;

/**
 * Where a message sent with sendMessage or request goes, found through a selector.
 */
public interface GMS_Destination {
}
