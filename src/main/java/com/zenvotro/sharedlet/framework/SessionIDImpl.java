/*
 * Holds a session id string. Equality and hash code follow that string, so any SessionID with the
 * same id compares equal, whatever its class.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.SessionID;

public class SessionIDImpl implements SessionID {
	private String sessionId;

	public SessionIDImpl(String id) {
		sessionId = id;
	}

	public String getID() {
		return sessionId;
	}

	public boolean equals(Object o) {
		if (o instanceof SessionID && ((SessionID) o).getID().equals(sessionId))
			return true;
		else
			return false;
	}

	public int hashCode() {
		return sessionId.hashCode();
	}
}
