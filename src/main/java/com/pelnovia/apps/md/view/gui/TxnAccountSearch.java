package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.Txn;

/**
 * Searches txns looking for transactions whose account is a specific account.
 */
public final class TxnAccountSearch
  implements TxnSearch
{
  private final Account _account;

  /**
   * This matches only transactions whose own account equals this one. The other sides of a
   * transfer are not checked.
   */
  public TxnAccountSearch(Account account) { _account = account; }


  // TxnSearch interface

  /** This method will be called for all txns and should be very quick. */
  public boolean matches(final Txn txn)
    { return txn.getAccount().equals(_account); }

  /** Whenever this is true, all txns are included in the result set, without asking matches */
  public boolean matchesAll()
    { return false; }
}
