package com.pelnovia.apps.md.view.gui.graphtool;

import org.jfree.chart.LegendItemSource;

/**
 * A legend item source that takes its items from another source (normally the plot), so that a
 * graph can show its own labels in the legend. copyFrom replaces the items held.
 */
public interface LegendItemCopier extends LegendItemSource {

	/**
	 * Copies the legend items of the given source into this one.
	 *
	 * @param source the source whose items are copied
	 */
	void copyFrom(LegendItemSource source);
}
