/*
 * Wraps one sharedlet's control view in a panel headed by an image title button, toggling between
 * a collapsed state showing only the button and an expanded state where the control component is
 * appended below it. A click reaches actionPerformed, which first tells the shared
 * DefaultLayoutService to activate or deactivate views of this sharedlet type, then runs the local
 * expand or shrink. The NoClick methods change the layout and the view's activation directly,
 * while expandView and shrinkView go through a simulated click so the layout service is notified
 * too. Each change saves and restores the layout service's scroll viewport position around
 * revalidating its control pane.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.ui.ButtonManager;
import com.zenvotro.util.ui.ImageButton;
import com.zenvotro.util.ui.VerticalFlowLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/** ControlViewContainer<BR>
 * A nifty class that contains a single control object for a sharedlet.  
 * Designed to be used in an outer pane. ControlViewContainer wraps the
 * sharedlet control view in an button.  If the button is selected, the view
 * expands to show the control.  If unselected, the shows a small bar with
 * the sharedlet name.
 */
 class ControlViewContainer extends JPanel implements ActionListener {
	/**
	 * True while the control component is not in the panel; each toggle method checks it first, so
	 * calling one twice in a row does nothing the second time.
	 */
	private boolean shrunk=true;
	private ImageButton titleButton;
	private JComponent controlComponent;
	private JLabel titleLabel;
	private JLabel statusLabel;
	private int width;
	private VerticalFlowLayout layout;
	private DefaultLayoutService layoutService;
	private SharedletViewManager viewManager;

	private static int buttonWidth=80;

	private static int buttonHeight=34;

	private static int margin=2;
	private static int inset=10;

	private String sharedletType;

	private Dimension preferredSize;
	/**The sharedlet*/	
	private SharedletView sharedletView;

	ControlViewContainer(DefaultLayoutService layoutService, String sharedletDescription,
		String sharedletType, SharedletView view, Component control, int width) {

		super();
		this.layoutService = layoutService;
		this.sharedletType = sharedletType;

		try {
			// If this lookup fails the error is only logged, viewManager stays null and
			// construction carries on.
			SharedletManager sharedletManager = (SharedletManager)ContextManager.getInitialContext().lookup("services/SharedletManager");
			viewManager = sharedletManager.getViewManager();

		}
		catch(NamingException nm) {
			LogManager.err("ControlTrap", "Unable to locate sharedlet manager");
		}
		// The control must be a JComponent or this cast throws ClassCastException.
		controlComponent = (JComponent)control;	
		sharedletView = view;
		// The stored width is the given width less the inset, e.g. 200 becomes 190.
		this.width = width - inset;
		layout = new VerticalFlowLayout(0, margin, margin, true, false);
		setLayout(layout);

		titleButton = new ImageButton(this.getClass());
		// Nine entries: left, middle and right images for the passive state, the same three for
		// the active state, then three nulls.
		String buttonImages[] = {
    		"sbar_left_passive.gif",
    		"sbar_middle_passive.gif",
    		"sbar_right_passive.gif",
    		"sbar_left_active.gif",
    		"sbar_middle_active.gif",
    		"sbar_right_active.gif",
    		null,
    		null,
    		null
		};
		ButtonManager.buildButton(this, titleButton,
    	buttonImages, 
        sharedletDescription,
    	sharedletDescription,
    	new Color[] {Color.darkGray, Color.white, Color.lightGray},
    	new Color[] {Color.gray, Color.gray, Color.gray},
		1, new Font("arial", Font.BOLD, 14));
		try {
			titleButton.addActionListener(this);
			add(titleButton);
		}
		catch(Exception e) {
			LogManager.err("ControlContainer", "Unable to load title bar graphics", e);
		}
		
		preferredSize = controlComponent.getPreferredSize();
		Border b = BorderFactory.createEtchedBorder();
		controlComponent.setBorder(b);
		LogManager.log(5, "LayoutService", "Control view for "+sharedletDescription+" at: "+preferredSize);

	}	
	
	public boolean isShrunk() {
		return shrunk;
	}
	
	public void expandView() {
		if (shrunk)
			titleButton.doClick();
	}
	public void expandViewNoClick() {
		if (!shrunk) return;

		shrunk = false;
		// Inserting at the current component count puts the control after the title button, at the
		// end of the vertical layout.
		add(controlComponent, getComponentCount());
		titleButton.setSelected(true);
		Container parent = getParent();
		parent.validate();

		// The viewport position is captured before revalidating and set back afterwards so the
		// scroll pane stays where the user left it.
		Point viewPos = layoutService.m_controlScrollPane.getViewport().getViewPosition();
		layoutService.m_controlPaneTemp.revalidate();
		layoutService.m_controlScrollPane.getViewport().setViewPosition(viewPos);

		sharedletView.activate();
	}
	
	
	//Must call inside event loop
	public void shrinkView() {
		// doClick fires actionPerformed, so the layout service is told as well; when already
		// shrunk, only the parent is revalidated.
		if (!shrunk)
			titleButton.doClick();
		Container parent = getParent();
		if (parent!=null) 
			parent.validate();
	}
	public void shrinkViewNoClick() {
		if (shrunk) return;
		shrunk = true;
		remove(controlComponent);
		titleButton.setSelected(false);

		Container parent = getParent();
		// A panel with no parent skips validation and scroll restoring, but its view is still
		// deactivated.
		if (parent!=null) {
			parent.validate();
			Point viewPos = layoutService.m_controlScrollPane.getViewport().getViewPosition();
			layoutService.m_controlPaneTemp.revalidate();
			layoutService.m_controlScrollPane.getViewport().setViewPosition(viewPos);
		}
		sharedletView.deactivate();

	}
	
	public void actionPerformed(ActionEvent e) {
		if (shrunk) {
			// The layout service is updated before this container expands its own view.
			layoutService.activateViews(sharedletType, sharedletView);
			expandViewNoClick();
		}
		else {
			layoutService.deactivateViews(sharedletType, sharedletView);
			shrinkViewNoClick();
		}
	}
}
