/*
 * Answers this client's capability and role questions per sharedlet MIME type. It also forwards
 * queries and commands about other users, by UserID, which may be refused with
 * PermissionDeniedException. As a service it is looked up under services/CapabilitiesManager.
 * Listeners added here, such as NotesLogic, give their sharedlet's MIME type and hear of local and
 * remote capability and role changes.
 */
package com.zenvotro.sharedlet;

import com.zenvotro.concepts.UserID;

import java.util.Vector;

/**
 * Roles and capabilities of the sharedlets in this client, and queries and commands to the
 * capabilities managers of other clients.
 */
public interface CapabilitiesManager extends SharedletService {

    public String getRole(String sharedletMIME);

    public void addCapabilityListener(CapabilityListener cl);

    public void removeCapabilityListener(CapabilityListener cl);

    /**
     * Capability names are those the sharedlet info declares, such as NotesInfo.PRESENT;
     * NotesLogic reads its start state here and gets later changes through its listener.
     */
    public boolean isCapable(String sharedletMIME, String cap);

    public boolean isRemoteCapable(String sharedletMIME, String cap, UserID id)
        throws PermissionDeniedException;

    public boolean isRemoteModeratable(String sharedletMIME, String moderatable, UserID id)
        throws PermissionDeniedException;

    public void setRemoteMode(short mode, UserID id) throws PermissionDeniedException;

    public void enableRemoteModeratable(String sharedletMIME, String moderatable, UserID id)
        throws PermissionDeniedException;

    public void disableRemoteModeratable(String sharedletMIME, String moderatable, UserID id)
        throws PermissionDeniedException;

    public String getCurrentApplicationRole();

    public Vector getApplicationRoles();

    public void setRemoteApplicationRole(UserID id, String role) throws PermissionDeniedException;

    public String getRemoteApplicationRole(UserID id) throws PermissionDeniedException;

    public long getAtomicCapabilityNumber(String mime, String atomicCapability);

    public boolean isLocalModeratable(String sharedletMime, String element);

    public Vector getModeratableElements(String mime);

    /**
     * Even local enabling and disabling can be refused with PermissionDeniedException.
     */
    public void enableCapability(String sharedletMIME, String capability)
        throws PermissionDeniedException;

    public void disableCapability(String sharedletMIME, String capability)
        throws PermissionDeniedException;
}
