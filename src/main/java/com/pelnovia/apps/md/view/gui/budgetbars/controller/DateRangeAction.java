package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A date range based action.
 */
public class DateRangeAction extends AbstractAction {
  /**
   * The date range option.
   */
  private final String _dateRangeOption;

  /**
   * The controller.
   */
  private final IBudgetBarController _controller;

  /**
   * Construct the action.
   *
   * @param controller      (IBudgetBarController) the controller
   * @param dateOptionKey   (String) the date option key
   */
  public DateRangeAction(final IBudgetBarController controller, final String dateOptionKey) {
    // The label is the localized text for the key, while the raw key is what gets stored.
    // controller must not be null.
    super(controller.getStr(dateOptionKey));

    _dateRangeOption = dateOptionKey;
    _controller = controller;
  }

  @Override
  public void actionPerformed(final ActionEvent event) {
    // Only records the selection on the controller; this action does no recalculation itself.
    _controller.setDateRangeSelection(_dateRangeOption);
  }
}
