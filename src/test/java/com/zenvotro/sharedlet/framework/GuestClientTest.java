package com.zenvotro.sharedlet.framework;

import static com.zenvotro.sharedlet.framework.ClientFixture.*;
import static org.junit.Assert.*;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sonicmq.UserIDImpl;

import java.awt.Component;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The guest bob (layout, token and capabilities slave, notes viewer), started as a second user;
 * a peer plays ann, the host. Later steps run after bob is made host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuestClientTest {
	private static Inbox host;
	private static DefaultLayoutService layout;
	private static DefaultCapabilitiesManager capabilities;
	private static Sharedlet notes;

	@BeforeClass
	public static void start() throws Exception {
		startServer();
		host = new Inbox(peerStream("ann", "application/x-sharedletservice-layout"));
		System.setProperty("user.ID", "bob");
		System.setProperty("user.firstName", "Bob");
		System.setProperty("user.lastName", "Guest");
		// layout: a display order slot that no sharedlet takes is skipped
		startApplet("system.displayorder=x-none,x-sharedlet-notes");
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

	// capabilities and roles, layout: the master sets bob's application role; relayout on role change
	@Test
	public void d_hostRoleFromTheMasterPlacesTheToolView() throws Exception {
		GMS_Stream stream = peerStream("ann", "application/x-sharedletservice-capabilitiesmanager");
		GMS_StreamPublisher publisher = stream.createPublisher();
		GMS_UserDestinationSelector bob =
			(GMS_UserDestinationSelector) publisher.createDestinationSelector("GMS_UserDestinationSelector");
		bob.setUserID("bob");
		GMS_TextMessage reply = (GMS_TextMessage) publisher.request(text(publisher, "setapprole",
			"sharedlet", "", "element", "host", "requestor", "ann"), stream.findDestination(bob), 10000);
		assertEquals("t", reply.getText());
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
}
