package com.zenvotro.sharedlet.framework;

import static com.zenvotro.sharedlet.framework.ClientFixture.*;
import static org.junit.Assert.*;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.sharedlet.JavaViewConstraints;
import com.zenvotro.sharedlet.JavaViewRenderer;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletViewInfoImpl;
import com.zenvotro.sharedlet.SharedletViewRenderer;
import com.zenvotro.sonicmq.UserIDImpl;
import com.zenvotro.sonicmq.UserImpl;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The guest bob (layout, token and capabilities slave, notes viewer), started as a second user
 * with the sharedlet below; a peer plays ann, the host. Later steps run after bob is made host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuestClientTest {
	static final String BARE = "application/x-sharedlet-bare";
	static final String GUEST = "application/x-sharedletservice-layout:slave,application/x-sharedletservice-token:slave,"
		+ "application/x-sharedletservice-capabilitiesmanager:slave,application/x-sharedlet-notes:viewer";
	private static Inbox host;
	private static DefaultLayoutService layout;
	private static DefaultCapabilitiesManager capabilities;
	private static Sharedlet notes;
	private static GMS_Stream stream;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		host = new Inbox(peerStream("ann", "application/x-sharedletservice-layout"));
		System.setProperty("user.ID", "bob");
		System.setProperty("user.firstName", "Bob");
		System.setProperty("user.lastName", "Guest");
		// layout: a display order slot that no sharedlet takes is skipped; the roles take the sharedlet
		// below, and one role is named in capitals
		startApplet("system.displayorder=x-none,x-sharedlet-notes",
			"sharedletList=com/zenvotro/example/notes/NotesInfo," + BareInfo.class.getName(),
			"roles.possible/guest=" + GUEST + "," + BARE + ":viewer",
			"roles.possible/Chair=" + GUEST.replace("slave", "master").replace("viewer", "presenter") + "," + BARE + ":presenter");
		layout = (DefaultLayoutService) lookup("services/LayoutService");
		capabilities = (DefaultCapabilitiesManager) lookup("services/CapabilitiesManager");
		notes = (Sharedlet) lookup("sharedlets/" + NOTES + "/sharedlet");
	}

	private interface Call {
		void run() throws Exception;
	}

	private static void denied(Call call) throws Exception {
		try {
			call.run();
			fail("not refused");
		} catch (PermissionDeniedException e) {
		}
	}

	private static Component rendering(String viewID) {
		return (Component) notes.getView(viewID).getRenderer("application/java").getRendering();
	}

	/** The reply of bob's capabilities manager to ann's setapprole. */
	private static String setApplicationRole(String role) throws Exception {
		if (stream == null)
			stream = peerStream("ann", "application/x-sharedletservice-capabilitiesmanager");
		GMS_StreamPublisher publisher = stream.createPublisher();
		GMS_UserDestinationSelector bob =
			(GMS_UserDestinationSelector) publisher.createDestinationSelector("GMS_UserDestinationSelector");
		bob.setUserID("bob");
		return ((GMS_TextMessage) publisher.request(text(publisher, "setapprole", "sharedlet", "", "element", role,
			"requestor", "ann"), stream.findDestination(bob), 10000)).getText();
	}

	// capabilities and roles, tokens: master/moderator/slave rules
	@Test
	public void a_slaveIsRefusedMasterAndModeratorCalls() throws Exception {
		UserID ann = new UserIDImpl("ann");
		denied(() -> capabilities.isRemoteCapable(NOTES, "edit", ann));
		denied(() -> capabilities.getRemoteApplicationRole(ann));
		denied(() -> capabilities.enableCapability(NOTES, "edit"));
		denied(() -> capabilities.setRemoteApplicationRole(ann, "guest"));
		denied(() -> new DefaultTokenService(capabilities).createToken(NOTES + ";1:present"));
	}

	// layout: only the role's views are placed
	@Test
	public void b_viewerGetsNoToolView() {
		assertNull(layout.m_view2region.get(notes.getView("tool")));
		assertNull(rendering("tool").getParent());
		assertEquals("control", layout.m_view2region.get(notes.getView("Notes")));
		assertEquals("present", layout.m_view2region.get(notes.getView("page")));
	}

	// layout: a newcomer asks the master for the active sharedlet
	@Test
	public void c_newcomerAsksForTheActiveSharedlet() throws Exception {
		GMS_TextMessage ask = (GMS_TextMessage) host.next(Inbox.property("c", "gas"));
		assertEquals("bob", ask.getText());
	}

	// capabilities and roles, layout: the master sets bob's application role, refused until the
	// master is in the meeting; relayout on role change
	@Test
	public void d_hostRoleFromTheMasterPlacesTheToolView() throws Exception {
		assertEquals("f", setApplicationRole("host"));
		assertEquals("guest", capabilities.getCurrentApplicationRole());
		GMS_StreamPublisher login =
			peerStream("ann", "application/x-sharedletservice-sessionmanager/private").createPublisher();
		login.broadcast(text(login, "ann", "t", "config"));
		SessionManager session = (SessionManager) lookup("services/SessionManager");
		waitFor("ann", () -> session.getParticipants().contains(new UserImpl("", "", new UserIDImpl("ann"))));
		assertEquals("t", setApplicationRole("host"));
		assertEquals("host", capabilities.getCurrentApplicationRole());
		assertEquals("presenter", capabilities.getRole(NOTES));
		assertSame(layout.m_toolPanel, rendering("tool").getParent());
	}

	// layout: the master's activation is followed (ORIGIN_REMOTE) and not broadcast again, even by a
	// master
	@Test
	public void e_remoteActivationIsFollowedNotResent() throws Exception {
		Component page = rendering("page");
		layout.deactivateViews(NOTES);
		assertFalse(SwingUtilities.isDescendingFrom(page, layout.m_presentationPanel));
		host.publisher.broadcast(text(host.publisher, NOTES, "c", "ars"));
		waitFor("the page", () -> SwingUtilities.isDescendingFrom(page, layout.m_presentationPanel));
		host.publisher.broadcast(text(host.publisher, "end", "c", "end"));
		assertNotNull(host.next(Inbox.property("c", "ars")));
		GMS_TextMessage next = (GMS_TextMessage) host.next(Inbox.property("c", "ars")
			.or(Inbox.property("c", "end")));
		assertEquals("end", next.getText());
	}

	// layout, capabilities and roles: a control view that could not be placed is activated with its
	// sharedlet; an undefined role changes nothing; a role named in capitals revokes the views of the
	// old one, among them a view without a Java rendering and a scrolling control view
	@Test
	public void f_roleChangeRevokesViews() throws Exception {
		Sharedlet bare = (Sharedlet) lookup("sharedlets/" + BARE + "/sharedlet");
		layout.activateViews(BARE);
		Component small = (Component) layout.m_view2control.get(bare.getView("small"));
		assertTrue(SwingUtilities.isDescendingFrom(small, layout.m_controlPaneTemp));
		assertEquals("t", setApplicationRole("nobody"));
		assertEquals("host", capabilities.getCurrentApplicationRole());
		assertEquals("t", setApplicationRole("Chair"));
		assertEquals("chair", capabilities.getCurrentApplicationRole());
		assertNull(small.getParent());
		assertNull(layout.m_view2region.get(bare.getView("plain")));
	}

	/** Its views: "plain" without a Java rendering, the control views "big", too big to place, and "small". */
	public static class BareInfo extends SharedletManagerTest.BaseInfo {
		public BareInfo() {
			super(BARE, new PlainViewInfo(), new BigViewInfo(), new SmallViewInfo());
			setRole("viewer", "", "plain,big,small");
			setRole("presenter", "", "");
		}
	}

	public static class PlainViewInfo extends SharedletViewInfoImpl {
		public PlainViewInfo() {
			super("plain", new JavaViewConstraints(JavaViewConstraints.VIEWREGION_TOOL));
		}
	}

	public static class PlainView extends SharedletManagerTest.NoteView {
	}

	public static class BigViewInfo extends SharedletViewInfoImpl {
		public BigViewInfo() {
			this("big", 99999);
		}

		BigViewInfo(String id, int minimum) {
			super(id, new JavaViewConstraints(JavaViewConstraints.VIEWREGION_CONTROL));
			getConstraints("application/java").setMinimumSize(new Dimension(minimum, minimum));
		}
	}

	public static class BigView extends PlainView {
		private JavaViewRenderer renderer = new JavaViewRenderer(this, new JLabel(BARE));

		public SharedletViewRenderer getRenderer(String format) {
			return renderer;
		}
	}

	public static class SmallViewInfo extends BigViewInfo {
		public SmallViewInfo() {
			super("small", 10);
		}
	}

	public static class SmallView extends BigView {
	}
}
