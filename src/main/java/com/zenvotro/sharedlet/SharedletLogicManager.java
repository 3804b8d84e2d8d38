/*
 * Holds the session logics of added sharedlets: getLogic returns one per logic info, and
 * getSessionLogics returns those of a MIME type.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

public interface SharedletLogicManager {

    public SharedletManager getManager();

    public void addSharedlet(SharedletInfo info);

    public void removeSharedlet(SharedletInfo info);

    public SharedletSessionLogic getLogic(SharedletSessionLogicInfo logicInfo);

    public Vector getSessionLogics(String sharedletMimeType);
}
