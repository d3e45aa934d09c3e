/*
 * Builds borderless JButtons for the create overloads: each constructs the button and passes it to
 * setup, which clears gap, margins, focus ring, fill, border and opacity.
 */
package com.crashlytics.swing;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

public class TextButtonFactory {
	public static JButton create(String name, Icon i) {
		JButton b = new JButton(name, i);
		setup(b);

		return b;
	}

	public static JButton create(String name) {
		JButton b = new JButton(name);
		setup(b);
		return b;
	}

	public static JButton create(Icon i) {
		JButton b = new JButton(i);
		setup(b);
		return b;
	}

	/**
	 * Only the button's text and icon get painted.
	 */
	private static void setup(JButton b) {
		b.setIconTextGap(0);
		b.setFocusPainted(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setContentAreaFilled(false);
		b.setBorderPainted(false);

		b.setOpaque(false);
		b.setBorderPainted(false);
		b.setBorder(null);
	}
}
