/*
 * Hands out colours from a fixed palette of sixteen in an endless cycle. hasMoreElements is always
 * true, nextElement wraps back to the first colour after the last one, and reset restarts the
 * cycle.
 */
package com.pelnovia.awt.graph;

import java.awt.Color;
import java.util.Enumeration;

public class ColorEnumerator 
	implements Enumeration {
	private static final Color[] colors = {
		new Color(0xffffcc66),
		new Color(0xff66ccff),
		new Color(0xff9999ff),
		new Color(0xff0000cc),
		new Color(0xffcc66ff),
		new Color(0xffff6666),
		new Color(0xffff9966),
		new Color(0xffffff99),
		new Color(0xff99ff99),
		new Color(0xff009999),
		new Color(0xff000099),
		new Color(0xff660066),
		new Color(0xff990000),
		new Color(0xff666600),
		new Color(0xff006600),
		new Color(0xff006666)
	};

	/**
	 * This is the index of the next colour; the seventeenth call returns the first colour again.
	 */
	private int currColor = 0;

	public void reset() {
		currColor = 0;
	}

	/**
	 * The enumeration never ends, so loops driven by this method must stop themselves.
	 */
	public boolean hasMoreElements() {
		return true;
	}

	public Color nextColor() {
		return (Color)nextElement();
	}

	public Object nextElement() {
		if(currColor>=colors.length)
			currColor = 0;

		return colors[currColor++];
	}
}
