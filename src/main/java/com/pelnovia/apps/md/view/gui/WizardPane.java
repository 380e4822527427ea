package com.pelnovia.apps.md.view.gui;

import javax.swing.JComponent;

/**
 * One step of a Wizard. The wizard shows getPanel() in a card, calls activated() when the
 * pane becomes current (the pane enables the Next button through Wizard.setNextButtonEnabled),
 * and storeValues() when Next/Finish is pressed.
 */
public interface WizardPane {

  /** The pane has been shown as the current step of the given wizard. */
  public void activated(Wizard wizard);

  /**
   * Stores the values the user entered on this pane and returns the next pane, or null to
   * stay on this one. On the last pane a non-null result closes the wizard.
   */
  public WizardPane storeValues();

  /** The wizard has gone away. */
  public void goneAway();

  /** Whether this is the last step (Next shows as Finish). */
  public boolean isLastPane();

  /** The component that shows this pane. */
  public JComponent getPanel();

}
