/*
 * Decides which accounts appear in an account list and how each one's name is rendered. matches
 * runs a fixed chain of exclusion tests over state set beforehand through the setters, and format
 * picks the label style from formatMethod. Every account-type flag starts false, so until
 * showAllAccountTypes or individual setters enable types, only the online-candidate modes can let
 * an account through. Nothing is cached, so setter changes take effect on the next matches call.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;

import java.util.Vector;

/** Implementation of the AcctFilter interface for searching an account
 list based on several varieties of criteria. */
public class DefaultAcctSearch implements AcctFilter {

	/** Formatting method: Format the account's full name, such as
	 <code>Family:Bank Accounts:Checking</code>. */
	public static final int FORMAT_FULL_PATH = 0;

	/** Formatting method: Format the account's name indented beneath
	 its parent's account, appropriate for a hierarchical list. */
	public static final int FORMAT_INDENTED = 1;


	/**
	 * Accounts excluded one by one; the same account can appear several times because
	 * setShowAccount(acct, false) appends on every call.
	 */
	private Vector dontShowAccounts;
	/**
	 * When non-null, only descendants of this account pass; null turns the restriction off.
	 */
	private Account parentAccount = null;
	/**
	 * An account that never passes matches, compared by identity, so an equal but distinct Account
	 * object is not excluded.
	 */
	private Account containerAccount = null;
	private boolean showOnlyOnlineBankingCandidates = false;
	private boolean showOnlyOnlineBillPayCandidates = false;
	/**
	 * Values other than the two constants behave like FORMAT_INDENTED in format.
	 */
	private int formatMethod = FORMAT_INDENTED;
	private boolean hideInactive = false;
	private boolean showBankAccounts = false;
	private boolean showExpenseAccounts = false;
	private boolean showIncomeAccounts = false;
	private boolean showRootAccounts = false;
	private boolean showInvestAccounts = false;
	private boolean showCreditCardAccounts = false;
	private boolean showLoanAccounts = false;
	private boolean showSecurityAccounts = false;
	private boolean showAssetAccounts = false;
	private boolean showLiabilityAccounts = false;
	private boolean showOtherAccounts = false;

	public DefaultAcctSearch() {
		dontShowAccounts = new Vector();
	}

	/** Set the method to be used for formatting an account's name */
	public void setFormatMethod(int fmtMethod) {
		formatMethod = fmtMethod;
	}

	/** @return false if the account or any of its ancestors is inactive */
	public boolean matches(Account acct) {
		// Tested first so inactive accounts, or those under an inactive ancestor, are dropped even
		// in the online-candidate modes.
		if(acct.getAccountOrParentIsInactive())
			return false;
		// Both candidate modes return at once, skipping the type, exclusion, parent, balance and
		// container tests; banking wins when both flags are set.
		if(showOnlyOnlineBankingCandidates)
			return acct.isOnlineBankingCandidate();

		if(showOnlyOnlineBillPayCandidates)
			return acct.isOnlineBillpayCandidate();

		if(!accountTypeIsViewable(acct.getAccountType()))
			return false;
		if(dontShowAccounts.contains(acct))
			return false;

		if(parentAccount != null && !acct.isDescendantOf(parentAccount))
			return false;

		// All three must hold: hiding enabled, a zero balance and the home-page hide flag; a
		// hidden account with a non-zero balance still shows.
		if(hideInactive && acct.getBalance() == 0 &&
			acct.getHideOnHomePage()) {
			return false;
		}

		if(acct != null && containerAccount == acct)
			return false;

		// if we've passed all the weeding out criteria, then show
		// the account in the list
		return true;
	}

	private final boolean accountTypeIsViewable(int acctType) {

		switch (acctType) {

		case Account.ACCOUNT_TYPE_ROOT: return showRootAccounts;
		case Account.ACCOUNT_TYPE_BANK: return showBankAccounts;
		case Account.ACCOUNT_TYPE_CREDIT_CARD: return showCreditCardAccounts;
		case Account.ACCOUNT_TYPE_EXPENSE: return showExpenseAccounts;
		case Account.ACCOUNT_TYPE_INCOME: return showIncomeAccounts;
		case Account.ACCOUNT_TYPE_INVESTMENT: return showInvestAccounts;
		case Account.ACCOUNT_TYPE_LOAN: return showLoanAccounts;
		case Account.ACCOUNT_TYPE_LIABILITY: return showLiabilityAccounts;
		case Account.ACCOUNT_TYPE_ASSET: return showAssetAccounts;
		case Account.ACCOUNT_TYPE_SECURITY: return showSecurityAccounts;

		// Any type not listed above, including unknown codes, falls to showOtherAccounts.
		default: return showOtherAccounts;
		}
	}

