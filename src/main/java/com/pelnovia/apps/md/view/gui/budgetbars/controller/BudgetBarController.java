/*
 * Connects the budget bar model, the home page view and a resource provider. Most calls go
 * straight to the model. A new settings object is stored and the bar list is rebuilt from its
 * selected category ids, then the view is refreshed. Saving writes the settings into the root
 * account and runs that same path again. Reordering and removal edit the settings' category map,
 * which maps a display index to a category id, and then save.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetItemBarView;
import com.pelnovia.apps.md.view.gui.budgetbars.SettingsDialog;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetItemBarModel;
import com.pelnovia.apps.md.view.gui.homepage.BudgetBarsView;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * Implementation of the Budget Bar controller.
 */
public class BudgetBarController implements IBudgetBarController {
  /**
   * The model associated with this controller.
   */
  private final BudgetBarModel _model;

  /**
   * The view associated with this controller.
   */
  private final BudgetBarsView _view;

  /**
   * The resource provider.
   */
  private final MDResourceProvider _resources;

  /**
   * Construct a BudgetBarController.
   *
   * @param model     (BudgetBarModel) the BudgetBarModel instance
   * @param mdGUI     (MDResourceProvider) the resource provider
   * @param plugin    (BudgetBarsView) the view instance
   */
  public BudgetBarController(
      final BudgetBarModel model, final MDResourceProvider mdGUI, final BudgetBarsView plugin) {
    // The view and the resource provider may be null: setSettings and showSettingsDialog check the
    // view, and the resource getters check the provider.
    _model = model;
    _view = plugin;
    _resources = mdGUI;
  }

  @Override
  public void cleanUp() {
    _model.setData(null);
    _model.setBudgetBarSettings(null);
  }

  @Override
  public void setData(final RootAccount data) {
    _model.setData(data);
  }


  @Override
  public void setSettings(final BudgetBarSettings settings) {
    // The settings are stored before the bar list is rebuilt from their selected category ids; the
    // view is refreshed only when one was supplied.
    _model.setBudgetBarSettings(settings);
    _model.rebuildData(settings.getSelectedCategoryIds());

    if (_view != null) {
      _view.refresh();
    }
  }

  @Override
  public RootAccount getData() {
    return _model.getData();
  }

  @Override
  public BudgetBarSettings getSettings() {
    return _model.getSettings();
  }

  @Override
  public void saveSettings() {
    final RootAccount root = getData();

    // Without account data nothing is written and no listeners are notified.
    if (root != null) {
      final BudgetBarSettings updatedSettings = _model.getSettings();
      updatedSettings.saveToSettings(root);
      // Reapplying the same settings object rebuilds the bars and refreshes the view before the
      // root is marked modified and listeners are told.
      setSettings(updatedSettings);
      root.accountModified(root);
      _model.notifyAllListeners();
    }
  }

  @Override
  public int getBarCount() {
    return _model.getBarList().size();
  }

  @Override
  public BudgetItemBarView getBarItem(final int index) {
    // The bar list may hold null entries, which give a null view; otherwise each call wraps the
    // bar model and this controller in a new view.
    final BudgetItemBarModel model = _model.getBarList().get(index);
    if (model == null) {
      return null;
    }
    return new BudgetItemBarView(model, this);
  }

  @Override
  public int getBarLimit() {
    // Limits are in thousandths, and the result is never below 1000, which is 100 percent. With
    // under 800, warning 900 and over 1200, the result is 1200.
    int limit = Math.max(1000, _model.getSettings().getUnderLimit().getLimitInThousandths());
    limit = Math.max(limit, _model.getSettings().getWarningLimit().getLimitInThousandths());
    limit = Math.max(limit, _model.getSettings().getOverLimit().getLimitInThousandths());
    return limit;
  }

  @Override
  public Color getBarColor(final double percentage, final boolean incomeCategory) {
    // The fraction is scaled to thousandths so it can be compared with the limits: 0.855 becomes
    // 855.
    final int value = (int) Math.round(percentage * 1000);

    // Income categories count low values as bad unless the settings treat income as a maximum.
    final boolean useMinimum = incomeCategory && !_model.getSettings().getIncomeAsMaximum();

    // This check comes before the thresholds because scaling Double.MAX_VALUE rounds to
    // Long.MAX_VALUE, which casts to -1. That value would wrongly land in the lowest band.
    if (percentage == Double.MAX_VALUE) {
      if (useMinimum) {
        return _model.getSettings().getUnderLimit().getColor();
      } else {
        return _model.getSettings().getOverLimit().getColor();
      }
    }

    // The bands are reversed for income. With under 800 and warning 900, a value of 750 gets the
    // over color, 850 gets the warning color and 950 gets the under color.
    if (useMinimum) {
      if (value <= _model.getSettings().getUnderLimit().getLimitInThousandths()) {
        return _model.getSettings().getOverLimit().getColor();
      } else if (value <= _model.getSettings().getWarningLimit().getLimitInThousandths()) {
        return _model.getSettings().getWarningLimit().getColor();
      } else {
        return _model.getSettings().getUnderLimit().getColor();
      }
    }

    // With warning 900 and over 1000, a value of 1000 gets the over color, 950 gets the warning
    // color and 500 gets the under color.
    if (value >= _model.getSettings().getOverLimit().getLimitInThousandths()) {
      return _model.getSettings().getOverLimit().getColor();
    } else if (value >= _model.getSettings().getWarningLimit().getLimitInThousandths()) {
      return _model.getSettings().getWarningLimit().getColor();
    } else {
      return _model.getSettings().getUnderLimit().getColor();
    }
  }


