/*
 * Holds a user's names, ID and free-form properties. equals and hashCode use the ID alone, so two
 * instances with different names but equal IDs match. toString gives "first last (id)".
 */
package com.zenvotro.sonicmq;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A participant with a name and properties (such as "role"). Users are equal when their IDs are.
 */
public class UserImpl implements User, Serializable {
    private static final long serialVersionUID = 1L;
    private final String firstName;
    private final String lastName;
    private final UserID userID;
    /**
     * A Hashtable, so setProperty with a null name or value throws NullPointerException.
     */
    private final Hashtable properties = new Hashtable();

    public UserImpl(String firstName, String lastName, UserID userID) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.userID = userID;
    }

    public UserID getUserID() {
        return userID;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public boolean equals(Object o) {
        // Accepts any User implementation, comparing through its getUserID.
        return o instanceof User && userID.equals(((User) o).getUserID());
    }

    public int hashCode() {
        return userID.hashCode();
    }

    public String toString() {
        return firstName + " " + lastName + " (" + userID + ")";
    }
}
