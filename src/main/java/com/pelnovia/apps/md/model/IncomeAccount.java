package com.pelnovia.apps.md.model;

import java.util.Hashtable;
import java.util.Vector;

/** Object representing an Income account */
public class IncomeAccount extends Account
{

	  /**
	   * @see Account#Account(String, int, int, CurrencyType, Hashtable, Vector,
	   *      Account, long)
	   */
	public IncomeAccount(String name, int accountID,
	    CurrencyType currency, Hashtable settings, Vector subAccounts,
	    Account parentAccount)
	  {
	    // Account type code 7000 is passed, with a start balance of zero.
	    super(name, accountID, ACCOUNT_TYPE_INCOME, currency,
	          settings, subAccounts, parentAccount, 0 /* start balance */);
	    // This sets the inherited negate flag, which ExpenseAccount leaves unset.
	    negate = true;
	  }


  /** Set whether this is a taxable Income */
  public void setTaxable(boolean isTaxable)
  {
    setParameter("taxable", isTaxable ? "y" : "n");
  }

  /** Get whether this is a taxable Income */
  public boolean isTaxable()
  {
    // A missing parameter defaults to "n" and so reads as false.
    return getParameter("taxable", "n").equals("y");
  }

}
