package com.zenvotro.sharedlet.appletframework;

import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.sharedlet.framework.SharedletFramework;

/**
 * The framework with the sharedlets of the sharedletList parameter, loaded from the classpath.
 */
public class AppletSharedletFramework extends SharedletFramework {

	protected SharedletService createSharedletManager() {
		return new AppletSharedletManager();
	}
}
