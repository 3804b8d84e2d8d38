package com.zenvotro.example.notes;

import com.zenvotro.concepts.UserID;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.util.misc.LogManager;

/**
 * Follows this client's atomic capability NotesInfo.PRESENT (it moves with its token) and shows
 * it in the control view.
 */
public class NotesLogic implements SharedletSessionLogic, CapabilityListener {

    private CapabilitiesManager capabilities;
    private volatile NotesControlView controlView;

    public NotesLogic() {
        try {
            capabilities = (CapabilitiesManager)ContextManager.getInitialContext()
                .lookup("services/CapabilitiesManager");
            capabilities.addCapabilityListener(this);
        } catch (NamingException ex) {
            LogManager.err("Notes", "Unable to find the capabilities manager", ex);
        }
    }

    /** Shows the capability in the view now and on every change. */
    void setControlView(NotesControlView view) {
        controlView = view;
        view.showPresenting(capabilities.isCapable(NotesInfo.MIME, NotesInfo.PRESENT));
    }

    public String getSharedletMIME() {
        return NotesInfo.MIME;
    }

    public void capabilityChanged(String capability, boolean enabled) {
        NotesControlView view = controlView;
        if (capability.equals(NotesInfo.PRESENT) && view != null) {
            view.showPresenting(enabled);
        }
    }

    /** Only this client's capability is shown. */
    public void remoteCapabilityChanged(String capability, boolean enabled, UserID remoteID) {
    }

    /** A new role's atomic capabilities arrive through capabilityChanged. */
    public void roleChanged(String role) {
    }

    public void shutdown() {
        if (capabilities != null) {
            capabilities.removeCapabilityListener(this);
        }
    }
}
