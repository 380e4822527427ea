/*
 * Swing border that reserves one pixel on every side but paints only a gray bottom line, reporting
 * itself non-opaque.
 */
package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
	A border that draws a gray line along the bottom of the component.
*/
public class FlexLineBorder extends AbstractBorder {
	/**
	 * Shared template; callers get clones, so it is never altered.
	 */
	private Insets insets = new Insets(1, 1, 1, 1);

	public FlexLineBorder() {
	}
	public Insets getBorderInsets(Component c) {
		return (Insets)insets.clone();
	}
	/**
	 * Fills the caller's insets, but returns a fresh clone rather than that argument.
	 */
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.bottom = this.insets.bottom;
		insets.top = this.insets.top;
		insets.left = this.insets.left;
		insets.right = this.insets.right;
		return (Insets)this.insets.clone();
	}
	public boolean isBorderOpaque() {
		return false;
	}
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		g.setColor(Color.gray);
		// Drawn on row y+h-1, inside the bottom inset, starting one pixel in from the left.
		g.drawLine(x+1,y+h-1,x+w-1,y+h-1);
	}
}
