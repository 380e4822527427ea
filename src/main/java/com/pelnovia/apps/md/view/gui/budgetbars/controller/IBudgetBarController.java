package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetItemBarView;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetItemBarModel;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.awt.Color;
import java.util.List;

/**
 * The BudgetBarController interface.
 */
public interface IBudgetBarController extends MDResourceProvider {
  /**
   * Clean up
   */
  void cleanUp();

  /**
   * Set the given data.
   *
   * @param data    (RootAccount) the data to use
   */
  void setData(final RootAccount data);

  /**
   * Set the given settings.
   *
   * @param settings      (BudgetBarSettings) the settings
   */
  void setSettings(final BudgetBarSettings settings);

  /**
   * Get the associated data.
   *
   * @return (RootAccount) the current data
   */
  RootAccount getData();

  /**
   * Get the settings.
   *
   * @return (BudgetBarSettings) the current settings
   */
  BudgetBarSettings getSettings();

  /**
   * Save of any settings changes.
   */
  void saveSettings();

  /**
   * Return the number of items in the bar list.
   *
   * @return (int) number of items in the bar list
   */
  int getBarCount();

  /**
   * Return the budget bar item at the given index.
   *
   * @param index     (int) the index
   *
   * @return (BudgetItemBarView) the budget item bar view at the given index.
   */
  BudgetItemBarView getBarItem(int index);

  /**
   * Return the current default limit.
   *
   * @return (int) the default limit.
   */
  int getBarLimit();

  /**
   * Get the bar color for the given percentage.
   *
   * @param percentage          (double) the percentage
   * @param isIncomeCategory    (boolean) whether this is an income category
   *
   * @return (Color) the appropriate color based on the given data.
   */
  Color getBarColor(double percentage, boolean isIncomeCategory);

  /**
   * Refresh, recalculating data.
   */
  void recalculate();

  /**
   * Get the date range selection.
   *
   * @return (String) the date range selection
   */
  String getDateRangeSelection();

  /**
   * Set the date range selection.
   *
   * @param dateRangeOption   (String) the date range selection
   */
  void setDateRangeSelection(String dateRangeOption);

  /**
   * Return the date range "keys".
   *
   * @return (List<String>) the date range keys
   */
  List<String> getDateRangeKeys();

  /**
   * Get the name of the account with the given ID.
   *
   * @param accountID   (int) the account ID
   *
   * @return (String) the account name
   */
  String getAccountName(int accountID);

  /**
   * Return whether the given account is used by this package.
   *
   * @param account     (Account) the account to check
   *
   * @return (boolean) true if the account is used
   */
  boolean isAccountUsed(Account account);

  /**
   * Show the settings dialog.
   */
  void showSettingsDialog();

  /**
   * Get the category name.
   *
   * @param categoryAccount   (Account) the category to get the name of
   *
   * @return (String) the category display name
   */
  String getCategoryName(Account categoryAccount);

  /**
   * Get the category tooltip.  Will only return a tooltip for a category where the name is not fully shown.
   *
   * @param categoryAccount   (Account) the category to get the name of
   *
   * @return (String) the category display name
   */
  String getCategoryTooltip(Account categoryAccount);

  /**
   * Returns whether there are items prior to this item on the list.
   *
   * @param model   (BudgetItemBarModel) the model to check
   *
   * @return (boolean) true if there are items prior to this one, false otherwise.
   */
  boolean isNotFirst(final BudgetItemBarModel model);

  /**
   * Returns whether there are items after this one on the list.
   *
   * @param model   (BudgetItemBarModel) the model to check
   *
   * @return (boolean) true if there are items after this one, false otherwise.
   */
  boolean isNotLast(final BudgetItemBarModel model);

  /**
   * Move the item physically before its "logical" predecessor.
   *
   * @param model   (BudgetItemBarModel) the model to move up
   */
  void moveUp(final BudgetItemBarModel model);

  /**
   * Move the item after its logical successor.
   *
   * @param model   (BudgetItemBarModel) the model to move down
   */
  void moveDown(final BudgetItemBarModel model);

  /**
   * Remove the given bar.
   *
   * @param model   (BudgetItemBarModel) the model to remove
   */
  void remove(final BudgetItemBarModel model);
}
