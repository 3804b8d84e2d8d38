package com.zenvotro.sharedlet;

import java.net.URL;

/**
 * Hands a document to the sharedlet that handles its type.
 */
public interface LauncherService extends SharedletService {

    /**
     * @return false when no sharedlet handles the document's type
     */
    public boolean launch(URL url) throws PermissionDeniedException;

    public String getExtension(URL url);
}
