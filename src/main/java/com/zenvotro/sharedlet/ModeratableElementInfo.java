/*
 * A named moderatable element with its capabilities, as setModeratable declares them.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

public interface ModeratableElementInfo {

    public String getName();

    public Vector getCapabilities();
}
