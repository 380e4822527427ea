/*
 * Sort-key callback that TransactionList implements and forwards setSortKey to.
 */
package com.pelnovia.apps.md.view.gui;

public interface TransactionSortListener {
  public void setSortKey(int key, boolean ascending);
}
