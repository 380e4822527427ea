package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;

/**
 * Callbacks for actions on an account; each call receives the account acted on.
 */
public interface AccountSelectionListener {
  /**
   * Called when an account is selected.
   */
  public void accountSelected(Account account);
  /**
   * Called when an account is to be edited.
   */
  public void editAccount(Account account);
  public void createAccount(Account account);
  public void deleteAccount(Account acct);
  public void graphAccount(Account acct);
  public void reportOnAccount(Account acct);
}
