/*
 * Paints a pill-shaped outline: each end is either a half-oval arc or a square end, and top and
 * bottom lines join the two ends. The arcs' diameter equals the height, so taller components get
 * rounder ends.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/** borders that have a curved oval at each side, depending on options specified */
public class OvalBorder
	implements Border
{
	private boolean drawLeftOval = true, drawRightOval = true;
	private Color ovalColor = Color.gray, ovalLine = Color.black;
	private Color bgColor = Color.white;
	private int yMargin = 2, xMargin = 6;

	public OvalBorder()
	{ this(true, true); }

	public OvalBorder(boolean left, boolean right)
	{
		this.drawLeftOval = left;
		this.drawRightOval = right;
	}
	
	public void setOvalColor(Color c, Color background)
	{
		this.bgColor = background;
		this.ovalColor = c;
		this.ovalLine = ovalColor.darker();
	}
	
	public Insets getBorderInsets(Component c)
	{ return new Insets(1, 8, 2, 8); }
	
	public boolean isBorderOpaque()
	{ return false; }

	public void paintBorder(Component c, Graphics graphics, int x, int y,
		int width, int height)
	{
		Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setClip(x, y, width, height);

		// Set before the branch so the square-end lines also use the oval color.
		g.setColor(ovalColor);
		if (drawLeftOval)
		{
			g.setColor(bgColor);
			// Bounding box is height wide, starting at x; the 180-degree sweep from 90 degrees is
			// its left half, centred at x + height/2.
			g.drawArc(x, y, height, height - 1, 90, 180);
			g.setColor(ovalColor);
			g.drawArc(x, y, height, height - 1, 90, 180);
		}
		else
		{
			g.drawLine(x, y, x + height/2, y);
			g.drawLine(x, y + height - 1, x + height/2, y + height - 1);
			g.drawLine(x, y, x, y + height - 1);
		}

		// With x 0, width 100 and height 20, ovalX is 89; the right arc's box starts at 78, so its
		// half from -90 to 90 degrees spans 88 to 98, and a square end instead reaches the
		// vertical line at 99.
		int ovalX = x + width - height/2 - 1;
		if (drawRightOval)
		{
			g.setColor(bgColor);
			g.drawArc(ovalX - height/2 - 1, y, height, height - 1, -90, 180);
			g.setColor(ovalColor);
			g.drawArc(ovalX - height/2 - 1, y, height, height - 1, -90, 180);
		}
		else
		{
			g.drawLine(ovalX, y, x + width, y);
			g.drawLine(ovalX, y + height - 1, x + width, y + height - 1);
			g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		}
		
		// These lines join the two ends; in the example above they run from 10 to 90.
		g.drawLine(x + height/2, y, x + width - height/2, y);
		g.drawLine(x +  height/2, y + height - 1, x + width - height/2, y + height - 1);
	}
}
