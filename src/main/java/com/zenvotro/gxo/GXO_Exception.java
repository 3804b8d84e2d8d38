package com.zenvotro.gxo;

/**
 * Raised by the group messaging API when a stream, message or delivery fails.
 */
public class GXO_Exception extends Exception {

    public GXO_Exception(String msg) {
        super(msg);
    }

    public GXO_Exception(String msg, Throwable cause) {
        super(msg, cause);
    }
}
