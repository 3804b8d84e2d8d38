/*
 * Drives the host ann's client, started through AppletVCMain against the server from
 * ClientFixture, and checks each framework service from outside. Services are found by naming
 * lookups, messages are sent and watched on the meeting's streams as bob through
 * ClientFixture.Inbox, and placement is checked in the Swing regions of the DefaultLayoutService
 * window. All tests share the one client started in start, and the name-ordered runner runs them
 * from a to j. The layout test h depends on the views that the launch test g leaves active. The
 * helpers at the end fetch the layout service, the notes sharedlet and a view's Java rendering,
 * and build text matchers.
 */
package com.zenvotro.sharedlet.framework;

import static com.zenvotro.sharedlet.framework.ClientFixture.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.LauncherService;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.SessionEvent;
import com.zenvotro.sharedlet.SessionListener;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletLogicManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.sharedlet.SharedletSessionLogicInfo;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.sharedlet.Token;
import com.zenvotro.sharedlet.TokenListener;
import com.zenvotro.sonicmq.GMS_StreamFactoryImpl;
import com.zenvotro.sonicmq.UserIDImpl;
import com.zenvotro.sonicmq.UserImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The host's client, started as AppletVCMain starts it, against the stand-in server; "bob" is
 * played on the streams. The methods share the client, each leaves it as it found it; the start
 * test runs first to see the start's own activation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientTest {
	/**
	 * A service's stream name is this prefix plus the service name, e.g. SERVICE +
	 * "sessionmanager/private".
	 */
	static final String SERVICE = "application/x-sharedletservice-";

	@BeforeClass
	public static void start() throws Exception {
		// startServer must come first because it sets GMS.port and the data and temp directories
		// as system properties, and these override conf/client.properties when the client reads
		// it.
		startServer();
		startApplet();
	}

	// start the client; layout: system.displayactive shows the presentation view at start
	@Test
	public void a_startsTheServicesAndTheWindow() throws Exception {
		String[] services = {"CommunicationService", "PersistentStoreService", "SessionManager",
			"SharedletManager", "CapabilitiesManager", "LauncherService", "LayoutService"};
		// Every framework service must be bound under services/ in the naming context.
		for (String service : services)
			assertNotNull(service, lookup("services/" + service));
		// Session parameters are bound under session_param/; the user ID is ann.
		assertEquals("ann", lookup("session_param/user.ID"));
		DefaultLayoutService layout = layout();
		assertTrue(layout.m_frame.isVisible());
		assertEquals("Demo Collaboration", layout.m_frame.getTitle());
		for (Component region : new Component[] {layout.m_toolPanel, layout.m_controlPanel,
				layout.m_presentationPanel, layout.m_applicationPanel})
			assertTrue(SwingUtilities.isDescendingFrom(region, layout.m_frame));
		assertTrue(in(rendering("page"), layout.m_presentationPanel));
		// waitFor polls every 50 ms up to 200 times, about 10 s. The collector counts as running
		// once any live thread has a stack frame of a class whose name ends in
		// appletframework.GarbageCollector.
		waitFor("the garbage collector", () -> Thread.getAllStackTraces().values().stream()
			.flatMap(Arrays::stream)
			.anyMatch(e -> e.getClassName().endsWith("appletframework.GarbageCollector")));
	}

	// applet-style loading
	@Test
	public void b_loadsTheSharedletNamedAfterItsInfo() throws Exception {
		SharedletManager manager = (SharedletManager) lookup("services/SharedletManager");
		assertEquals("com.zenvotro.example.notes.Notes", notes().getClass().getName());
		// The manager must return the very instance that is bound under
		// sharedlets/<mime>/sharedlet.
		assertSame(notes(), manager.getSharedlet(manager.getInfo(NOTES)));
	}

	// streams
	@Test
	public void c_createsFindsAndAnnouncesStreams() throws Exception {
		CommunicationService comm = (CommunicationService) lookup("services/CommunicationService");
		GMS_StreamFactoryImpl factory = new GMS_StreamFactoryImpl();
		factory.setProperty("host", "localhost");
		factory.setProperty("port", String.valueOf(port));
		factory.setProperty("userid", "bob");
		// The management stream is named MEETING + "Management" with no slash, unlike peerStream
		// names. It is opened through a fresh factory as bob, outside the cached per-user
		// factories.
		Inbox management = new Inbox(factory.createStream(MEETING + "Management", null));
		Inbox bob = new Inbox(peerStream("bob", "x"));
		// Creating a stream must bind it as stream/x and announce it on the management stream with
		// the property CreateStream=x.
		GMS_Stream x = comm.createStream("x");
		assertSame(x, lookup("stream/x"));
		assertNotNull(management.next(Inbox.property("CreateStream", "x")));
		GMS_StreamPublisher publisher = x.createPublisher();
		// A broadcast from ann's side must reach bob's subscriber on the same meeting stream.
		publisher.broadcast(text(publisher, "hi"));
		assertNotNull(bob.next(says("hi")));
		assertSame(x, comm.findStream("x"));
		assertNotNull(comm.getConnectionID());
	}

	// session
	@Test
	public void d_sessionFollowsJoinLeaveAndAlive() throws Exception {
		SessionManager session = (SessionManager) lookup("services/SessionManager");
		assertEquals("ann", session.getMyUser().getUserID().getID());
		assertEquals("host", lookup("session_param/roles.current"));
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		// Joins and leaves are recorded as strings, so each poll checks both which event came and
		// that it came within 10 s.
		session.addSessionListener(new SessionListener() {
			public void userJoined(SessionEvent e) {
				events.add("joined " + e.getUser().getUserID());
			}

			public void userLeft(SessionEvent e) {
				events.add("left " + e.getUser().getUserID());
			}
		});
		UserImpl bobUser = new UserImpl("Bob", "Kern", new UserIDImpl("bob"));
		Inbox bob = new Inbox(peerStream("bob", SERVICE + "sessionmanager/private"));
		// A text "bob" with t=config on the session manager's private stream counts as bob
		// joining; the same text with t=leave counts as bob leaving.
		bob.publisher.broadcast(text(bob.publisher, "bob", "t", "config"));
		assertEquals("joined bob", events.poll(10, SECONDS));
		assertTrue(session.getParticipants().contains(bobUser));
		bob.publisher.broadcast(text(bob.publisher, "bob", "t", "leave"));
		assertEquals("left bob", events.poll(10, SECONDS));
		assertFalse(session.getParticipants().contains(bobUser));
		GMS_StreamPublisher server = peerStream("bob", SERVICE + "sessionmanager/public").createPublisher();
		// An alive? broadcast on the public stream with time 1 must be answered on the private
		// stream by a message whose text is ann's ID and whose t is yes.
		server.broadcast(text(server, "alive?", "t", "alive?", "time", "1"));
		assertNotNull(bob.next(says("ann").and(Inbox.property("t", "yes"))));
	}

	// capabilities and roles
	@Test
	public void e_capabilitiesRolesAndRemoteQueries() throws Exception {
		CapabilitiesManager caps = (CapabilitiesManager) lookup("services/CapabilitiesManager");
		assertEquals("presenter", caps.getRole(NOTES));
		assertTrue(caps.isCapable(NOTES, "edit"));
		// The present capability only arrives with the token, some time after start, so it is
		// polled rather than asserted once.
		waitFor("the present token", () -> caps.isCapable(NOTES, "1:present"));
		assertTrue(caps.getModeratableElements(NOTES).contains("notes"));

		GMS_Stream stream = peerStream("bob", SERVICE + "capabilitiesmanager");
		Inbox bob = new Inbox(stream);
		// The selector addresses each query to ann alone, so only her capabilities manager
		// answers.
		GMS_UserDestinationSelector toAnn = (GMS_UserDestinationSelector) bob.publisher
			.createDestinationSelector("GMS_UserDestinationSelector");
		toAnn.setUserID("ann");
		GMS_Message query = text(bob.publisher, "query-cap", "sharedlet", NOTES, "element", "edit",
			"requestor", "bob");
		// A query-cap request is answered "t" when ann has the capability and "f" when she lacks
		// it: edit gives t, draw gives f.
		assertTrue(says("t").test(bob.publisher.request(query, stream.findDestination(toAnn), 5000)));
		query.setProperty("element", "draw");
		assertTrue(says("f").test(bob.publisher.request(query, stream.findDestination(toAnn), 5000)));
		// Bob's inbox answers ann's remote query with replyText, so changing it from t to f must
		// flip isRemoteCapable.
		bob.replyText = "t";
		assertTrue(caps.isRemoteCapable(NOTES, "edit", new UserIDImpl("bob")));
		bob.replyText = "f";
		assertFalse(caps.isRemoteCapable(NOTES, "edit", new UserIDImpl("bob")));

		BlockingQueue<String> changes = new LinkedBlockingQueue<>();
		CapabilityListener listener = new CapabilityListener() {
			public String getSharedletMIME() {
				return NOTES;
			}

			public void capabilityChanged(String capability, boolean enabled) {
				changes.add(capability + " " + enabled);
			}

			public void remoteCapabilityChanged(String capability, boolean enabled, UserID remoteID) {
			}

			public void roleChanged(String role) {
			}
		};
		caps.addCapabilityListener(listener);
		// The loop disables edit and then enables it again, so the client ends as it started. Each
		// change must reach the local listener and be broadcast with s, c and e properties, where
		// e is "1" for enabled and "0" for disabled.
		for (boolean enabled : new boolean[] {false, true}) {
			if (enabled)
				caps.enableCapability(NOTES, "edit");
			else
				caps.disableCapability(NOTES, "edit");
			assertEquals(enabled, caps.isCapable(NOTES, "edit"));
			assertEquals("edit " + enabled, changes.poll());
			assertNotNull(bob.next(Inbox.property("s", NOTES).and(Inbox.property("c", "edit"))
				.and(Inbox.property("e", enabled ? "1" : "0"))));
		}
		// Removed so that later tests feed no changes into this queue.
		caps.removeCapabilityListener(listener);
	}

	// tokens
	@Test
	public void f_tokensGainedDeniedGivenAndOvertaken() throws Exception {
		try {
			// A token service that has not been through init refuses to create tokens.
			new DefaultTokenService().createToken("t");
			fail("a slave created a token");
		} catch (PermissionDeniedException e) {
		}
		DefaultTokenService tokens = new DefaultTokenService();
		tokens.init();
		// init switches the service over asynchronously, so this waits for mode 0, which the wait
		// calls master mode.
		waitFor("master mode", () -> tokens.getMode() == 0);
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		tokens.addTokenListener(new TokenListener() {
			public void tokenGained(Token token) {
				events.add("gained " + token.getName());
			}

			public void tokenLost(Token token) {
				events.add("lost " + token.getName());
			}

			public void tokenRequestDenied(String tokenName) {
				events.add("denied " + tokenName);
			}
		});
		tokens.createToken("t");
		assertEquals("gained t", events.poll(10, SECONDS));
		Inbox bob = new Inbox(peerStream("bob", SERVICE + "token/public"));
		GMS_StreamPublisher server = peerStream("bob", SERVICE + "token/private").createPublisher();
		// Bob's request for t on the private stream, made while ann holds it, must bring a denied
		// answer for bob's id on the public stream.
		server.broadcast(text(server, "request", "1", "t", "id", "bob"));
		assertNotNull(bob.next(Inbox.property("c", "denied").and(Inbox.property("id", "bob"))));
		// Giving t away costs ann the token, and the next createToken takes it back.
		tokens.giveToken("t", "bob");
		assertEquals("lost t", events.poll(10, SECONDS));
		tokens.createToken("t");
		assertEquals("gained t", events.poll(10, SECONDS));
		// the stand-in grants "t" to bob with a higher id
		server.broadcast(text(server, "create", "1", "t", "id", "bob"));
		assertEquals("lost t", events.poll(10, SECONDS));
	}

	// launch a document
	@Test
	public void g_launchesByExtensionAndOnRemoteCommand() throws Exception {
		LauncherService launcher = (LauncherService) lookup("services/LauncherService");
		DefaultLayoutService layout = layout();
		File doc = new File(dir, "doc.txt");
		// The file goes into the client's data directory; its .txt extension is what launch
		// matches.
		Files.write(doc.toPath(), "hello notes".getBytes());
		assertTrue(launcher.launch(doc.toURI().toURL()));
		JTextArea page = (JTextArea) rendering("page");
		assertEquals("hello notes", page.getText());
		assertTrue(in(page, layout.m_presentationPanel));
		// launch refuses a pdf, an http URL with no extension, and one whose query ends in .txt.
		// The last case shows that only the path's extension counts.
		assertFalse(launcher.launch(new File(dir, "doc.pdf").toURI().toURL()));
		assertFalse(launcher.launch(new URL("http://localhost/page")));
		assertFalse(launcher.launch(new URL("http://localhost/doc.pdf?copy=doc.txt")));

		// Deactivating leaves the blank panel in the presentation region. Bob's launcher message,
		// whose text is the notes MIME type, then brings the page back asynchronously, which is
		// why the check waits.
		layout.deactivateViews(NOTES);
		assertTrue(in(layout.m_blankPanel, layout.m_presentationPanel));
		GMS_StreamPublisher bob = peerStream("bob", SERVICE + "launcher").createPublisher();
		bob.broadcast(text(bob, NOTES));
		waitFor("the presentation view", () -> in(page, layout.m_presentationPanel));
	}

	// layout
	@Test
	public void h_layoutPlacesTogglesBroadcastsAndAnswers() throws Exception {
		DefaultLayoutService layout = layout();
		assertTrue(in(rendering("tool"), layout.m_toolPanel));
		// m_view2control maps a control view to the ControlViewContainer that wraps it, and that
		// container sits in m_controlPaneTemp.
		ControlViewContainer control = (ControlViewContainer) layout.m_view2control.get(notes().getView("Notes"));
		assertSame(layout.m_controlPaneTemp, control.getParent());
		assertEquals(layout.m_toolPanel.getLocation(), layout.getRegionPosition("tool"));
		assertNotNull(layout.getRegionDimension("tool"));
		// Region names the layout does not know give null for both size and position.
		assertNull(layout.getRegionDimension("nowhere"));
		assertNull(layout.getRegionPosition("nowhere"));
		JViewport viewport = layout.m_controlScrollPane.getViewport();
		BorderLayout scroll = (BorderLayout) layout.m_controlWrapperPane.getLayout();
		// Holds the viewport's y after each of the three scroll-button clicks.
		int[] positions = new int[3];
		// holding the tree lock keeps the views that the last launch activates from laying out meanwhile;
		// the first move brings the hidden scroll bar up to a resize whose event is still queued, and
		// that scroll bar puts the view back at the top
		SwingUtilities.invokeAndWait(() -> {
			synchronized (viewport.getTreeLock()) {
				// on a slow start the control divider can stay at its top's minimum; at its default the
				// control views fit
				layout.m_controlSplitPane.setDividerLocation(225);
				layout.m_controlSplitPane.validate();
				viewport.setViewPosition(new Point(0, 50));
				viewport.setViewPosition(new Point(0, 50));
				for (int i = 0; i < 3; i++) {
					((JButton) scroll.getLayoutComponent(i < 2 ? BorderLayout.NORTH : BorderLayout.SOUTH)).doClick();
					positions[i] = viewport.getViewPosition().y;
				}
			}
		});
		// up 40, stopped at the top; the control views fit, so no scrolling down
		assertArrayEquals(new int[] {10, 0, 0}, positions);

		Inbox bob = new Inbox(peerStream("bob", SERVICE + "layout"));
		// Shrinking takes the Notes rendering out of its container and leaves the presentation
		// region blank; expanding restores both.
		control.shrinkView();
		assertTrue(control.isShrunk());
		assertFalse(in(rendering("Notes"), control));
		assertTrue(in(layout.m_blankPanel, layout.m_presentationPanel));
		control.expandView();
		assertFalse(control.isShrunk());
		assertTrue(in(rendering("Notes"), control));
		assertTrue(in(rendering("page"), layout.m_presentationPanel));
		// An activation is a message with c=ars whose text is the notes MIME type. The master
		// sends one when the view is expanded, and sends it again in answer to bob's gas message.
		Predicate<GMS_Message> active = says(NOTES).and(Inbox.property("c", "ars"));
		assertNotNull("the master's activation", bob.next(active));
		bob.publisher.broadcast(text(bob.publisher, "bob", "c", "gas"));
		assertNotNull("the answer to bob", bob.next(active));
	}

	// view and logic managers
	@Test
	public void i_viewAndLogicManagersMakeOneInstancePerInfo() throws Exception {
		SharedletManager manager = (SharedletManager) lookup("services/SharedletManager");
		SharedletInfo info = manager.getInfo(NOTES);
		SharedletViewManager views = manager.getViewManager();
		// For each view info, getView must return one instance on every call. That instance's
		// class is named after its info without the "Info" suffix, and it is bound under
		// sharedlets/<mime>/views/<class name>.
		for (Object viewInfo : info.getViewInfos()) {
			SharedletView view = views.getView((SharedletViewInfo) viewInfo);
			assertSame(view, views.getView((SharedletViewInfo) viewInfo));
			assertEquals(viewInfo.getClass().getName(), view.getClass().getName() + "Info");
			assertSame(view, lookup("sharedlets/" + NOTES + "/views/" + view.getClass().getName()));
			assertSame(notes(), views.getSharedlet(view));
		}
		SharedletLogicManager logics = manager.getLogicManager();
		// The session logic follows the same one-instance-per-info and naming rules as the views.
		SharedletSessionLogicInfo logicInfo = (SharedletSessionLogicInfo) info.getLogicInfos().get(0);
		SharedletSessionLogic logic = logics.getLogic(logicInfo);
		assertSame(logic, logics.getLogic(logicInfo));
		assertEquals(logicInfo.getClass().getName(), logic.getClass().getName() + "Info");
	}

	// default sharedlet
	@Test
	public void j_defaultSharedletFindsViewsAndLogicsByID() throws Exception {
		SharedletManager manager = (SharedletManager) lookup("services/SharedletManager");
		Sharedlet notes = notes();
		// getView resolves the view ID "page" to the bound NotesPresentView instance.
		assertSame(lookup("sharedlets/" + NOTES + "/views/com.zenvotro.example.notes.NotesPresentView"),
			notes.getView("page"));
		assertSame(manager.getLogicManager().getLogic(
			(SharedletSessionLogicInfo) manager.getInfo(NOTES).getLogicInfos().get(0)), notes.getSessionLogic("logic"));
		// IDs the sharedlet does not have give null, not an exception.
		assertNull(notes.getView("nope"));
		assertNull(notes.getSessionLogic("nope"));
	}

	private static DefaultLayoutService layout() throws Exception {
		return (DefaultLayoutService) lookup("services/LayoutService");
	}

	private static Sharedlet notes() throws Exception {
		return (Sharedlet) lookup("sharedlets/" + NOTES + "/sharedlet");
	}

	/** The Java rendering of the example's view of that ID. */
	private static Component rendering(String viewID) throws Exception {
		// Fails with an exception if the notes sharedlet has no view of that ID, or if the view
		// has no Java renderer.
		return (Component) notes().getView(viewID).getRenderer("application/java").getRendering();
	}

	private static boolean in(Component component, Container region) {
		// Also true when the component is the region itself.
		return SwingUtilities.isDescendingFrom(component, region);
	}

	/** A matcher for a text message with that text. */
	private static Predicate<GMS_Message> says(String text) {
		return m -> {
			try {
				// Messages that are not text, and texts that cannot be read, never match.
				return m instanceof GMS_TextMessage && text.equals(((GMS_TextMessage) m).getText());
			} catch (GXO_Exception e) {
				return false;
			}
		};
	}
}
