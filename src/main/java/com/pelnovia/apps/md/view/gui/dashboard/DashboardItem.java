package com.pelnovia.apps.md.view.gui.dashboard;

import javax.swing.JComponent;

/**
 * One item that the Dashboard can show (budget, net worth). The Dashboard adds the item's
 * component and activates it while it is shown; an item listens for data changes only while
 * active.
 */
public interface DashboardItem {

	/**
	 * Called with true when the item is shown and with false when it is taken away.
	 */
	void setActive(boolean active);

	/**
	 * @return the component that the Dashboard shows for this item
	 */
	JComponent getComponent();
}
