package com.pelnovia.apps.md.view.gui.checks;

/**
 * Told when a check renderer's layout (its fields, offsets or fonts) has changed, so that a view
 * of the check can be drawn again.
 */
public interface CheckListener {

  /** The given renderer has changed. */
  public void checkUpdated(CheckRenderer renderer);
}