	public String format(Account acct) {

		switch(formatMethod) {
			// default shares the FORMAT_INDENTED branch, so a value such as 5 yields the indented
			// name.
			default:
			case FORMAT_INDENTED:
				return acct.getIndentedName();
			case FORMAT_FULL_PATH:
				return acct.getFullAccountName();
		}
	}

	public void clearDontShowAccounts() {
		dontShowAccounts.removeAllElements();
	}

	public void setShowOnlyDescendantsOf(Account acct) {
		parentAccount = acct;
	}

	public void setShowOnlyOnlineBankingCandidates(boolean val) {
		showOnlyOnlineBankingCandidates = val;
	}

	public void setShowOnlyOnlineBillPayCandidates(boolean val) {
		showOnlyOnlineBillPayCandidates = val;
	}

	/**
	 * null is ignored. Showing removes every copy, which needs the loop because removeElement
	 * drops only the first match and repeated hide calls add duplicates; two hide calls then one
	 * show leave zero copies.
	 */
	public void setShowAccount(Account account, boolean val) {
		if (account == null)
			return;
		if (val) {
			if (dontShowAccounts.contains(account)) {
				// remove all occurrences
				while (dontShowAccounts.removeElement(account)) {
				}
			}
		} else {
			dontShowAccounts.addElement(account);
		}
	}

	public void setDontShowInactiveAccounts(boolean hideInactive) {
		this.hideInactive = hideInactive;
	}

	/**
	 * Turns every type flag on but leaves the exclusion list, parent, container and candidate
	 * modes as they are; no call turns all types off again.
	 */
	public void showAllAccountTypes() {
		showBankAccounts = true;
		showExpenseAccounts = true;
		showIncomeAccounts = true;
		showRootAccounts = true;
		showInvestAccounts = true;
		showCreditCardAccounts = true;
		showLoanAccounts = true;
		showSecurityAccounts = true;
		showAssetAccounts = true;
		showLiabilityAccounts = true;
		showOtherAccounts = true;
	}

	public void setShowBankAccounts(boolean val) {
		// The flag ends equal to val whether or not the comparison passes.
		if(val != showBankAccounts)
			showBankAccounts = val;
	}

	public void setShowExpenseAccounts(boolean val) {
		if(val != showExpenseAccounts)
			showExpenseAccounts = val;
	}

	public void setShowIncomeAccounts(boolean val) {
		if(val != showIncomeAccounts)
			showIncomeAccounts = val;
	}

	public void setShowRootAccounts(boolean val) {
		if(val != showRootAccounts)
			showRootAccounts = val;
	}

	public void setShowInvestAccounts(boolean val) {
		if(val != showInvestAccounts)
			showInvestAccounts = val;
	}

	public void setShowCreditCardAccounts(boolean val) {
		if(val != showCreditCardAccounts)
			showCreditCardAccounts = val;
	}

	public void setShowLoanAccounts(boolean val) {
		if(val != showLoanAccounts)
			showLoanAccounts = val;
	}

	public void setShowSecurityAccounts(boolean val) {
		if(val != showSecurityAccounts)
			showSecurityAccounts = val;
	}

	public void setShowAssetAccounts(boolean val) {
		if(val != showAssetAccounts)
			showAssetAccounts = val;
	}

	public void setShowLiabilityAccounts(boolean val) {
		if(val != showLiabilityAccounts)
			showLiabilityAccounts = val;
	}

	public void setShowOtherAccounts(boolean val) {
		if(val != showOtherAccounts)
			showOtherAccounts = val;
	}

	public void setContainerAccount(Account acct) {
		if(containerAccount != acct)
			containerAccount = acct;
	}

	public Account getContainerAccount() {
		return containerAccount;
	}
}
