package com.pelnovia.apps.md.model;

/**
 * Receives notifications when an account is modified or its balance
 * changes.
 */
public interface AccountListener
{
  /**
   * Called when an account is modified. Balance changes are reported through
   * accountBalanceChanged.
   */
  public void accountModified(Account account);

  public void accountBalanceChanged(Account account);

  /**
   * Called (on the root account's listeners) when an account is added under a parent.
   */
  public void accountAdded(Account parentAccount, Account newAccount);

  /**
   * Called (on the root account's listeners) when an account is removed from its parent.
   */
  public void accountDeleted(Account parentAccount, Account deletedAccount);
}
