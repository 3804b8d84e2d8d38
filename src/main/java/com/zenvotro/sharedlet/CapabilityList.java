package com.zenvotro.sharedlet;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Contains a list of capabilities possessed by a sharedlet entity. The
 * capabilities of a sharedlet entity are defined by the sharedlet
 * developer and are specific to the type of sharedlet. Sharedlet entities
 * include the entire sharedlet, sharedlet roles and views.
 * <br><br>
 * Capabilities are simply string identifiers that can be thought of as
 * classifying the types of operations the sharedlet entity can perform.
 *
 * <pre><code>
 * For example, an InformationSharedlet may define two capability strings:
 *
 * signaling and receiving
 *
 * A sharedlet entity with the 'signaling' capability can send information
 * updates. An entity with the 'receiving' capability listens to updates.
 * A sharedlet entity with both capabilities can send and receive updates.
 *
 * How a sharedlet developer expresses capabilities through the
 * <code>CapabilityList</code> class is explained below.
 * </code></pre>
 *
 * <p>The <code>CapabilityList</code> class is used by the sharedlet
 * developer to set and query capabilities of a sharedlet entity.
 * The following example shows the implementation of a possible
 * <code>SharedletElementInfo.getRoleCapabilities()</code>, that allows
 * a specific role to distinguish between a 'presenter'/'signaling' member
 * and all the other members.
 *
 * <pre>
 * <code>
 * public CapabilityList getRoleCapabilities(String roleID) {
 *    CapabilityList caps = new CapabilityList();
 *    if (roleID.equals(MyRoles.ROLE_PRESENTER)) {
 *        caps.enableCapability(MyCapabilities.CAP_SIGNALING);
 *    } else {
 *        caps.disableCapability(MyCapabilities.CAP_SIGNALING);
 *    }
 *    return caps;
 * }
 * </code>
 * </pre>
 *
 */
public class CapabilityList {
    /**
     * Only the keys matter. The value "" is a placeholder, so a capability is enabled exactly when
     * its key is present. Hashtable rejects null keys, so a null capability string throws
     * NullPointerException in every method below.
     */
    private Hashtable capabilities = new Hashtable();

    /**
     * Allows a sharedlet developer to create a duplicate of an existing
     * CapabilityList.
     * @param list an existing CapabilityList
     */
    public CapabilityList(CapabilityList list) {
        // The copy takes only the keys and puts them in a fresh table, so later changes to either
        // list do not show in the other. A null list throws NullPointerException.
        this.capabilities = new Hashtable();
        Enumeration keys = list.capabilities.keys();
        while (keys.hasMoreElements()) {
            capabilities.put(keys.nextElement(), "");
        }
    }

    /**
     * Protected, so code outside this package that is not a subclass can only get a list by
     * copying an existing one.
     */
    protected CapabilityList() {
    }

    /**
     * Allows a sharedlet developer to add a capability to the capability
     * list.
     * <p> By default, all capabilities are enabled.
     * @param capability a capability string
     */
    public void addCapability(String capability) {
        // Adding a capability that is already present leaves the list unchanged.
        capabilities.put(capability, "");
    }

    /**
     * Allows a sharedlet developer to remove a capability from the list.
     * @param capability a capability string
     */
    public void removeCapability(String capability) {
        capabilities.remove(capability);
    }

    /**
     * Enables the specified capability.
     * <p><font color="red"><code>enableCapability()</code> does
     * nothing if the specified capability is already enabled.</font>
     * <p><font color="red"><code>enableCapability()</code> will add
     * the specified capability to the capability list if it does not
     * exist.</font>
     * @param capability a capability string
     */
    public void enableCapability(String capability) {
        // Identical to addCapability: enabling and adding are the same operation.
        capabilities.put(capability, "");
    }

    /**
     * Disables the specified capability.
     * <p><font color="red"><code>disableCapability()</code> does
     * nothing if the specified capability is already disabled.</font>
     * <p><font color="red"><code>disableCapability()</code> will ignore
     * any requests to disable a capability that does not exist.</font>
     * @param capability a capability string
     */
    public void disableCapability(String capability) {
        // Identical to removeCapability. Hashtable.remove ignores absent keys, which is why
        // disabling an unknown capability does nothing.
        capabilities.remove(capability);
    }

    /**
     * Retrieves all of the capabilities of the specified
     * capability list. A capability is simply an
     * identifier for a specific operation supported by the sharedlet.
     *
     * @return an <code>Enumeration</code> of capability strings in this list
     */
    public Enumeration getCapabilities() {
        // Hashtable gives no ordering, so callers must not rely on the order of the capabilities.
        return capabilities.keys();
    }
    /**
     * Checks whether the list contains the specified capability.
     * @param capability the capability to check
     * @return true if it is enabled, otherwise false
     */
    public boolean isCapableOf(String capability) {
        // This is true for any capability that has been added or enabled and not removed since.
        return (capabilities.get(capability) != null);
    }

}
