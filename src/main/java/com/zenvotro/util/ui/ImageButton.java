package com.zenvotro.util.ui;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * A toggle button drawn from images lying beside a class: a left end, a stretched middle and a
 * right end for each state (passive, then active).
 */
public class ImageButton extends JToggleButton {
	private Class owner;
	private Image[] images = new Image[0];

	public ImageButton(Class owner) {
		this.owner = owner;
		setContentAreaFilled(false);
		setFocusPainted(false);
	}

	/** Loads the named images from the owner's package; a null name leaves its slot empty. */
	public void setImages(String[] names) {
		images = new Image[names.length];
		for (int i = 0; i < names.length; i++)
			if (names[i] != null)
				images[i] = new ImageIcon(owner.getResource(names[i])).getImage();
	}

	protected void paintComponent(Graphics g) {
		int first = isSelected() ? 3 : 0;
		if (images.length >= first + 3 && images[first] != null) {
			int left = images[first].getWidth(this);
			int right = images[first + 2].getWidth(this);
			int width = getWidth(), height = getHeight();
			g.drawImage(images[first], 0, 0, left, height, this);
			g.drawImage(images[first + 1], left, 0, width - left - right, height, this);
			g.drawImage(images[first + 2], width - right, 0, right, height, this);
		}
		super.paintComponent(g);
	}
}
