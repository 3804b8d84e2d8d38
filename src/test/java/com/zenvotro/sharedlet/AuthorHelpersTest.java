/*
 * Checks the helpers that sharedlet authors use to describe roles, capabilities and views, each
 * test building its own objects with no shared state. SharedletRCUtil turns comma-separated lists
 * into role infos and moderatable infos. Copies of a CapabilityList keep their own enable state.
 * View constraints, view infos and Java renderers hand back what they were built with.
 */
package com.zenvotro.sharedlet;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * The sharedlet author helpers, that authors build their infos and views with.
 */
public class AuthorHelpersTest {

	@Test
	public void rcUtilRecordsRolesViewsAndModeratableElements() {
		SharedletRCUtil u = new SharedletRCUtil();
		u.setCapabilities("edit,draw");
		u.setModeratable("board", "draw,fly");
		u.setRole("teacher", "edit,draw", "tool,page", "board");
		u.setRole("pupil", "draw", "page");
		// Setting "pupil" a second time with the same lists must not add a second role; the size
		// check of 2 depends on this.
		u.setRole("pupil", "draw", "page");
		assertEquals(new HashSet(Arrays.asList("teacher", "pupil")), new HashSet(u.getRoles()));
		assertEquals(2, u.getRoles().size());
		// Role infos come back in the order their roles were first set, so teacher is at 0 and
		// pupil at 1.
		SharedletRoleInfo teacher = (SharedletRoleInfo) u.getRoleInfos().get(0);
		SharedletRoleInfo pupil = (SharedletRoleInfo) u.getRoleInfos().get(1);
		assertEquals("teacher", teacher.getID());
		assertTrue(teacher.getRoleCapabilities().isCapableOf("edit"));
		assertFalse(pupil.getRoleCapabilities().isCapableOf("edit"));
		assertEquals(List.of("tool", "page"), teacher.getRoleViews());
		assertEquals(List.of("board"), teacher.getRoleModeratableElements());
		// A role set without a moderatable list gets an empty list, not null.
		assertEquals(List.of(), pupil.getRoleModeratableElements());
		assertEquals(List.of("page"), u.getRoleViews("pupil"));
		// A role that was never set gets an empty view list.
		assertEquals(List.of(), u.getRoleViews("nobody"));
		// The capabilities "draw,fly" are split in their given order.
		assertEquals(List.of("draw", "fly"), u.getModeratableInfo("board").getCapabilities());
	}

	@Test
	public void capabilityListCopiesAreIndependent() {
		CapabilityList a = new CapabilityList();
		a.addCapability("x");
		a.addCapability("z");
		// b starts as a copy of a, so later changes on either side must not show in the other.
		CapabilityList b = new CapabilityList(a);
		b.disableCapability("x");
		b.enableCapability("y");
		// Disabling a capability that a never had leaves its known ones unchanged.
		a.disableCapability("never");
		// a keeps x and never gets y; b loses x, gains y and keeps z from the copy.
		assertEquals("true false false true true", a.isCapableOf("x") + " " + a.isCapableOf("y") + " "
			+ b.isCapableOf("x") + " " + b.isCapableOf("y") + " " + b.isCapableOf("z"));
	}

	@Test
	public void viewConstraintsInfosAndRenderers() {
		assertEquals("tool", new JavaViewConstraints(JavaViewConstraints.VIEWREGION_TOOL).getProperty("region"));
		Dimension size = new Dimension(30, 40);
		// Free placement at x 5, y -6: region reads "free" and the coordinates come back as
		// decimal strings with the sign kept.
		JavaViewConstraints free = new JavaViewConstraints(5, -6, size);
		assertEquals(List.of("free", "5", "-6"), Arrays.asList(free.getProperty("region"), free.getProperty("x"),
			free.getProperty("y")));
		assertEquals(size, free.getPreferredSize());
		SharedletViewInfoImpl info = new SharedletViewInfoImpl("v", free);
		// The constraints are held under "application/java" only, so any other format gives null.
		assertSame(free, info.getConstraints("application/java"));
		assertNull(info.getConstraints("text/html"));
		// An empty view is enough here, since the renderer only has to return the view it was
		// given as its parent.
		SharedletView view = new SharedletView() {
			public void activate() {
			}

			public void deactivate() {
			}

			public SharedletViewRenderer getRenderer(String format) {
				return null;
			}
		};
		assertSame(view, new JavaViewRenderer(view, new JPanel()).getParentView());
	}
}
