package com.zenvotro.util.ui;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A message window that does not block its caller; it closes with its OK button.
 */
public class ZenvotroMessageDialog extends JDialog {

	/**
	 * @param type a JOptionPane message type, e.g. JOptionPane.ERROR_MESSAGE
	 */
	public ZenvotroMessageDialog(Frame owner, String message, String title, int type) {
		super(owner, title, false);
		JOptionPane pane = new JOptionPane(message, type);
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				dispose();
			}
		});
		setContentPane(pane);
		pack();
		setLocationRelativeTo(owner);
	}
}
