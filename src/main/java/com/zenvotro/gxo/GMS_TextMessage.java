/*
 * The message kind 1 creates, carrying a string body.
 */
package com.zenvotro.gxo;

public interface GMS_TextMessage extends GMS_Message {

    public String getText() throws GXO_Exception;

    public void setText(String text) throws GXO_Exception;
}
