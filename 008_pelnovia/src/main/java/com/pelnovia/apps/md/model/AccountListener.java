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
}
