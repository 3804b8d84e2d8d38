/*
 * Told when a participant joins or leaves; the SessionEvent carries the user.
 */
package com.zenvotro.sharedlet;

public interface SessionListener {

    public void userJoined(SessionEvent e);

    public void userLeft(SessionEvent e);
}
