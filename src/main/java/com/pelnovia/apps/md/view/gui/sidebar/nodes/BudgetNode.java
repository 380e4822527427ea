/*
 * Shows a saved budget in the sidebar, identified only by its budget key. The key builds the
 * node's URI, is passed on when the node is selected and is written by getSettings. It alone
 * decides equality and hashing, so two nodes with the same key but different names are equal.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import javax.swing.Icon;

public class BudgetNode extends SBTreeNode {

	private final String _budgetId;

	private String budgetName;

	public BudgetNode(PelnoviaGUI mdGUI, Budget budget) {
		this(mdGUI, budget.getKey(), budget.getName());
	}

	/**
	 * Builds a node from a key and a name without needing a Budget object; budget entries always
	 * sit one indent level deep.
	 */
	BudgetNode(PelnoviaGUI mdGUI, String budgetKey, String budgetName)  {
		super(mdGUI, uriForBudgetKey(budgetKey));
		this.budgetName = budgetName;
		_budgetId = budgetKey;
		setIndentDepth(1);
	}

	public static String uriForBudgetKey(String budgetKey)  {
		return URLUtil.getBudgetURL(budgetKey);
	}

	public String getText() {
		return budgetName;
	}

	public void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow) {
		if (inNewWindow) {
			// A new window shows the budget by its key; otherwise the budget is embedded in the
			// main panel.
			sidebar.getGUI().showBudget(_budgetId);
		} else {
			sidebar.getMainPanel().showEmbeddedBudget(_budgetId);
		}
	}

	public SideBarNodeType getChildType() { return SideBarNodeType.BUDGET; }

	public int getChildSubType() { return -1; }

	public Icon getIcon() { return null; }

	public String getSettings() {
		StreamTable stream = new StreamTable();
		stream.put("NodeType", SideBarNodeType.BUDGET);
		stream.put("bdgtId", _budgetId);
		return stream.writeToString();
	}

	public String getBudgetKey() { return _budgetId; }
	
	public int hashCode() {
		int hash = 19;
		hash = (37 * hash) + _budgetId.hashCode();
		return hash;
	}
	
	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof BudgetNode)) return false;
		BudgetNode other = (BudgetNode) obj;
		return _budgetId.equals(other._budgetId);
	}

}
