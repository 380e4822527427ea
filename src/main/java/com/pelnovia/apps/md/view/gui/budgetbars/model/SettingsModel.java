/*
 * Lets a settings dialog edit a working copy of the budget-bar settings and then commit it,
 * keeping the committed settings untouched until then. The constructor builds the editable copy
 * from the actual settings, listens to it and re-fires its property events, and fills a budget
 * combo that shows budget names while tracking their keys. refresh pushes the actual budget key
 * and the edited category ids into the combo and the account selector. apply writes the combo and
 * selector choices into the copy and copies it onto the actual settings. The account selector is
 * supplied later through setAccountSelector and must be set before apply.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.select.IAccountSelector;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.BasePropertyChangeReporter;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class SettingsModel extends BasePropertyChangeReporter implements
		PropertyChangeListener {
	
	// Common Parameters
	private final RootAccount _data;
	private final Frame _owner;
	private final MDResourceProvider _resources;
	private final BudgetBarSettings _actualSettings;
	private final BudgetBarSettings _editSettings;
	
	private IAccountSelector _accountSelector;
	
	private final FullAccountList _fullAccountList;
	private final AccountFilter _originalFilter;
	private final BudgetComboBoxModel _budgetListComboModel;

	@SuppressWarnings("unchecked")
	public SettingsModel(RootAccount data, Frame owner,
			AccountFilter filter, BudgetBarSettings settings, 
			MDResourceProvider resources) {
		
		_data = data;
		_owner = owner;
		_resources = resources;
		_actualSettings = settings;
		_editSettings = new BudgetBarSettings(_actualSettings);
		// Each property change on the editable copy reaches propertyChange below, which re-fires
		// it to this model's own listeners.
		_editSettings.addPropertyChangeListener(this);
		
		// Account Parameters
		_fullAccountList = filter.getFullList();
		// A new AccountFilter is built from the caller's filter so that createAccountFilter can
		// hand out fresh filters based on it.
		_originalFilter = new AccountFilter(filter);
		
		_budgetListComboModel = new BudgetComboBoxModel(_data.getBudgetList());
		if (_actualSettings != null) {
			String currentKey = _actualSettings.getBudgetKey();
			// A null or empty key leaves the combo with its default selection.
			if (currentKey != null
					&& currentKey.length() > 0)
				_budgetListComboModel.setSelectedKey(currentKey);
		}
	}
	
	public void apply() {
		// Do the Budget Selection
		_editSettings.setBudgetKey(getSelectedBudgetKey());
		
		// Get the Selected IDs
		List<Integer> accountIds = _accountSelector.getSelectedAccountIds();
		// Do the Account Selection
		_editSettings.setSelectedCategoryIds(accountIds);
		
		// Copy the edited settings over with notifications suspended
		_actualSettings.suspendNotifications(true);
		// Notifications on the actual settings stay suspended only for the copy and are switched
		// back on straight after it.
		_editSettings.copyTo(_actualSettings);
		_actualSettings.suspendNotifications(false);
	}
	
	public void refresh() {
		// Budget List Combo
		_budgetListComboModel.setSelectedKey(_actualSettings.getBudgetKey());
		
		if (_accountSelector != null) {
			// Account Panel
			AccountFilter displayFilter = _accountSelector.getAccountFilter();
			if (displayFilter == null)
				displayFilter = createAccountFilter();
			
			// Set the Selected Items
			displayFilter.reset();
			for (Integer accountID : _editSettings.getSelectedCategoryIds())
				displayFilter.includeId(accountID);
			_accountSelector.setAccountFilter(displayFilter);
		}
		notifyAllListeners();
	}
	
	/**
	 * A direct copy of the filter used for the budget settings.
	 */
	public AccountFilter createAccountFilter() {
		return new AccountFilter(_originalFilter);
	}
	
	public BudgetBarSettings getEditingSettings() { return _editSettings; }
	public BudgetBarSettings getActualSettings() { return _actualSettings; }
	
	/**
	 * Maps each account type constant to its resource string; any other type gives an empty
	 * string.
	 */
	private static String getAccountTypeName(MDResourceProvider resources, int type) {
		switch (type) {
		case Account.ACCOUNT_TYPE_BANK: 
			return resources.getStr("acct_type1000s");
		case Account.ACCOUNT_TYPE_CREDIT_CARD:
			return resources.getStr("acct_type2000s");
		case Account.ACCOUNT_TYPE_INVESTMENT:
			return resources.getStr("acct_type3000s");
		case Account.ACCOUNT_TYPE_SECURITY:
			return resources.getStr("acct_type4000s");
		case Account.ACCOUNT_TYPE_ASSET:
			return resources.getStr("acct_type4300s");
		case Account.ACCOUNT_TYPE_LIABILITY:
			return resources.getStr("acct_type4600s");
		case Account.ACCOUNT_TYPE_LOAN:
			return resources.getStr("acct_type5000s");
		case Account.ACCOUNT_TYPE_EXPENSE:
			return resources.getStr("acct_type6000s");
		case Account.ACCOUNT_TYPE_INCOME:
			return resources.getStr("acct_type7000s");
		default:
			return "";
		}
	}
	
	public ComboBoxModel getBudgetListModel() { return _budgetListComboModel; }
	public RootAccount getData() { return _data; }
	public Frame getOwner() { return _owner; }

	public void categoryListUpdated() {
		_eventNotify.firePropertyChange("budgetBarCatList", null, null);
	}
	
	public void propertyChange(PropertyChangeEvent event) {
		_eventNotify.firePropertyChange(event);
	}

	/**
	 * Returns the key of the selected budget name, or the selected object itself when that object
	 * has no key in the list.
	 */
	public String getSelectedBudgetKey() {
		return (String) _budgetListComboModel.getSelectedKey();
	}
	
	/**
	 * Builds an income-and-expense filter that includes each account used as a transfer account by
	 * an item of the budget named in the editable settings. With no budget list, or no budget for
	 * that key, the filter comes back after reset with nothing included.
	 */
	public AccountFilter buildIncludedInBudgetFilter() {
		AccountFilter result = new AccountFilter("all_categories");
		result.addAllowedType(Account.ACCOUNT_TYPE_INCOME);
		result.addAllowedType(Account.ACCOUNT_TYPE_EXPENSE);
		result.setFullList(_fullAccountList);
		result.reset();

		BudgetList budgetList = _data.getBudgetList();
		if (budgetList == null) return result;
		
		Budget budget = budgetList.getBudgetWithKey(_editSettings.getBudgetKey());
		if (budget == null) return result;

		for (BudgetItem item : budget.toArray()) {
			Account accountToInclude = item.getTransferAccount();
			if (accountToInclude != null) {
				result.include(accountToInclude);
			}
		}
		return result;
	}
	
	public void setAccountSelector(IAccountSelector accountSelector) {
		_accountSelector = accountSelector;
	}
	
	public void cleanUp() {
		if (_accountSelector != null)
			_accountSelector.cleanUp();
	}
	
	
	/**
	 * Holds budget names as combo elements and their keys in a parallel list at the same indexes.
	 * For example, with names Home and Trip and keys k1 and k2, setSelectedKey of k2 selects Trip
	 * and getSelectedKey then returns k2. If two budgets share a name, getIndexOf finds the first
	 * one, so its key is the one returned.
	 */
	private class BudgetComboBoxModel extends DefaultComboBoxModel {
		private final List<String> _keys;
		
		BudgetComboBoxModel(BudgetList list) {
			_keys = new ArrayList<String>();
			if (list != null) {
				for (int index = 0; index < list.getBudgetCount(); ++index) {
					addElement(list.getBudget(index).getName());
					_keys.add(list.getBudget(index).getKey());
				}
			}
		}
		
		public void setSelectedKey(Object aKey) {
			String lookupKey = (String) aKey;
			int index = _keys.indexOf(lookupKey);
			if (index >= 0)
				super.setSelectedItem(this.getElementAt(index));
			else
				super.setSelectedItem(aKey);
		}
		
		public Object getSelectedKey() {
			Object displayObject = super.getSelectedItem();
			int index = this.getIndexOf(displayObject);
			if (index >= 0)
				return _keys.get(index);
			return displayObject;
		}
	}
}
