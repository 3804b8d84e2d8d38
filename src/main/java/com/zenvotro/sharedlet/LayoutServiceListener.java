/*
 * VCMain implements this to shut the framework down and exit.
 */
package com.zenvotro.sharedlet;

public interface LayoutServiceListener {

    public void allWindowsClosed(LayoutServiceEvent e);
}
