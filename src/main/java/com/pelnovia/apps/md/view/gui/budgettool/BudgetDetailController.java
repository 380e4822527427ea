/*
 * Drives budget bars for the budget detail view by passing most calls straight to a BudgetBarModel
 * and its settings. Reordering, removing, saving settings, the settings dialog and the frame are
 * no-ops here. Bar views are created on demand and cached by bar index. loadFromTable rebuilds the
 * model's bars in the table's row order. It does not clear that cache; clearViewCache does.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetItemBarView;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetItemBarModel;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.awt.Color;
import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JFrame;

public class BudgetDetailController implements IBudgetBarController {

	private final BudgetBarModel _model;
	private final MDResourceProvider _resources;
	/**
	 * Keys are bar positions, so a cached view stays tied to an index and not to a category.
	 */
	private final Map<Integer, BudgetItemBarView> _viewCache = new HashMap<Integer, BudgetItemBarView>();

	public BudgetDetailController(BudgetBarModel model, MDResourceProvider resources) {
		_model = model;
		_resources = resources;
	}

	/**
	 * Clears the cached views first, then detaches the data and the settings from the model.
	 */
	public void cleanUp() {
		// Clear the View Cache
		clearViewCache();
		_model.setData(null);
		_model.setBudgetBarSettings(null);
	}

	public void setData(RootAccount data) {
		_model.setData(data);
	}

	public void setSettings(BudgetBarSettings settings) {
		_model.setBudgetBarSettings(settings);
	}

	public RootAccount getData() {
		return _model.getData();
	}

	public BudgetBarSettings getSettings() {
		return _model.getSettings();
	}

	public void saveSettings() {
		// Do Nothing
	}

	public int getBarCount() {
		return _model.getBarList().size();
	}

	public BudgetItemBarView getBarItem(int index) {
		Integer key = index;
		// A cache hit returns the same view instance. A new view is given this controller and
		// cached; a null model entry gives null and nothing is cached.
		BudgetItemBarView result = _viewCache.get(key);
		if (result != null)
			return result;

		// List.get throws IndexOutOfBoundsException when the index is past the bar list.
		BudgetItemBarModel model = _model.getBarList().get(index);
		if (model == null)
			return null;

		result = new BudgetItemBarView(model, this);
		_viewCache.put(key, result);
		return result;
	}

	/**
	 * Returns the largest of the three limits, in thousandths, with a floor of 1000. For example,
	 * limits of 800, 900 and 1100 give 1100, and limits of 500, 600 and 700 give 1000.
	 */
	public int getBarLimit() {
		int limit = Math.max(1000, // Always Make this AT LEAST 1
				_model.getSettings().getUnderLimit().getLimitInThousandths());
		limit = Math.max(limit, _model.getSettings().getWarningLimit().getLimitInThousandths());
		limit = Math.max(limit, _model.getSettings().getOverLimit().getLimitInThousandths());
		return limit;
	}

	public Color getBarColor(double percentage, boolean incomeCategory) {
		// Scales the fraction to thousandths; 0.95 becomes 950. Double.MAX_VALUE times 1000 is
		// infinity, Math.round turns that into Long.MAX_VALUE, and the int cast then gives -1.
		// That is why the MAX_VALUE case is handled before value is compared.
		int value = (int)Math.round(percentage * 1000);

		// Income uses the limits as minimums unless configured as a maximum
		boolean useMinimum = incomeCategory && !_model.getSettings().getIncomeAsMaximum();

		// An unbounded percentage is fully over (or, for minimums, fully met)
		if (percentage == Double.MAX_VALUE) {
			if (useMinimum)
				return _model.getSettings().getUnderLimit().getColor();
			return _model.getSettings().getOverLimit().getColor();
		}

		// For minimums, low is bad. With an under limit of 800 and a warning limit of 900, 0.5
		// gives 500, which is at or below 800, so it gets the over color; 850 gets the warning
		// color; 950 gets the under color.
		if (useMinimum) {
			// Income is over the Minimum if high
			if (value <= _model.getSettings().getUnderLimit().getLimitInThousandths())
				return _model.getSettings().getOverLimit().getColor();

			if (value <= _model.getSettings().getWarningLimit().getLimitInThousandths())
				return _model.getSettings().getWarningLimit().getColor();

			return _model.getSettings().getUnderLimit().getColor();
		}

		// Expenses and Off Budget is over the MAX if high
		if (value >= _model.getSettings().getOverLimit().getLimitInThousandths())
			return _model.getSettings().getOverLimit().getColor();

		if (value >= _model.getSettings().getWarningLimit().getLimitInThousandths())
			return _model.getSettings().getWarningLimit().getColor();

		return _model.getSettings().getUnderLimit().getColor();
	}

	public void recalculate() {
		_model.recalculate();
	}

	public String getDateRangeSelection() {
		return _model.getDateRangeSelection();
	}

	public void setDateRangeSelection(String dateRangeOption) {
		_model.setDateRangeSelection(dateRangeOption);
	}

	public List<String> getDateRangeKeys() {
		return _model.getSettings().getDateRangeChoiceKeys();
	}

	public JFrame getFrame() {
		return null;
	}

	/**
	 * Returns an empty string both when no data is set and when the id matches no account.
	 */
	public String getAccountName(int accountID) {
		RootAccount root = _model.getData();
		if (root != null) {
			Account acct = root.getAccountById(accountID);
			if (acct == null)
				return "";
			return acct.getAccountName();
		}
		return "";
	}

	public boolean isAccountUsed(Account account) {
		return _model.isAccountUsed(account);
	}

	public void showSettingsDialog() {
		// Not Required
	}

	public String getCategoryName(Account categoryAccount) {
		return _model.getCategoryDisplayName(categoryAccount,
				_model.getSettings().getShowFullCategoryName());
	}

	/**
	 * Shows the full category name as a tooltip only when bars show short names; null means no
	 * tooltip.
	 */
	public String getCategoryTooltip(Account categoryAccount) {
		if (!_model.getSettings().getShowFullCategoryName())
			return _model.getCategoryDisplayName(categoryAccount, true);
		return null;
	}

	public boolean isNotFirst(BudgetItemBarModel model) {
		return false;
	}

	public boolean isNotLast(BudgetItemBarModel model) {
		return false;
	}

	public void moveUp(BudgetItemBarModel model) {
		// Do Nothing
	}

	public void moveDown(BudgetItemBarModel model) {
		// Do Nothing
	}

	public void remove(BudgetItemBarModel model) {
		// Do Nothing
	}

	public String getStr(String resourceKey) {
		if (_resources != null)
			return _resources.getStr(resourceKey);
		return null;
	}

	public Image getImage(String resourceKey) {
		if (_resources != null)
			return _resources.getImage(resourceKey);
		return null;
	}

	public Icon getIcon(String iconPath) {
		if (_resources != null)
			return _resources.getIcon(iconPath);
		return null;
	}

	public void setFrame(JFrame topLevelFrame) {
		// Do Nothing
	}

	/**
	 * Adds one id per table row, in row order. A row with no budget item, or with an item that has
	 * no transfer account, gets NO_CATEGORY_ID so that the positions still match the rows. For
	 * example, three rows with an empty middle row give the first id, NO_CATEGORY_ID, then the
	 * third id.
	 */
	void loadFromTable(BudgetDetailPanel.DetailTableModel tableModel) {
		int count = tableModel.getRowCount();
		List<Integer> categoryIds = new ArrayList<Integer>(count);
		for (int row = 0; row < count; ++row) {
			BudgetItem budgetItem = tableModel.getItemAtRow(row);
			if (budgetItem == null) {
				categoryIds.add(BudgetBarModel.NO_CATEGORY_ID);
				continue;
			}

			Account category = budgetItem.getTransferAccount();
			if (category == null) {
				categoryIds.add(BudgetBarModel.NO_CATEGORY_ID);
				continue;
			}

			categoryIds.add(Integer.valueOf(category.getAccountNum()));
		}
		
		// Clear the stored values for the bars, since the rows
		// may have been rearranged
		getSettings().getCategoryMap().clear();
		_model.rebuildData(categoryIds);
	}

	void clearViewCache() {
		_viewCache.clear();
	}
}