  @Override
  public void recalculate() {
    _model.recalculate();
  }

  @Override
  public String getDateRangeSelection() {
    return _model.getDateRangeSelection();
  }

  @Override
  public void setDateRangeSelection(final String dateRangeOption) {
    _model.setDateRangeSelection(dateRangeOption);
  }

  @Override
  public List<String> getDateRangeKeys() {
    return _model.getSettings().getDateRangeChoiceKeys();
  }

  @Override
  public String getAccountName(final int accountID) {
    // Returns an empty string both when there is no data and when no account has that id.
    final RootAccount root = _model.getData();

    if (root != null) {
      final Account acct = root.getAccountById(accountID);
      if (acct == null) {
        return "";
      }
      return acct.getAccountName();
    }

    return "";
  }

  @Override
  public boolean isAccountUsed(final Account account) {
    return _model.isAccountUsed(account);
  }

  @Override
  public void showSettingsDialog() {
    final RootAccount data = getData();
    // The filter admits only income and expense accounts. The full list built from the data is
    // attached back to the filter before the dialog uses it.
    final AccountFilter categoryFilter = new AccountFilter("all_categories");
    // category account types
    categoryFilter.addAllowedType(Account.ACCOUNT_TYPE_INCOME);
    categoryFilter.addAllowedType(Account.ACCOUNT_TYPE_EXPENSE);
    final FullAccountList fullCategoryList = new FullAccountList(data, categoryFilter, true);
    categoryFilter.setFullList(fullCategoryList);

    // With no view, the parent stays null, and that null is passed on to find the frame and to
    // place the dialog.
    Component parent = null;
    if ((_view != null) && (_view.getView() != null)) {
      parent = _view.getView();
    }

    final SettingsDialog dialog = new SettingsDialog(
        _model.getSettings().getMDGUI(), AwtUtil.getFrame(parent),
        this, data, getSettings(), categoryFilter);

    dialog.loadData();

    final Point location = _model.getSettings().getSettingsDialogSavedLocation();
    final Dimension size = _model.getSettings().getSettingsDialogSavedSize();

    // The saved bounds are used only when both location and size exist. Otherwise the dialog is
    // placed relative to the parent, which centers it on screen when the parent is null.
    if (location != null && size != null) {
      dialog.setLocation(location);
      dialog.setSize(size);
    } else {
      dialog.setLocationRelativeTo(parent);
    }

    dialog.setVisible(true);
  }

  @Override
  public String getCategoryName(final Account categoryAccount) {
    // Whether the full category path or the short name is shown follows the current setting.
    return _model.getCategoryDisplayName(
        categoryAccount, _model.getSettings().getShowFullCategoryName());
  }


  @Override
  public String getCategoryTooltip(final Account categoryAccount) {
    // A tooltip, holding the full name, is produced only when short names are shown; otherwise
    // null is returned.
    String tiptext = null;

    if (!_model.getSettings().getShowFullCategoryName()) {
      tiptext = _model.getCategoryDisplayName(categoryAccount, true);
    }

    return tiptext;
  }


  @Override
  public boolean isNotFirst(final BudgetItemBarModel model) {
    final Account catAccount = model.getCategoryAccount();
    Integer categoryId;
    int displayIndex;

    // The bar's position comes from the category order in the settings. A bar without a category
    // gets a negative id made from its index, which is used only in the error message.
    if (catAccount != null) {
      categoryId = catAccount.getAccountNum();
      displayIndex = _model.getSettings().getCategoryOrderIndex(categoryId);
    } else {
      categoryId = -model.getIndex();
      displayIndex = -1;
    }

    // Scans the other bars for any with a smaller order index. With order indexes 0, 1 and 2, the
    // bar at 1 finds 0 and returns true, while the bar at 0 finds none and returns false.
    if (displayIndex >= 0 && catAccount != null) {
      for (final BudgetItemBarModel barModel : _model.getBarList()) {
        if (barModel != null && !barModel.equals(model)) {
          final Account searchAccount = barModel.getCategoryAccount();
          if (searchAccount == null) {
            continue;
          }
          final Integer searchCat = searchAccount.getAccountNum();

          final int searchIndex = _model.getSettings().getCategoryOrderIndex(searchCat);
          if (searchIndex >= 0) {
            if (searchIndex < displayIndex) {
              return true;
            }
          }
        }
      }

      return false;
    }

    // We have an issue here, the category can't be found, so we shouldn't worry about showing the
    // move up/move down functionality
    System.err.println("Budget Bars isNotFirst() error: category not found: " + categoryId);
    return true;
  }

