package com.zenvotro.sharedlet;

import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SharedletRCUtil {

    public SharedletRCUtil() {}

    protected void setModeratable(String name, String caps) {
	// The list is comma-separated. StringTokenizer skips empty tokens and does not trim, so "a,,
	// b" gives "a" and " b". Call setCapabilities first, or every token here logs a warning.
	StringTokenizer tokens = new StringTokenizer(caps, ",");
	Vector capabilities = new Vector();

	while (tokens.hasMoreTokens()) {
	    String cap = tokens.nextToken();
	    capabilities.addElement(cap);

	    // An unknown capability is only warned about and is still kept in the list.
	    if (!this.capabilities.contains(cap)) {
		LogManager.warn("SharedletInfo",
				"capability '" + cap
				+ "' not a valid capability for this sharedlet");
	    }
	}

	MyModeratableInfo modInfo = new MyModeratableInfo(name, capabilities);
	// Reusing an element name replaces the earlier info.
	moderatableInfos.put(name, modInfo);
    }

    protected void setRole(String roleName, String roleCap,
			   String views) {
	// An empty string yields an empty moderatable list rather than null.
	setRole(roleName, roleCap, views, "");
    }

    protected void setRole(String name, String capbilities,
			   String views, String moderatable) {
	// Each create call also records its result under this name. Repeating a name overwrites those
	// tables but appends a second entry to roleInfos.
	CapabilityList caps = createCapabilityList(name, capbilities);
	Vector viewList = createViewList(name, views);
        Vector moderatableElements = createModeratableList(name, moderatable);

	roleInfos.addElement(new MySharedletRoleInfo(name, caps, viewList, moderatableElements));
    }

    protected void setCapabilities(String caps) {
	StringTokenizer tokens = new StringTokenizer(caps, ",");

	while (tokens.hasMoreTokens()) {
	    String cap = tokens.nextToken();
	    // Duplicates are kept and nothing is validated here.
	    capabilities.addElement(cap);
	}
    }


    private CapabilityList createCapabilityList(String name, String caps) {
	StringTokenizer tokens = new StringTokenizer(caps, ",");
	CapabilityList cList = new CapabilityList();

	while (tokens.hasMoreTokens()) {
	    String cap = tokens.nextToken();
	    cList.addCapability(cap);
	}

	// The same CapabilityList object is stored here and in the role info.
	roleCapabilities.put(name, cList);
	return cList;
    }


    private Vector createViewList(String name, String viewList) {
	StringTokenizer tokens = new StringTokenizer(viewList, ",");
	Vector vList = new Vector();

	while (tokens.hasMoreTokens()) {
	    String view = tokens.nextToken();
	    vList.addElement(view);
	}

	roleViews.put(name, vList);
	return vList;
    }


    private Vector createModeratableList(String name, String elementIDs) {
	StringTokenizer tokens = new StringTokenizer(elementIDs, ",");
	Vector moderatableElements = new Vector();

	while (tokens.hasMoreTokens()) {
	    String id = tokens.nextToken();
	    moderatableElements.addElement(id);
	}

	roleModeratableElements.put(name, moderatableElements);
	return moderatableElements;
    }


    public Vector getModeratableInfos() {
	// The values are copied into a new Vector so callers cannot alter the table. Their order is
	// unspecified.
	Vector vector = new Vector();
	Enumeration infos = moderatableInfos.elements();
	while (infos.hasMoreElements()) {
	    vector.addElement(infos.nextElement());
	}
	return vector;
    }

    public ModeratableElementInfo getModeratableInfo(String elementID) {
	return (ModeratableElementInfo)moderatableInfos.get(elementID);
    }


    /**
     * Method that is used to obtain the list of roles. A role is
     * a concept defined by the sharedlet developer.
     * Typical examples of roles include "teacher", "instructor"
     * or "manager". The developer can associate capabilities with
     * each role. This method returns a Vector
     * of role IDs that are supported by this sharedlet. A role ID
     * is presented in the returned Vector as a String.
     *
     */
    public Vector getRoles() {
	Vector vector = new Vector();
	// The roles are taken from the keys of roleCapabilities, so each name appears once even if
	// setRole was called for it repeatedly.
	Enumeration roles = roleCapabilities.keys();
	while (roles.hasMoreElements()) {
	    vector.addElement(roles.nextElement());
	}
	return vector;
    }


    public Vector getRoleInfos() {
	// This returns the live Vector, so callers' changes affect this object.
	return roleInfos;
    }



    /**
     * Method that is used to query the 'supported' list of SharedletViews
     * for a sharedlet role.
     * @param roleName the identifier for the role
     * @return the Vector of the IDs for each view supported by the
     * specified role, or an empty Vector if the role is unknown.
     */

    public Vector getRoleViews(String roleName) {
        Vector vect = (Vector)roleViews.get(roleName);
        if (vect == null) {
            // The empty Vector is not stored, so adding to it does not register a role.
            vect = new Vector();
        }
	return vect;
    }


    public Vector getCapabilities() {
	// This returns the live Vector that setModeratable validates against.
	return capabilities;
    }


    private Vector roleInfos = new Vector();
    private Hashtable roleViews = new Hashtable();
    private Hashtable roleCapabilities = new Hashtable();
    private Hashtable roleModeratableElements = new Hashtable();
    private Hashtable moderatableInfos = new Hashtable();
    private Vector capabilities = new Vector();
}
