package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;

/**
 * Account filter that matches the descendants of a given account
 */
public
class SubAcctSearch implements AcctFilter {
  
  private Account searchAcct;
  
  public SubAcctSearch(Account acct) {
    this.searchAcct = acct;
  }
  
  public Account getAccount() {
    return this.searchAcct;
  }
  
  public void setAccount(Account acct) {
    this.searchAcct = acct;
  }
  
  /**
   * searchAcct must be non-null. Whether acct itself counts as a match is decided by isAncestorOf.
   */
  public boolean matches(Account acct) {
    return this.searchAcct.isAncestorOf(acct);
  }
  
  /**
   * Returns the name of the specified account
   * @param acct Account to be viewed
   * @return a String containng the name of the account
   */
  public String format(Account acct) {
    // This shows the short name only, not the full path.
    return acct.getAccountName();
  }
  
}
