/*
 * Holds the user ID that GMS_StreamImpl.findDestination reads. Both setters store a plain string,
 * and an unset ID yields a destination for everyone.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_UserDestinationSelector;

/**
 * Selects the subscribers of one user.
 */
public class GMS_UserDestinationSelectorImpl implements GMS_UserDestinationSelector {
    private String userID;

    public void setUserID(UserID id) {
        userID = id.getID();
    }

    public void setUserID(String id) {
        userID = id;
    }

    String getUserID() {
        return userID;
    }
}
