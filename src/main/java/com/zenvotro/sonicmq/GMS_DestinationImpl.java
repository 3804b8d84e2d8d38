package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Destination;

/**
 * The subscribers of one user, or of everyone when the user ID is null.
 */
public class GMS_DestinationImpl implements GMS_Destination {
    private final String userID;

    GMS_DestinationImpl(String userID) {
        this.userID = userID;
    }

    String getUserID() {
        return userID;
    }

    public String toString() {
        return userID == null ? "everyone" : userID;
    }
}
