/*
 * Non-visual sharedlet logic; NotesLogic's shutdown, for one, removes its capability listener.
 */
package com.zenvotro.sharedlet;

public interface SharedletSessionLogic {

    public void shutdown();
}
