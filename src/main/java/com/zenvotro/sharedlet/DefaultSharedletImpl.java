package com.zenvotro.sharedlet;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.util.misc.LogManager;

import java.net.URL;
import java.util.Enumeration;

/**
 *  A basic implementation of the Sharedlet interface. You may
 *  sub-class this implementation if you wish to provide
 *  additional functionality like having the sharedlet respond to
 *  uploaded files.
 *
 */
public class DefaultSharedletImpl implements Sharedlet {

    /**
     * @param sharedletName - the name of the sharedlet as defined by
     *                        the sharedlet developer
     */

    public DefaultSharedletImpl(String sharedletName) {
        this.sharedletName = sharedletName;
    }

    /**
     * Method that is called whenever a view is opened. The default
     * implementation calls up the view manager to handle the view
     * request. You may override this method if you wish to customize
     * the instantiation of views.
     *
     * @param viewId - the ID of the view being requested for. This
     *		should be one of the IDs identified by getInfo().getViewInfos()
     * @return SharedletView - an instance of the view identified by viewId,
     *          or null if there is none
     */
    public SharedletView getView(String viewId) {
	// The managers are looked up lazily on first use, not in the constructor. If the lookup failed
	// earlier, the field is still null and the lookup is tried again here.
	if (sharedletManager == null) {
	    initManagers();
	}
	// Without the sharedlet manager no view can be found.
	if (sharedletManager == null) {
	    return null;
	}
        // The info is looked up from the manager on every call, with this instance as the key.
        SharedletInfo info = sharedletManager.getInfo(this);
        Enumeration viewInfos = info.getViewInfos().elements();

	// This is a linear scan in which the first view with a matching ID wins. A null viewId never
	// matches, because equals(null) is false.
	while (viewInfos.hasMoreElements()) {
            SharedletViewInfo viewInfo = (SharedletViewInfo)(viewInfos.nextElement());

	    if (viewInfo.getID().equals(viewId)) {
                return viewManager.getView(viewInfo);
            }
	}

	// An unknown view ID gives null, not an exception.
	return null;
    }


    /**
     * Method that is called whenever a sharedlet logic is activated.
     * The default implementation calls up the logic manager to handle
     * the logic request. You may override this method if you wish to
     * customize the instantiation of logics.
     *
     * @param logicId - the ID of the logic being requested for. This
     *                  should be one of the IDs identified by getInfo().getLogicInfos()
     * @return SharedletSessionLogic - an instance of the logic identified by logicId,
     *                  or null if there is none
     */
    public SharedletSessionLogic getSessionLogic(String logicId) {
	if (sharedletManager == null) {
	    initManagers();
	}
	if (sharedletManager == null) {
	    return null;
	}
        // The logic lookup mirrors getView: the info is fetched on every call and the first
        // matching ID wins.
        SharedletInfo info = sharedletManager.getInfo(this);
        Enumeration logicInfos = info.getLogicInfos().elements();

	while (logicInfos.hasMoreElements()) {
            SharedletSessionLogicInfo logicInfo =
                (SharedletSessionLogicInfo)(logicInfos.nextElement());

	    if (logicInfo.getID().equals(logicId)) {
                return logicManager.getLogic(logicInfo);
            }
	}

	// An unknown logic ID gives null, not an exception.
	return null;
    }


    /**
     * Method that is called whenever a file is 'dropped' into the
     * sharedlet from a external location. The default implementation
     * does nothing more than posting an error message in the log. You need
     * to override this method if you wish to provide
     * some additional functionality.
     */
    public void loadDocument(URL toLoad) {
        // The default only logs. String concatenation prints a null URL as "null".
        LogManager.err(sharedletName,"Trying to load "+toLoad+" but doesn't support the document type");
    }


    /*
     * Obtain a reference to the sharedlet, view and logic manager.
     */
    private void initManagers() {
        Context ctx = ContextManager.getInitialContext();
        try {
            // If the lookup throws, this assignment never happens. All three manager fields then
            // stay null.
            sharedletManager = (SharedletManager)
                ctx.lookup("services/SharedletManager");
            // The view and logic managers are always taken from the sharedlet manager that was
            // just looked up.
            viewManager = sharedletManager.getViewManager();
            logicManager = sharedletManager.getLogicManager();
        } catch (NamingException ex) {
            LogManager.err("SharedletImpl", "Unable to get handle to sharedlet manager", ex);
        }
    }


    private SharedletManager sharedletManager;
    private SharedletViewManager viewManager;
    private SharedletLogicManager logicManager;
    private String sharedletName;
}
