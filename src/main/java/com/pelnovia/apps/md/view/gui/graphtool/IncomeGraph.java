/*
 * Supplies income-specific answers to hook methods of the inherited graph, so the same chart code
 * runs over income accounts only.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.model.Account;

import java.awt.event.ActionListener;

/**
 * The ExpensesGraph view applied to income categories, with its own labels and shouldNegate()
 * returning true.
 */
public class IncomeGraph extends ExpensesGraph implements ActionListener {
	
	/**
	 * Holds only the income account type, and the same shared array is returned on every call.
	 */
	private static final int[] INCOME_ACCOUNT_TYPES = {Account.ACCOUNT_TYPE_INCOME};
	
	@Override
	public String getName() {
		return mdGUI.getStr("graph_top_incomes");
	}
	
	@Override
	protected int[] getCategoryAccountTypes() {
		return INCOME_ACCOUNT_TYPES;
	}
	
	@Override
	protected String getTopCategoriesLabelKey() {
		return "graph_top_incomes...";
	}
	
	@Override
	protected String getSelectCategoriesLabelKey() {
		return "graph_sel_incomes";
	}
	
	@Override
	protected String getGraphTitleKey() {
		return "graph_income";
	}
	
	/**
	 * Flags income for negation, as IncomeExpenseGraph does for its income series.
	 */
	@Override
	protected boolean shouldNegate() {
		return true;
	}
}
