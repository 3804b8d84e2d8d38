package com.zenvotro.concepts;

/**
 * A participant of a meeting.
 */
public interface User {

    public UserID getUserID();

    public Object getProperty(String name);

    public void setProperty(String name, Object value);
}
