package com.zenvotro.sharedlet.framework;

import javax.swing.JPanel;

/**
 * Fills the presentation region while no presentation view is active.
 */
class BlankPanel extends JPanel {
}
