/*
 * Declares one no-argument callback, totalUpdated, for implementers to receive.
 */
package com.pelnovia.apps.md.view.gui;

public interface TotalListener {
  public void totalUpdated();
}
