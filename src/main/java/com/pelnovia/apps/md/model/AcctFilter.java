package com.pelnovia.apps.md.model;

/**
 * A filter that only matches certain accounts, and formats the names of the accounts it shows.
 */
public interface AcctFilter
{
  /**
   * Tests whether or not the specified account matches. A null account never matches the
   * filters below.
   */
  public boolean matches(Account acct);

  public String format(Account acct);

  /**
   * An account filter that only selects categories: income and expense accounts.
   */
  public static final AcctFilter CATEGORY_FILTER = new AcctFilter() {
    public boolean matches(Account acct) {
      if (acct == null) return false;
      int type = acct.getAccountType();
      return type == Account.ACCOUNT_TYPE_EXPENSE || type == Account.ACCOUNT_TYPE_INCOME;
    }
    public String format(Account acct) {
      return acct.getFullAccountName();
    }
  };

  /**
   * An account filter that selects all accounts.
   */
  public static final AcctFilter ALL_ACCOUNTS_FILTER = new AcctFilter() {
    public boolean matches(Account acct) {
      return acct != null;
    }
    public String format(Account acct) {
      return acct.getFullAccountName();
    }
  };

  /**
   * An account filter that selects the accounts that may be chosen as a category: every account
   * but the root and the securities.
   */
  public static final AcctFilter CATEGORY_CHOICE_FILTER = new AcctFilter() {
    public boolean matches(Account acct) {
      if (acct == null) return false;
      int type = acct.getAccountType();
      return type != Account.ACCOUNT_TYPE_ROOT && type != Account.ACCOUNT_TYPE_SECURITY;
    }
    public String format(Account acct) {
      return acct.getFullAccountName();
    }
  };
}
