package com.zenvotro.sharedlet;

import java.util.Vector;

/**
 * Loads the sharedlets and gives access to their infos, instances and view and logic managers.
 */
public interface SharedletManager extends SharedletService {

    public SharedletInfo getInfo(Sharedlet sharedlet);

    public SharedletInfo getInfo(String mimeType);

    public Sharedlet getSharedlet(SharedletInfo info);

    public Sharedlet newInstance(String mimeType);

    public SharedletViewManager getViewManager();

    public SharedletLogicManager getLogicManager();

    public Vector getSharedletTypes();

    public Vector getSharedletInfos();
}
