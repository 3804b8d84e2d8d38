/*
 * Starts a fixed, ordered list of sharedlet services and publishes them in the naming context.
 * init installs a new context manager and a per-meeting subcontext. Behind a loading dialog, it
 * then binds the user and every configuration parameter under "session_param/", and initialises
 * each service in list order, binding it under "services/<name>". Because a service's init runs
 * before its own binding, during init it can find only the services bound before it. shutdown
 * walks the same list in reverse.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.sonicmq.GND_InitialContext;
import com.zenvotro.sonicmq.UserIDImpl;
import com.zenvotro.sonicmq.UserImpl;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.misc.StringUtil;
import com.zenvotro.util.ui.ZenvotroMessageDialog;
import com.zenvotro.util.ui.LoadingDialog;

import java.awt.Dialog;
import java.util.Enumeration;

import javax.swing.JOptionPane;

public class SharedletFramework {
	private Context context;
	private Configuration configuration;
	/**
	 * Static, so it is shared by all instances. getLayoutService and shutdown require init to have
	 * filled it.
	 */
	private static SharedletService[] services;

	public SharedletFramework() {
	}

	/**
	 * Relies on the layout service being the last entry of the list built in init.
	 */
	public LayoutService getLayoutService() {
		return (LayoutService) services[services.length - 1];
	}

	/**
	 * A failed binding is logged and the remaining parameters are still bound.
	 */
	private void bindSessionParameters(Configuration configuration) {
		String paramName;
		for (Enumeration e = configuration.getParameterNames(); e.hasMoreElements();) {
			paramName = (String) e.nextElement();
			try {
				context.bind("session_param/" + paramName, configuration.getParameter(paramName));
			} catch (NamingException ex) {
				LogManager.err("SharedletFramework", "Unable to bind session parameter " + paramName, ex);
			}
		}
	}

	/**
	 * Reads the user.ID, user.firstName, user.lastName and loglevel parameters. If loglevel does
	 * not parse as an int, a NumberFormatException reaches init's catch before any service is
	 * started.
	 */
	private void initSession() throws NamingException {
		String userID = configuration.getParameter("user.ID");
		String userFN = configuration.getParameter("user.firstName");
		String userLN = configuration.getParameter("user.lastName");

		UserIDImpl id = new UserIDImpl(userID);
		UserImpl user = new UserImpl(userFN, userLN, id);
		try {
			context.bind("session_param/user", user);
		} catch (NamingException ex) {
			LogManager.err("SharedletFramework", "Directory Service Error!", ex);
		}

		bindSessionParameters(configuration);

		LogManager.setLevel(Integer.parseInt(configuration.getParameter("loglevel")));

	}

	/**
	 * Searches depth-first through a class's interfaces and then its superclass. It returns the
	 * simple name of the type that directly extends SharedletService; for example, a class
	 * implementing FooService, where FooService extends SharedletService, is named "FooService".
	 * It returns null if SharedletService is never reached.
	 */
	private String findServiceName(Class sharedletServiceClass) {
		String serviceName = null;
		Class[] interfaces = sharedletServiceClass.getInterfaces();
		// Interfaces come first, and the superclass takes the last slot.
		Class[] supers = new Class[interfaces.length + 1];
		System.arraycopy(interfaces, 0, supers, 0, interfaces.length);
		supers[supers.length - 1] = sharedletServiceClass.getSuperclass();

		for (int i = 0; i < supers.length; i++) {
			// interfaces and Object have no superclass
			if (supers[i] == null)
				continue;
			String interfaceName = supers[i].getName();
			if (interfaceName.equals("com.zenvotro.sharedlet.SharedletService"))
				return StringUtil.lastSubstring(sharedletServiceClass.getName(), '.');
			else {
				serviceName = findServiceName(supers[i]);
				if (serviceName != null)
					return serviceName;
			}
		}
		return serviceName;
	}

	/**
	 * Stops at the first service whose init or binding throws. A NamingException propagates to
	 * init; any other exception shows an error dialog and skips the services after it.
	 */
	private void initServices() throws NamingException {
		for (int i = 0; i < services.length; i++) {
			String serviceName = findServiceName(services[i].getClass());
			if (serviceName == null) {
				LogManager.err("Main", "Service does not implement SharedletService");
			} else {
				try {
					services[i].init();
					context.bind("services/" + serviceName, services[i]);
					LogManager.log("Main", "Added service 'services/" + serviceName + "'");
					System.gc();
				} catch (Exception e) {
					if (e instanceof NamingException)
						throw (NamingException) e;
					e.printStackTrace();
					(new ZenvotroMessageDialog(null, e.getMessage(), "Zenvotro Init Error", JOptionPane.ERROR_MESSAGE)).setVisible(true);
					return;
				}
			}

		}
	}

	/** The sharedlet manager that init starts: the jar repository's. */
	protected SharedletService createSharedletManager() {
		return new DefaultSharedletManager(false);
	}

	public void init(Configuration configuration) {
		services = new SharedletService[] {
			new DefaultCommService(),
			new DefaultPersistentStoreService(),
			new DefaultSessionManager(),
			createSharedletManager(),
			new DefaultCapabilitiesManager(),
			new DefaultLauncherService(),
			new DefaultLayoutService()};
		LogManager.log(9, "Sharedlet Framework", "Initializing framework");

		// A new ContextManager and root context are created on every init. Later getInitialContext
		// calls return the meeting subcontext once it has been set.
		ContextManager.setContextManager(new ContextManager());
		this.configuration = configuration;
		context = new GND_InitialContext();
		ContextManager.setInitialContext(context);

		
		// add a sub context here for the meeting
		String preContextId="";
		// If the meeting subcontext cannot be created, the root context stays the initial one and
		// startup goes on.
		try {
			 preContextId = this.configuration.getParameter("meetingID");
			 context = context.createSubcontext(preContextId);
			 ContextManager.setInitialContext(context);
		} catch (NamingException e1) {
			LogManager.err("SharedletFramework", "Unable to create meeting context for id " + preContextId);
		}
		
		Dialog splash = new LoadingDialog();
		try {
			splash.show();

			LogManager.log(9, "Sharedlet Framework", "Initializing session");
			initSession();
			LogManager.log(9, "Sharedlet Framework", "Initializing services");
			initServices();
		} catch (Exception e) {
			LogManager.err("Main", "Initialization error", e);
		} finally {
			// The splash dialog is disposed even when startup fails.
			splash.dispose();
		}
	}

	/**
	 * Reverse of start order, so the layout service shuts down first and the comm service last.
	 */
	public void shutdown() {
		for (int i = services.length-1; i >= 0; i--) {
			LogManager.log("SharedletFramework", "Shutting down " + services[i].getClass().getName());
			services[i].shutdown();
		}
	}

}
