package com.zenvotro.gxo;

import com.zenvotro.concepts.UserID;

/**
 * Selects the subscribers of one user only.
 */
public interface GMS_UserDestinationSelector extends GMS_DestinationSelector {

    public void setUserID(UserID id);

    public void setUserID(String id);
}
