/*
 * Service for the current meeting, found under services/SessionManager. It returns this client's
 * user, the participants, the session ID, named parameters and role IDs by role type. It notifies
 * SessionListeners when users join or leave.
 */
package com.zenvotro.sharedlet;

import com.zenvotro.concepts.SessionID;
import com.zenvotro.concepts.User;

import java.util.Vector;

/**
 * The meeting: this user, the participants and the session's parameters and roles.
 */
public interface SessionManager extends SharedletService {

    public void setSessionParameter(String parameterName, Object parameterValue);

    public void setSessionRole(String roleType, String roleId);

    public void addSessionListener(SessionListener l);

    public void removeSessionListener(SessionListener l);

    public User getMyUser();

    public Object getSessionParameter(String parameterName);

    public Vector getParticipants();

    public String getSessionRoleID(String roleType);

    public SessionID getSessionID();
}
