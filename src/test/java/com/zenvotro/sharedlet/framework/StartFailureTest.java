package com.zenvotro.sharedlet.framework;

import static com.zenvotro.sharedlet.framework.ClientFixture.*;
import static org.junit.Assert.*;

import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.naming.NameNotFoundException;
import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.sharedlet.appletframework.AppletSharedletManager;
import com.zenvotro.sharedlet.appletframework.AppletVCMain;
import com.zenvotro.util.ui.ZenvotroMessageDialog;

import java.awt.Window;
import java.net.ServerSocket;

import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts that fail: the start stops at the failing service, shows why and starts no later service;
 * and one that the service naming lets go on. Each start builds a new context, so the starts share
 * one JVM.
 */
public class StartFailureTest {
	private static final String SESSION = "application/x-sharedletservice-sessionmanager";

	@BeforeClass
	public static void start() throws Exception {
		startServer();
	}

	/** Neither the failing service nor the next one is bound; the dialog shows the message. */
	private static void stoppedAt(String failing, String next, String message) throws Exception {
		for (String service : new String[] {failing, next}) {
			try {
				lookup("services/" + service);
				fail(service + " is bound");
			} catch (NameNotFoundException e) {
			}
		}
		for (Window w : Window.getWindows())
			if (w instanceof ZenvotroMessageDialog && w.isVisible() && String.valueOf(
				((JOptionPane) ((ZenvotroMessageDialog) w).getContentPane()).getMessage()).startsWith(message)) {
				w.dispose();
				return;
			}
		fail("No dialog: " + message);
	}

	// start the client: wrong argument count
	@Test
	public void wrongArgumentCountExits() {
		forbidExit();
		try {
			AppletVCMain.main(new String[0]);
			fail("no exit");
		} catch (ExitException e) {
		} finally {
			System.setSecurityManager(null);
		}
	}

	// start the client, streams: no server
	@Test
	public void noServerStopsAtTheCommunicationService() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty("GMS.port", String.valueOf(closed));
		try {
			startApplet();
		} finally {
			System.setProperty("GMS.port", String.valueOf(port));
		}
		stoppedAt("CommunicationService", "PersistentStoreService", "Unable to connect to server");
	}

	// session: no config answer for a user who is not invited (waits 20 s)
	@Test
	public void uninvitedUserGetsNoConfiguration() throws Exception {
		System.setProperty("user.ID", "eve");
		try {
			startApplet();
		} finally {
			System.clearProperty("user.ID");
		}
		stoppedAt("SessionManager", "SharedletManager", "Cannot get configuration from server");
	}

	// start the client: a service whose first interface is not its service's is named after the one
	// its superclass lists
	@Test
	public void serviceNamedThroughItsSuperclass() throws Exception {
		System.setProperty("user.ID", "bob");
		try {
			new SharedletFramework() {
				protected SharedletService createSharedletManager() {
					return new RunnableSharedletManager();
				}
			}.init(new DefaultFileConfiguration(config()));
		} finally {
			System.clearProperty("user.ID");
		}
		assertTrue(lookup("services/SharedletManager") instanceof RunnableSharedletManager);
	}

	public static class RunnableSharedletManager extends AppletSharedletManager implements Runnable {
		public void run() {
		}
	}

	// session: second login of the same user
	@Test
	public void secondLoginOfTheSameUserIsRefused() throws Exception {
		Inbox first = new Inbox(peerStream("ann", SESSION + "/public"));
		GMS_StreamPublisher login = peerStream("ann", SESSION + "/private").createPublisher();
		login.broadcast(text(login, "ann", "t", "config"));
		assertNotNull(first.next(Inbox.property("t", "config")));
		startApplet();
		stoppedAt("SessionManager", "SharedletManager", "You've already logged in this meeting somewhere else");
	}
}
