package com.zenvotro.util.ui;

import javax.swing.JFrame;

/**
 * The client's main window.
 */
public class ZenvotroJFrame extends JFrame {
}
