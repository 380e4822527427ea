/*
 * Shows one account as a sidebar tree entry. Selecting it opens the account in the main panel or
 * in a new window, and the entry carries a balance, a pending-transactions dot and a tooltip. The
 * balance text is computed only in update and cached in _balance, where getRightHandText and the
 * tooltip read it. Identity, hashing and sorting all rest on the wrapped account, and getSettings
 * saves the node kind with the account number and type.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BalanceType;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.homepage.AccountView;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import javax.swing.Icon;

public class AccountNode extends SBTreeNode {

	private final Account _account;
	/**
	 * Formatted total balance, or null until update has run with a current root account.
	 */
	private String _balance;

	public AccountNode(PelnoviaGUI mdGUI, Account account) {
		super(mdGUI, getAccountNodeURI(account));
		_account = account;
		// A null account gets indent depth 0; otherwise the indent follows the account's depth in
		// the account tree.
		setIndentDepth(account == null ? 0 : account.getDepth());
	}

	public static String getAccountNodeURI(Account acct) { return URLUtil.getAccountURL(acct); }

	@Override
	public String getText() { return _account.getAccountName(); }

	public int getAccountId() { return _account.getAccountNum(); }

	@Override
	public void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow) {
		if (inNewWindow) {
			sidebar.getGUI().selectAccountNewWindow(_account);
		} else {
			sidebar.getMainPanel().selectAccount(_account);
		}
	}

	public String getSortKey() {
		if (_account != null) return _account.getFullAccountName();
		return toString();
	}

	public int compareNode(SBTreeNode other) {
		// Two account nodes are ordered by their accounts' full paths; any other pairing falls
		// back to the base comparison.
		if (other instanceof AccountNode) return _account.compareFullPathToAccount(((AccountNode) other)._account);
		return super.compareNode(other);
	}

	public String getToolTipText() {
		return getToolTip(mdGUI);
	}

	public Icon getIcon() {
		return null;
	}

	public void update(PelnoviaGUI mdGui) {
		RootAccount rootAccount = mdGUI.getCurrentAccount();
		// With no current root account, the cached balance keeps its previous value.
		if(rootAccount == null) return;
		_balance = getBalanceString(_account, mdGUI);
	}

	public Icon getDot(boolean isSelected) {
		if(_account == null) return null;
		// An account with pending transactions shows a white dot when its row is selected and a
		// blue dot otherwise; without pending transactions the empty dot image is used.
		return mdGUI.getIcon(isDotShown() ? (isSelected ? "/com/pelnovia/apps/md/view/gui/icons/whitedot.png" 
														: "/com/pelnovia/apps/md/view/gui/icons/bluedot.png") 
										  : "/com/pelnovia/apps/md/view/gui/icons/nodot.png");

	}

	public String getDotToolTipText() {
		return (isDotShown() ? mdGUI.getStr("pending_txns_msg") : null);
	}

	public String getRightHandText() { return _balance; }

	public SideBarNodeType getChildType() {
		if(isIncome()) return SideBarNodeType.INCOME;
		if(isExpense()) return SideBarNodeType.EXPENSE;
		return SideBarNodeType.ACCOUNT;
	}

	public int getChildSubType() { return _account.getAccountType(); }

	public String getSettings() {
		StreamTable stream = new StreamTable();
		if(isIncome()) stream.put("NodeType", SideBarNodeType.INCOME.name());
		else if(isExpense()) stream.put("NodeType", SideBarNodeType.EXPENSE.name());
		else stream.put("NodeType", SideBarNodeType.ACCOUNT.name());
		stream.put("acctId", _account.getAccountNum());
		stream.put("acctType", _account.getAccountType());
		return stream.writeToString();
	}
	
	@Override
	public void cleanUp() {}

	public int hashCode() {
		int hash = 19;
		// Combines the account number and type; for example, number 5 and type 2 give 37 * (37 *
		// 19 + 5) + 2 = 26198.
		hash = 37 * hash + _account.getAccountNum();
		hash = 37 * hash + _account.getAccountType();
		return hash;
	}

	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof AccountNode)) return false;
		AccountNode other = (AccountNode) obj;
		return _account.equals(other._account);
	}

	/**
	 * Income accounts are treated as income here and expense accounts as expense.
	 */
	private boolean isIncome() { return _account != null && _account.getAccountType() == Account.ACCOUNT_TYPE_INCOME; }

	private boolean isExpense() { return _account != null && _account.getAccountType() == Account.ACCOUNT_TYPE_EXPENSE; }

	private boolean isDotShown() {
		if(_account == null) return false;
		// The pending flag is an account parameter that defaults to false when absent.
		return _account.getBooleanParameter("ol.haspendingtxns", false);
	}

	private String getToolTip(PelnoviaGUI mdGui) {
		// Builds the full account name followed by " - <label>: <balance>", with the label looked
		// up for the preferred balance type. The suffix is left off while _balance is null.
		StringBuffer result = new StringBuffer(_account.getFullAccountName());
		result.append(getBalanceTipString(mdGui));
		return result.toString();
	}	    

	private String getBalanceTipString(PelnoviaGUI mdGui) {
		if(_balance == null) return "";
		BalanceType balanceType = getBalanceType(mdGui);
		String label = mdGui.getStr(balanceType.getResourceKey());
		return String.format(" - %s: %s", label, _balance);	
	}

	private String getBalanceString(Account account, PelnoviaGUI mdGui) {
		BalanceType balanceType = getBalanceType(mdGui);
		CurrencyType currency = account.getCurrencyType();
		long balance = getAccountValue(balanceType, account, currency);
		// The total is formatted in the account's own currency, using the decimal character from
		// the preferences.
		return currency.formatFancy(balance, mdGui.getPreferences().getDecimalChar());
	}

	private BalanceType getBalanceType(PelnoviaGUI mdGui) {
		return mdGui.getPreferences().getSideBarBalanceType();
	}

	/**
	 * Adds the chosen balance of the account to the totals of all its sub-accounts, recursively,
	 * each converted into the given currency. Because getBalanceString passes the account's own
	 * currency, sub-accounts are converted into their parent's currency. For example, a parent
	 * holding 1000 with sub-accounts of 200 and 300 in the same currency totals 1500.
	 */
	private static long getAccountValue(BalanceType balanceType, Account account, CurrencyType currency) {
		CurrencyType currency2 = account.getCurrencyType();
		long realBalance = CurrencyTable.convertValue(AccountView.getBalance(balanceType.ordinal(), account), 
														currency2, currency);
		for(int subAcctIndex = 0; subAcctIndex < account.getSubAccountCount(); subAcctIndex++)  {
			realBalance += getAccountValue(balanceType, account.getSubAccount(subAcctIndex), currency);
		}
		return realBalance;
	}	 

	/**
	 * Maps each listed account type to its sidebar icon path; any other type gets default.png.
	 */
	private String getIconPathFromAccountType(int accountType, boolean isOnlineEnabled) {
		String path = "/com/pelnovia/apps/md/view/gui/icons/sidebar/";
		switch(accountType) {
		case Account.ACCOUNT_TYPE_BANK: return path + "bank.png";
		case Account.ACCOUNT_TYPE_CREDIT_CARD: return path + "credit_card.png";
		case Account.ACCOUNT_TYPE_INVESTMENT: return path + "investment.png";
		case Account.ACCOUNT_TYPE_SECURITY: return path + "stock.png";
		case Account.ACCOUNT_TYPE_ASSET: return path + "asset.png";
		case Account.ACCOUNT_TYPE_LIABILITY: return path + "liability.png";
		case Account.ACCOUNT_TYPE_LOAN: return path +  "loan.png";
		}
		return path + "default.png";
	}

}
