package com.zenvotro.sharedlet.framework;

import com.zenvotro.sharedlet.LayoutServiceEvent;
import com.zenvotro.sharedlet.LayoutServiceListener;
import com.zenvotro.util.misc.LogManager;

/**
 * Standard start: the framework with its sharedlets loaded from the jar repository.
 */
public class VCMain implements LayoutServiceListener {
	private static SharedletFramework framework = new SharedletFramework();

	public void allWindowsClosed(LayoutServiceEvent e) {
		framework.shutdown();
		System.exit(0);
	}

	/**
	 * @param args[0] pathname + configname
	 */
	public static void main(String[] args) {
		if (args.length != 1) {
			LogManager.err("Main", "Need location of run config");
			System.exit(0);
		}
		framework.init(new DefaultFileConfiguration(args[0]));
		framework.getLayoutService().addLayoutListener(new VCMain());
	}
}
