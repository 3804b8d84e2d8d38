package com.zenvotro.sonicmq;

import com.zenvotro.concepts.UserID;

import java.io.Serializable;

/**
 * A user's ID. It travels in messages, so copies are equal when their IDs are; toString() is the ID.
 */
public class UserIDImpl implements UserID, Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;

    public UserIDImpl(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof UserID && id.equals(((UserID) o).getID());
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
