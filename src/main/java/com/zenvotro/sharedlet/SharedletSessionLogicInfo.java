/*
 * Names a session logic by the ID that Sharedlet.getSessionLogic takes.
 */
package com.zenvotro.sharedlet;

public interface SharedletSessionLogicInfo {

    public String getID();
}
