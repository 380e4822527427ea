package com.pelnovia.apps.md.view.gui;

/**
 * Told when the information (balances, settings) of the account a window shows has changed.
 */
public interface AccountInfoListener {
  public void accountInfoUpdated();
}
