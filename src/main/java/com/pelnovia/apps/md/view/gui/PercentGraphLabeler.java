/*
 * Labels graph values as short rates using the decimal character from preferences. That character
 * is cached when the labeler is built, so preferencesUpdated must be called again when the
 * preference changes.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.graph.ValueLabeler;
import com.pelnovia.util.StringUtils;

public class PercentGraphLabeler
	implements ValueLabeler
{
	private char dec;
	private PelnoviaGUI mdGUI;

	public PercentGraphLabeler(PelnoviaGUI mdGUI)
	{
		this.mdGUI = mdGUI;
		preferencesUpdated();
	}

	public String getLabelForValue(double value, int type)
	{ return StringUtils.formatShortRate(value, dec); }

	public void preferencesUpdated()
	{
		this.dec = mdGUI.getMain().getPreferences().getDecimalChar();
	}
}
