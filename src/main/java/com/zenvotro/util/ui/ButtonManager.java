package com.zenvotro.util.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;

/**
 * Dresses an ImageButton: its images, text, colours and font.
 */
public class ButtonManager {

	/**
	 * @param images left, middle and right images of the passive, active and a third state
	 * @param textColors text colour when passive, then active (none for disabled is applied)
	 * @param backgrounds background when passive, then active (likewise)
	 * @param borderWidth width of the empty border around the text
	 */
	public static void buildButton(Container owner, final ImageButton button, String[] images,
			String text, String toolTip, final Color[] textColors, final Color[] backgrounds,
			int borderWidth, Font font) {
		button.setImages(images);
		button.setText(text);
		button.setToolTipText(toolTip);
		button.setFont(font);
		button.setOpaque(true);
		button.setBorder(BorderFactory.createEmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth));
		button.setForeground(textColors[0]);
		button.setBackground(backgrounds[0]);
		button.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int state = button.isSelected() ? 1 : 0;
				button.setForeground(textColors[state]);
				button.setBackground(backgrounds[state]);
			}
		});
	}
}
