package com.zenvotro.sharedlet.appletframework;

import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.LayoutServiceEvent;
import com.zenvotro.sharedlet.LayoutServiceListener;
import com.zenvotro.sharedlet.framework.Configuration;
import com.zenvotro.sharedlet.framework.DefaultFileConfiguration;
import com.zenvotro.util.misc.LogManager;

/**
 * Main file, called after JAR file has been unpacked and loaded
 */
public class AppletVCMain implements LayoutServiceListener {
	/**
	 * Static so listener instances created in main can reach the framework.
	 */
	private static AppletSharedletFramework asf;

	public AppletVCMain() {
	}

	/**
	 * Closing the last window shuts the framework down, then ends the JVM.
	 */
	public void allWindowsClosed(LayoutServiceEvent e) {
		asf.shutdown();
		System.exit(0);
	}
	/**
	 * @param args[0] pathname + configname
	 */
	public static void main(String[] args) {
		//Check args
		if (args.length!=1) {
			LogManager.err("Main", "Need location of run config");
			System.exit(0);
		}
		
		/**Load the configuration file */
		Configuration dfc = new DefaultFileConfiguration(args[0]);

		/**Instantiate a framework factory */
		asf = new AppletSharedletFramework();
		asf.init(dfc);
		
		/**Add a layout listener */
		LayoutService ls = asf.getLayoutService();
		// Without a layout service no listener is added, so closing windows never triggers the
		// shutdown in allWindowsClosed.
		if (ls!=null) 
			ls.addLayoutListener(new AppletVCMain());

		/**Start a garbage collector thread*/
		String gcInterval = dfc.getParameter("system.gcinterval");
		// getParameter returns "" rather than null for a missing key, so an absent value reaches
		// parseInt, fails and keeps 1000.
		long interval = 1000;
		if (gcInterval==null) interval = 1000;
		else {
			try {
				interval = Integer.parseInt(gcInterval);
			}
			catch(NumberFormatException nfe) {
				interval = 1000;
			}
		}
		new Thread(new GarbageCollector(interval)).start();
	}
}
