/*
 * A stream message with string-valued properties to set, Object-valued ones to read, and a
 * priority.
 */
package com.zenvotro.gxo;

public interface GMS_Message {

    public Object getProperty(String name) throws GXO_Exception;

    public void setProperty(String name, String value) throws GXO_Exception;

    public void setPriority(int priority) throws GXO_Exception;
}
