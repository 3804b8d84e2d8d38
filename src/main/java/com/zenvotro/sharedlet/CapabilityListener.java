package com.zenvotro.sharedlet;

import com.zenvotro.concepts.UserID;

/**
 * Told of the capability and role changes of the sharedlet whose MIME type it gives.
 */
public interface CapabilityListener {

    public String getSharedletMIME();

    public void capabilityChanged(String capability, boolean enabled);

    public void remoteCapabilityChanged(String capability, boolean enabled, UserID remoteID);

    public void roleChanged(String role);
}
