package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;

import java.awt.Color;

/**
 * A row in the account options table.
 * <p>
 * Each row corresponds to a {@link Account}.
 * </p>
 */
public class AccountOptionsTableRow implements Comparable<AccountOptionsTableRow> {
    /** The account that this row corresponds to. */
    private final Account account;

    public AccountOptionsTableRow(Account account) {
        this.account = account;
    }

    public String getName() {
		return account.getFullAccountName();
	}

    public String getType() {
		return AccountHelper.getDisplayNameFor(account.getAccountType());
	}

    /**
     * Rows sort by full account name using case-sensitive String order, so "Zeta" sorts before
     * "alpha".
     */
    @Override
    public int compareTo(AccountOptionsTableRow other) {
		return this.getName().compareTo(other.getName());
	}

	public String getAccountUUID() {
		return account.getUUID();
	}

	/**
	 * Returns null when the account has no colour set.
	 */
	public Color getColor() {
		return AccountHelper.getColorFor(account).orElse(null);
	}
	
	/**
	 * The colour is written straight to the account, not held in the row.
	 */
	public void setColor(Color color) {
		AccountHelper.setAccountColor(account, color);
	}

	public Account getAccount() {
		return account;
    }
}
