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

	public boolean equals(SessionID s) {
		if (s.getID().equals(sessionId))
			return true;
		else
			return false;
	}
}
