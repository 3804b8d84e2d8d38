/*
 * Stacks the container's visible components in one column, each at its preferred height and at the
 * full inner width. layoutSize and layoutContainer add the same gaps, so the preferred height
 * equals the space that layoutContainer fills.
 */
package com.zenvotro.util.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out top to bottom at their preferred heights, stretched to the
 * container's width.
 */
public class VerticalFlowLayout implements LayoutManager {
	/**
	 * Margin added on both the left and the right of every component.
	 */
	private int hgap;
	/**
	 * Space above the first component, between components, and below the last.
	 */
	private int vgap;

	public VerticalFlowLayout() {
		this(0, 5, 5, true, false);
	}

	/** align, hfill and vfill are not read: every caller asks for the one way laid out. */
	public VerticalFlowLayout(int align, int hgap, int vgap, boolean hfill, boolean vfill) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void setHgap(int hgap) {
		this.hgap = hgap;
	}

	public void setVgap(int vgap) {
		this.vgap = vgap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	private Dimension layoutSize(Container target, boolean minimum) {
		Dimension size = new Dimension(0, 0);
		for (int i = 0; i < target.getComponentCount(); i++) {
			Component c = target.getComponent(i);
			if (!c.isVisible())
				continue;
			Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
			// The width is the widest visible component's, to which insets and twice hgap are
			// added below.
			size.width = Math.max(size.width, d.width);
			size.height += d.height + vgap;
		}
		Insets insets = target.getInsets();
		size.width += insets.left + insets.right + 2 * hgap;
		// With vgap 5, no insets and visible heights 20 and 30, the loop sums 60 and this line
		// adds 5, giving 65. layoutContainer places them at y 5 and 30, ending at 65.
		size.height += insets.top + insets.bottom + vgap;
		return size;
	}

	public void layoutContainer(Container target) {
		Insets insets = target.getInsets();
		int width = target.getWidth() - insets.left - insets.right - 2 * hgap;
		int y = insets.top + vgap;
		for (int i = 0; i < target.getComponentCount(); i++) {
			Component c = target.getComponent(i);
			if (!c.isVisible())
				continue;
			int height = c.getPreferredSize().height;
			c.setBounds(insets.left + hgap, y, width, height);
			y += height + vgap;
		}
	}
}
