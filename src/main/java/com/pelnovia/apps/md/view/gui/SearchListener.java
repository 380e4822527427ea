/*
 * Callback for a component that hands over a newly built TxnSearch.
 */
package com.pelnovia.apps.md.view.gui;


public interface SearchListener {
  public abstract void searchUpdated(TxnSearch search);
}
