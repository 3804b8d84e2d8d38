package com.zenvotro.sharedlet;

import com.zenvotro.concepts.User;

import java.util.EventObject;

/**
 * A user joined or left; the user is the event's source.
 */
public class SessionEvent extends EventObject {

    public SessionEvent(User user) {
        super(user);
    }

    public User getUser() {
        return (User) getSource();
    }
}
