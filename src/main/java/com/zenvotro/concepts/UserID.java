/*
 * A user's string identity, taken by remote capability calls and selectors.
 */
package com.zenvotro.concepts;

public interface UserID {

    public String getID();
}