  @Override
  public boolean isNotLast(final BudgetItemBarModel model) {
    final Account catAccount = model.getCategoryAccount();
    Integer categoryId;
    int displayIndex;

    if (catAccount != null) {
      categoryId = catAccount.getAccountNum();
      displayIndex = _model.getSettings().getCategoryOrderIndex(categoryId);
    } else {
      categoryId = -model.getIndex();
      displayIndex = -1;
    }

    // Mirrors isNotFirst, but looks for a larger order index among the other bars.
    if (displayIndex >= 0 && catAccount != null) {
      for (final BudgetItemBarModel barModel : _model.getBarList()) {
        if (barModel != null && !barModel.equals(model)) {
          final Account searchAccount = barModel.getCategoryAccount();
          if (searchAccount == null) {
            continue;
          }
          final Integer searchCat = searchAccount.getAccountNum();

          final int searchIndex = _model.getSettings().getCategoryOrderIndex(searchCat);
          if (searchIndex >= 0) {
            if (searchIndex > displayIndex) {
              return true;
            }
          }
        }
      }

      return false;
    }

    // We have an issue here, the category can't be found, so we shouldn't worry about showing the
    // move up/move down functionality
    System.err.println("Budget Bars isNotLast() error: category not found: " + categoryId);
    return true;
  }

  @Override
  public void moveUp(final BudgetItemBarModel model) {
    // The bar's own index is the key into the category map, and it is swapped with the entry one
    // above. Index 0 does nothing.
    final int existingIndex = model.getIndex();
    if (existingIndex <= 0) {
      return;
    }

    final Integer key = existingIndex;
    final Integer swapKey = existingIndex - 1;
    swapItems(model, key, swapKey, _model.getSettings().getCategoryMap());
  }

  @Override
  public void moveDown(final BudgetItemBarModel model) {
    final int existingIndex = model.getIndex();
    // Only indexes below the number of selected categories are moved, and the swap partner is the
    // next index.
    if (existingIndex >= _model.getSettings().getSelectedCategoryIds().size()) {
      return;
    }

    final Integer key = existingIndex;
    final Integer swapKey = existingIndex + 1;
    swapItems(model, key, swapKey, _model.getSettings().getCategoryMap());
  }

  @Override
  public void remove(final BudgetItemBarModel model) {
    // The index must be within the selected categories and also present as a map key; otherwise
    // nothing changes.
    final int existingIndex = model.getIndex();
    if (existingIndex >= _model.getSettings().getSelectedCategoryIds().size()) {
      return;
    }

    final Integer key = existingIndex;

    // If the map doesn't contain the key, ignore it
    if (!_model.getSettings().getCategoryMap().containsKey(key)) {
      return;
    }

    // Removing the entry and saving rebuilds the bars once through setSettings. A second rebuild
    // follows categoryListUpdated, so the bars match the settings after that call too.
    _model.getSettings().getCategoryMap().remove(key);
    saveSettings();
    _model.getSettings().categoryListUpdated();
    _model.rebuildData(_model.getSettings().getSelectedCategoryIds());
  }


  private void swapItems(final BudgetItemBarModel model, final Integer key,
      final Integer swapKey, final Map<Integer, Integer> categoryMap) {
    final Integer sourceCategoryId = categoryMap.get(key);
    final Integer targetCategoryId = categoryMap.get(swapKey);

    // Both positions must map to a category id; otherwise a message is logged and nothing is
    // changed.
    if (sourceCategoryId == null || targetCategoryId == null) {
      System.err.println("Budget Bars plugin could not change order of bars.");
      return;
    }

    // Get the model from the new location
    final BudgetItemBarModel swapModel = _model.getBarForCategoryId(targetCategoryId);

    if (swapModel == null) {
      // This should never happen, this implies that there is a bar with a category ID
      // that didn't create a view correctly
      System.err.println("Budget Bars plugin could not find bar for category ID: " + targetCategoryId);
      return;
    }

    // Swap the items in the category map
    categoryMap.put(key, categoryMap.get(swapKey));
    swapModel.setIndex(key);
    categoryMap.put(swapKey, sourceCategoryId);
    model.setIndex(swapKey);
    // The swapped order is saved before categoryListUpdated is called.
    saveSettings();
    _model.getSettings().categoryListUpdated();
  }

  //////////////////////////////////////////////////////
  /// MDResourceProvider Implementation
  //////////////////////////////////////////////////////

  @Override
  public String getStr(final String resourceKey) {
    // Each resource getter returns null when no provider was given.
    if (_resources != null) {
      return _resources.getStr(resourceKey);
    }
    return null;
  }

  @Override
  public Image getImage(final String resourceKey) {
    if (_resources != null) {
      return _resources.getImage(resourceKey);
    }
    return null;
  }

  @Override
  public Icon getIcon(final String iconPath) {
    if (_resources != null) {
      return _resources.getIcon(iconPath);
    }
    return null;
  }
}
