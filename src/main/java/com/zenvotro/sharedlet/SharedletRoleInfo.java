/*
 * A role by ID with its capabilities, moderatable elements and views, as setRole declares them.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

public interface SharedletRoleInfo {

    public String getID();

    public CapabilityList getRoleCapabilities();

    public Vector getRoleModeratableElements();

    public Vector getRoleViews();
}
