package com.zenvotro.sharedlet.framework;

import static com.zenvotro.sharedlet.framework.ClientFixture.*;
import static org.junit.Assert.*;

import com.zenvotro.concepts.User;
import com.zenvotro.gxo.GMS_ObjectMessage;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The host's client closed the way a user closes it, then started again in the same JVM (each
 * start builds a new context); the steps run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowCloseTest {
	private static Inbox session;
	private static File log;
	private static File saved;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		session = new Inbox(peerStream("peer", "application/x-sharedletservice-sessionmanager/public"));
		log = new File(dir, "client.log");
		saved = new File(dir, "properties.txt");
		startApplet("logfile=" + log);
		forbidExit();
	}

	@AfterClass
	public static void allowExit() {
		System.setSecurityManager(null);
	}

	private static DefaultLayoutService layout() throws Exception {
		return (DefaultLayoutService) lookup("services/LayoutService");
	}

	/** Closes the window; the client leaves the meeting and exits. */
	private static void close() throws Exception {
		DefaultLayoutService layout = layout();
		try {
			layout.m_frame.dispatchEvent(new WindowEvent(layout.m_frame, WindowEvent.WINDOW_CLOSING));
			fail("no exit");
		} catch (ExitException e) {
		}
		GMS_ObjectMessage leave = (GMS_ObjectMessage) session.next(Inbox.property("t", "leave"));
		assertEquals("ann", ((User) leave.getObject()).getUserID().getID());
	}

	// close the window, the session's logfile, the persistent store's save: close saves the window,
	// the next start restores it
	@Test
	public void a_closeSavesTheWindowAndTheNextStartRestoresIt() throws Exception {
		Rectangle bounds = new Rectangle(30, 40, 700, 500);
		layout().m_frame.setBounds(bounds);
		close();
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(saved)) {
			p.load(in);
		}
		assertEquals("30 40 700 500", p.get("framework.x0") + " " + p.get("framework.y0") + " "
			+ p.get("framework.width") + " " + p.get("framework.height"));
		for (String key : new String[] {"control.div", "small.div", "big.div"})
			assertNotNull(key, p.get(key));
		String logged = new String(Files.readAllBytes(log.toPath()));
		assertTrue(logged.contains("[SessionManager] Logfile set to: " + log));

		startApplet();
		assertEquals(bounds, layout().m_frame.getBounds());
	}

	// layout: a window wholly left of the screen and too small is put back on the screen
	@Test
	public void b_windowOffTheScreenIsPutBack() throws Exception {
		close();
		Properties p = new Properties();
		p.put("framework.x0", "-5000");
		p.put("framework.y0", "50");
		p.put("framework.width", "100");
		p.put("framework.height", "100");
		try (FileOutputStream out = new FileOutputStream(saved)) {
			p.store(out, null);
		}
		startApplet();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		assertEquals(new Rectangle(10, 50, screen.width - 10, screen.height - 50 - 40),
			layout().m_frame.getBounds());
	}
}
