package com.zenvotro.gxo;

public interface GMS_ObjectMessage extends GMS_Message {

    public Object getObject() throws GXO_Exception;

    /**
     * @param object a Serializable object (such as a UserID implementation)
     */
    public void setObject(Object object) throws GXO_Exception;
}
