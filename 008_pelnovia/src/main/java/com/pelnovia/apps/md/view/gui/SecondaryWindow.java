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
	public abstract Window getWindow();
}
