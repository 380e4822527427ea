/*
 * Holds one row of the account selection table: the account, its id and type, and a check flag
 * that can change while every other field is fixed at construction. The name shown in the row is
 * built here, and it is indented by how deep the account sits in its colon-separated full name.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.model.Account;

class AccountSelectListTableEntry {

	private boolean _selected;
	private final Account _account;
	private final String _name;
	private final String _toolTip;
	private final String _type;
	private final int _accountType;
	private final Integer _accountId;
	
	AccountSelectListTableEntry(
		Account account, 
		String plainName,
		String fullName, 
		String type, 
		int accountId, 
		int accountType) {

		_account = account;
		// Equal names, ignoring case, mean a top-level account, so there is no indent and no
		// tooltip. Otherwise each level above the last adds four spaces. For example,
		// "Expenses:Food:Dining" splits into three segments, which gives two indents of "    "
		// before "Dining", and the full name becomes the tooltip.
		if (plainName.equalsIgnoreCase(fullName)) {
			_name = plainName;
			_toolTip = null;
		} else {
			String [] segs = fullName.split(":");
			StringBuilder buf = new StringBuilder();
			for (int i = 0, n = segs.length-1; i < n; i++) {
				buf.append("    ");
			}
			buf.append(plainName);
			_name = buf.toString();
			_toolTip = fullName;
		}
		
		_type = type;
		_accountId = accountId;
		_accountType = accountType;
	}
	
	boolean isSelected() {
		return _selected;
	}
	
	void setSelected(boolean selected) {
		_selected = selected;
	}
	
	String getName() {
		return _name;
	}

	Account getAccount() {
		return _account;
	}

	String getToolTip() {
		return _toolTip;
	}

	String getType() {
		return _type;
	}

	Integer getAccountId() {
		return _accountId;
	}

	int getAccountType() {
		return _accountType;
	}
}
