/*
 * Performs the part of a DefaultTokenService's setup that needs other services bound in the naming
 * context. It reads the user id from the session manager and the role from the capabilities
 * manager, then registers the service for capability changes. It retries with roughly half-second
 * pauses for up to 10 seconds. Once a pass succeeds, it announces "master" if the service is in
 * mode 0 and asks for token status.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.util.misc.LogManager;

class LazyInit implements Runnable {

	private DefaultTokenService service;
	/**
	 * Stays null with the one-argument constructor, in which case run looks the manager up by
	 * name.
	 */
	private CapabilitiesManager capabilitiesManager = null;

	public LazyInit(DefaultTokenService service) {
		this.service = service;
	}

	public LazyInit(DefaultTokenService service, CapabilitiesManager cm) {
		this.service = service;
		this.capabilitiesManager = cm;
	}

	public void run() {
		boolean gotCoreServices = false;
		int timeout = 10000;
		long startTime = System.currentTimeMillis();
		long now = startTime;
		Context context = ContextManager.getInitialContext();
		// The time limit is checked before each pass, so a pass that starts just before 10000 ms
		// still runs to the end.
		while (!gotCoreServices && (now - startTime < timeout)) {
			try {
				SessionManager sessionMan =
				(SessionManager) context.lookup("services/SessionManager");
				service.m_id = sessionMan.getMyUser().getUserID().getID();

				if (capabilitiesManager == null)
					capabilitiesManager =
					(CapabilitiesManager) context.lookup("services/CapabilitiesManager");

				String role = capabilitiesManager.getRole(DefaultTokenService.s_selfMIMEType);
				if (role == null) {
					LogManager.warn("TokenService", "No mode defined.  Defaulting to Slave");
				} else {
					service.setMode(role);
					LogManager.log("TokenService", "Entering mode: " + role);
				}
				capabilitiesManager.addCapabilityListener(service);

				if (service.getMode() == 0)
					service.sendCommand("master", service.m_id, null);
				service.sendCommand("status", "", null);
				gotCoreServices = true;
			} catch (Exception e) {
				try {
					Thread.sleep(500);
				} catch (Exception e1) {
				}
			}
			now = System.currentTimeMillis();
		}
		// Failure is only logged; the service keeps its default mode and a null m_id.
		if (!gotCoreServices)
			LogManager.err("TokenService", "Failed to initialize.");
		else
			LogManager.log("TokenService", "Lazy initialization successful");
	}
};
