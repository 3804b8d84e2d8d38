/*
 * A session's identity as a string, returned by SessionManager.getSessionID.
 */
package com.zenvotro.concepts;

public interface SessionID {

    public String getID();
}
