package com.zenvotro.sharedlet.framework;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A button showing an image that lies beside this class.
 */
class ScrollButton extends JButton {

    ScrollButton(String imageName) {
        super(new ImageIcon(ScrollButton.class.getResource(imageName)));
    }
}
