package com.zenvotro.sharedlet;

import java.util.Vector;

/**
 * Describes a sharedlet. Its view, logic and sharedlet classes are named after the info classes
 * less "Info".
 */
public interface SharedletInfo {

    public String getMIMEType();

    public String getVersion();

    public String getDescription();

    /** @return the SharedletViewInfos */
    public Vector getViewInfos();

    /** @return the SharedletSessionLogicInfos */
    public Vector getLogicInfos();

    /** @return the SharedletRoleInfos */
    public Vector getRoleInfos();

    /** @return the ModeratableElementInfos */
    public Vector getModeratableInfos();

    /** @return the document extensions handled, "*" for any */
    public String[] getSupportedDocumentTypes();
}
