/*
 * Watches the layout service's frame. Closing the window hides the frame instead of disposing it,
 * then tells the service that all windows closed; restoring from an icon re-validates and repaints
 * the frame. The constructor registers the listener itself, so creating one is enough to attach
 * it.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.sharedlet.LayoutServiceEvent;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class LayoutWindowListener implements WindowListener {

	private DefaultLayoutService service = null;

	public LayoutWindowListener(DefaultLayoutService service) {
		this.service = service;
		this.service.m_frame.addWindowListener(this);
	}

	public void windowActivated(WindowEvent event) {
	}

	public void windowClosed(WindowEvent event) {
	}

	public void windowClosing(WindowEvent event) {
		service.m_frame.setVisible(false);
		service.fireEventAllWindowsClosed(new LayoutServiceEvent(service));
	}

	public void windowDeactivated(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
		service.m_frame.validate();
		service.m_frame.repaint();
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowOpened(WindowEvent event) {
	}

}
