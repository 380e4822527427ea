package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;

import java.awt.Window;

/**
 * In SecondaryDialog and SecondaryFrame, goAway returns false when closing was vetoed and true
 * once the window is gone.
 */
public interface SecondaryWindow extends PreferencesListener {
	public abstract String getWindowName();
	public abstract boolean getUsesDataFile();
	public abstract boolean goAway();
	/** Asked before the window (or its data file) closes; false vetoes the close. */
	public abstract boolean goingAway();
	public abstract Window getWindow();
}
