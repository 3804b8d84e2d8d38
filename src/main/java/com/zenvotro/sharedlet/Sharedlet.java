/*
 * A running sharedlet: views and logics are fetched by their info IDs, and documents are loaded
 * into it.
 */
package com.zenvotro.sharedlet;

import java.net.URL;

public interface Sharedlet {

    public SharedletView getView(String viewId);

    public SharedletSessionLogic getSessionLogic(String logicId);

    public void loadDocument(URL toLoad);
}
