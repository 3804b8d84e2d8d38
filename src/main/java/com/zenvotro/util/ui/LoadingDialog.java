package com.zenvotro.util.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;

/**
 * The splash shown while the client starts; it does not block show().
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog() {
		super((Frame) null, "Loading", false);
		add(new Label("Loading, please wait...", Label.CENTER));
		setSize(300, 100);
		setLocationRelativeTo(null);
	}
}
