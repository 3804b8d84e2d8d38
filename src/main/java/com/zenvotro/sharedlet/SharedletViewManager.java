/*
 * Maps between views, their infos and their owning sharedlets for the sharedlets added to it, and
 * lists a MIME type's views.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

public interface SharedletViewManager {

    public SharedletManager getManager();

    public void addSharedlet(SharedletInfo info);

    public void removeSharedlet(SharedletInfo info);

    public Vector getViews(String mime);

    public SharedletViewInfo getViewInfo(SharedletView view);

    public SharedletView getView(SharedletViewInfo sharedletViewInfo);

    public Sharedlet getSharedlet(SharedletView view);

    public Sharedlet getSharedlet(SharedletViewInfo vinfo);
}
