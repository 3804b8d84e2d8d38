package com.zenvotro.sharedlet;

/**
 * A framework service. It is bound under services/ by the simple name of the interface that
 * directly extends this one.
 */
public interface SharedletService {

    public void init() throws Exception;

    public void suspend();

    public void shutdown();

    public void resume();
}
