package com.pelnovia.apps.md.view.gui.budgetbars.model;

import java.awt.Color;

/**
 * The three budget bar limits, each with its default limit (in thousandths, 1000 = 100%) and
 * default bar color. The name is used in the property names "limit_" + name and "color_" + name.
 * The under default is half the warning default, as SettingsController.validateWarningLimit sets it.
 */
public enum BudgetLimitType {
	UNDER(400, new Color(87, 170, 60)),
	WARNING(800, new Color(235, 185, 35)),
	OVER(1000, new Color(205, 45, 40));

	private final int _defaultLimit;
	private final Color _defaultColor;

	BudgetLimitType(final int defaultLimit, final Color defaultColor) {
		_defaultLimit = defaultLimit;
		_defaultColor = defaultColor;
	}

	// the default limit in thousandths
	public int getDefaultLimit() {
		return _defaultLimit;
	}

	// the default bar color for this limit
	public Color getDefaultColor() {
		return _defaultColor;
	}
}
