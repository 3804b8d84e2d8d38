package com.zenvotro.sharedlet;

import java.util.Vector;

class MySharedletRoleInfo implements SharedletRoleInfo {
    private String id;
    private CapabilityList roleCapabilities;
    private Vector views;
    private Vector moderatableElements;

    /**
     * All arguments are kept by reference. SharedletRCUtil holds the same CapabilityList and
     * Vectors in its per-role tables, so a change made through a getter shows there too.
     */
    MySharedletRoleInfo(String id, CapabilityList capabilities,
			Vector views, Vector moderatableElements) {
        this.id = id;
        this.roleCapabilities = capabilities;
        this.views = views;
        this.moderatableElements = moderatableElements;
    }

    /**
     * Returns a unique String identifier that represents the role.
     *
     */
    public String getID() {
        return id;
    }

    /**
     * Method that is used to query the set of sharedlet capabilities
     * associated with this role.
     * @return a CapabilityList that contains sharedlet capabilities
     * typically defined by the specific type of sharedlet for this role
     */
    public CapabilityList getRoleCapabilities() {
        return roleCapabilities;
    }
    /**
     * Method that is used to obtain the list of moderatable element
     * IDs that the role can view and control
     * @return Vector a list of the element IDs as Strings
     */
    public Vector getRoleModeratableElements() {
	// This is an empty Vector, not null, when the role was set with the three-argument setRole.
	return moderatableElements;
    }

    /**
     * Method that is used to obtain the list of views for this role
     * @return Vector a list of view IDs as Strings
     */
    public Vector getRoleViews() {
	return views;
    }
}
