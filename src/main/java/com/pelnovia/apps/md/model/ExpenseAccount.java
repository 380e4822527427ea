package com.pelnovia.apps.md.model;

import java.util.Hashtable;
import java.util.Vector;

/** Object representing an Expense account */
public class ExpenseAccount extends Account
{

  /**
   * @see Account#Account(String, int, int, CurrencyType, Hashtable, Vector,
   *      Account, long)
   */
  public ExpenseAccount(String name, int accountID,
    CurrencyType currency, Hashtable settings, Vector subAccounts,
    Account parentAccount)
  {
    // Account type code 6000 is passed, with a start balance of zero.
    super(name, accountID, ACCOUNT_TYPE_EXPENSE, currency,
          settings, subAccounts, parentAccount, 0 /* start balance */);
  }

  /** Set whether this is a taxable expense */
  public void setTaxable(boolean isTaxable)
  {
    // The flag is stored as the string "y" or "n".
    if(isTaxable) {
      setParameter("taxable", "y");
    }
    else {
      setParameter("taxable", "n");
    }
  }

  /** Get whether this is a taxable expense */
  public boolean isTaxable()
  {
    String str = getParameter("taxable");
    // Anything but an exact "y", including a missing value, reads as false.
    if(str != null && str.equals("y")) return true;
    return false;
  }

  /** Set whether this is a tax-deductible expense */
  public void setDeductible(boolean isDeductible)
  {
    if(isDeductible) {
      setParameter("deductible", "y");
    }
    else {
      setParameter("deductible", "n");
    }
  }

  /** Get whether this is a tax-deductible expense */
  public boolean isDeductible()
  {
    String str = getParameter("deductible");
    if(str != null && str.equals("y")) return true;
    return false;
  }

}
