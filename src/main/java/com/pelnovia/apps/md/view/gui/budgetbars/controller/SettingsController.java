package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.SettingsModel;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.awt.Image;

import javax.swing.Icon;

/**
 * Controller for the Settings UI.
 */
public class SettingsController implements MDResourceProvider {
  /**
   * Associated SettingsModel.
   */
  private final SettingsModel _model;

  /**
   * The main BudgetBarController.
   */
  private final IBudgetBarController _mainController;

  /**
   * Construct a SettingsController.
   *
   * @param model   (SettingsModel) the associated model
   * @param mainController   (IBudgetBarController) the main budget bar controller
   */
  public SettingsController(final SettingsModel model, final IBudgetBarController mainController) {
    _model = model;
    _mainController = mainController;
  }

  /**
   * Apply the editing settings to the settings in use.
   */
  public void apply() {
    // The edited values are applied first, so that saveSettings persists them and rebuilds the
    // bars with them.
    _model.apply();
    _mainController.saveSettings();
  }

  /**
   * Validate and return whether the corrected value should be used.
   *
   * @param userInput   (String) the input to be corrected
   *
   * @return (boolean) true if input was illegal
   */
  public boolean validateUnderLimit(final String userInput) {
    boolean revert = false;

    double result;

    try {
      // Double.parseDouble also accepts "NaN" and "Infinity", which the range check below rejects.
      result = Double.parseDouble(userInput);
    } catch(final NumberFormatException error) {
      revert = true;
      // The placeholder 1.0 only lets the remaining checks run; revert is already true.
      result = 1.0;
    }

    // The input is a percentage. 85.5 becomes 8550, then 855.0, then 855 thousandths; 85.56 is
    // truncated to 855.
    final int limit = (int) (Math.round(result*100) / 10.0);

    final int warnLimit = _model.getEditingSettings().getWarningLimit().getLimitInThousandths();
    final int overLimit = _model.getEditingSettings().getOverLimit().getLimitInThousandths();

    // The accepted range is 0 to 1000 percent.
    revert |= result < 0 || result > 1000 || Double.isInfinite(result) || Double.isNaN(result);
    // The under limit may equal the other limits but may not exceed them.
    revert |= limit > warnLimit || limit > overLimit;

    if(!revert) {
      _model.getEditingSettings().getUnderLimit().setLimitInThousandths(limit);
    }

    return revert;
  }

  /**
   * Validate and return whether the corrected value should be used.
   *
   * @param userInput   (String) the input to be corrected
   *
   * @return (boolean) true if input was illegal
   */
  public boolean validateWarningLimit(final String userInput) {
    boolean revert = false;

    double result;
    try {
      result = Double.parseDouble(userInput);
    } catch(final NumberFormatException error) {
      revert = true;
      result = 1.0;
    }

    final int limit = (int) (Math.round(result*100) / 10.0);
    // Setting the warning limit also resets the under limit to half of it: 80 becomes 800, with
    // the under limit set to 400.
    final int underLimit = limit / 2;
    final int overLimit = _model.getEditingSettings().getOverLimit().getLimitInThousandths();

    revert |= result < 0 || result > 1000 || Double.isInfinite(result) || Double.isNaN(result);
    revert |= limit < underLimit || limit > overLimit;

    if(!revert) {
      _model.getEditingSettings().getWarningLimit().setLimitInThousandths(limit);
      _model.getEditingSettings().getUnderLimit().setLimitInThousandths(underLimit);
    }

    return revert;
  }

  /**
   * Validate and return whether the corrected value should be used.
   *
   * @param userInput   (String) the input to be validated
   *
   * @return (boolean) true if input was illegal
   */
  public boolean validateOverLimit(final String userInput) {
    boolean revert = false;

    double result;
    try {
      result = Double.parseDouble(userInput);
    } catch(final NumberFormatException error) {
      revert = true;
      result = 1.0;
    }

    final int limit = (int) (Math.round(result*100) / 10.0);

    final int underLimit = _model.getEditingSettings().getUnderLimit().getLimitInThousandths();
    final int warnLimit = _model.getEditingSettings().getWarningLimit().getLimitInThousandths();

    revert |= result < 0 || result > 1000 || Double.isInfinite(result) || Double.isNaN(result);
    // The over limit may equal the lower limits but may not fall below them.
    revert |= limit < warnLimit || limit < underLimit;

    if(!revert) {
      _model.getEditingSettings().getOverLimit().setLimitInThousandths(limit);
    }

    return revert;
  }
  //////////////////////////////////////////////////////////////
  /// MDResourceProvider implementation
  /////////////////////////////////////////////////////////////

  @Override
  public String getStr(final String resourceKey) {
    return _mainController.getStr(resourceKey);
  }

  @Override
  public Image getImage(final String resourceKey) {
    return _mainController.getImage(resourceKey);
  }

  @Override
  public Icon getIcon(final String iconPath) {
    return _mainController.getIcon(iconPath);
  }

  public RootAccount getData() {
    return _mainController.getData();
  }

  public boolean getShowFullCategoryName() {
    return _model.getEditingSettings().getShowFullCategoryName();
  }

  public void setShowFullCategoryName(final boolean show) {
    _model.getEditingSettings().setShowFullCategoryName(show);
  }

  public boolean getAutoRollUpCategories() {
    return _model.getEditingSettings().getAutoRollUpCategories();
  }

  public void setAutoRollUpCategories(final boolean rollUp) {
    _model.getEditingSettings().setAutoRollUpCategories(rollUp);
  }

  public boolean getIncomeAsMaximum() {
    return _model.getEditingSettings().getIncomeAsMaximum();
  }

  public void setIncomeAsMaximum(final boolean rollUp) {
    _model.getEditingSettings().setIncomeAsMaximum(rollUp);
  }

  public BudgetBarSettings getSettings() {
    return _model.getEditingSettings();
  }

  /**
   * Same rule as the main controller, but read from the unapplied editing settings.
   */
  public int getBarLimit() {
    int limit = Math.max(1000, _model.getEditingSettings().getUnderLimit().getLimitInThousandths());
    limit = Math.max(limit, _model.getEditingSettings().getWarningLimit().getLimitInThousandths());
    limit = Math.max(limit, _model.getEditingSettings().getOverLimit().getLimitInThousandths());
    return limit;
  }
}
