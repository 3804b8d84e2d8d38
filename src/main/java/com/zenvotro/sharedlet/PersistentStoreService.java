package com.zenvotro.sharedlet;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files and parameters kept from one session to the next.
 */
public interface PersistentStoreService extends SharedletService {

    public File createTemporaryFile(String fileName) throws IOException;

    public String getTemporaryFileRoot();

    public void setParameter(String key, String value);

    public String getParameter(String key);
}
