/*
 * Holds a moderatable element's name and capability strings, which SharedletRCUtil.setModeratable
 * parses from a comma-separated list.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

class MyModeratableInfo implements ModeratableElementInfo {
    private String name;
    private Vector capabilities;

    MyModeratableInfo(String name, Vector capabilities) {
        this.name = name;
        this.capabilities = capabilities;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored Vector itself, not a copy.
     */
    public Vector getCapabilities() {
        return capabilities;
    }
}
