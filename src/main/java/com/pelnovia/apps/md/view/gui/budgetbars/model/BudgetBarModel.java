package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetCalculationResults;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.BudgetItemDetail;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.BudgetBarUtil;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.BasePropertyChangeReporter;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.UiUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the underlying storage and calculation mechanism for the plugin.
 */
public class BudgetBarModel extends BasePropertyChangeReporter implements
PropertyChangeListener {
	/** The constant used for when no percentage can be calculated.  We go to the
	 * extreme bounds of double to get the furthest possible value available. */
	public static final double NO_PERCENTAGE = Double.MAX_VALUE;

	/** A constant for when no category can be found. This is used by the
	 * budget bars for when no budget can be found for the category. */
	public static final Integer NO_CATEGORY_ID = Integer.MIN_VALUE;

	/** A double value used to indicate no data for a budget. */
	private static final double NO_DATA = Double.NaN;

	/** Our resource provider. */
	private final MDResourceProvider _resources;

	/** Top level root of the data model for Pelnovia. */
	private RootAccount _rootAccount;

	/** The configuration settings used. */
	private BudgetBarSettings _settings;

	/** The actual data being maintained in this model.  Each entry represents a
	 * bar on the plot. */
	private final List<BudgetItemBarModel> _barList;

	/** The account numbers of all categories used by the bars. */
	private final Set<Integer> _accountsInUse;

	/** A place to hold the current date range selection.  This is so it
	 * doesn't need to be parsed out by the settings variable repeatedly.  The
	 * value is the resource key. */
	private String _dateRangeSelection;

	/**
	 * Goes through all budget related data and calculates the totals used to
	 * display the budget bars.
	 */
	private BudgetCalculationResults _budgetResults;

	/**
	 * Creates the underlying model for all data used and stored by the Budget
	 * Bars.
	 * @param resources Used to bootstrap the resources used.
	 */
	public BudgetBarModel(final MDResourceProvider resources) {
		_resources = resources;

		_rootAccount = null;
		_settings = null;
		_barList = new ArrayList<>();
		_accountsInUse = new HashSet<>();
		// Until settings are applied, the selection defaults to this month's resource key.
		_dateRangeSelection = DateRangeOption.DR_THIS_MONTH.getResourceKey();
	}

	public void setData(final RootAccount data) {
		_rootAccount = data;
	}

	public RootAccount getData() {
		return _rootAccount;
	}

	/**
	 * Saves the settings object, and updates any dependant fields.
	 * @param settings The settings object to use to configure this model.
	 */
	public void setBudgetBarSettings(final BudgetBarSettings settings) {
		// This runs before _settings is replaced, so setDateRangeSelection sees the previous
		// settings object. On the first call that is null, and it only records the option and
		// fires the event.
		if (settings != null) {
			setDateRangeSelection(settings.getDateRangeOption());
		}
		_settings = settings;
	}

	/**
	 * Goes through the information provided in tbe parameters and rebuilds the
	 * model data from that.
	 * @param categories The list of category IDs to use.  This is the category
	 * ID as seen in MD.
	 */
	public void rebuildData(final List<Integer> categories) {
		// The lists are cleared before the root check, so a missing root account leaves an empty
		// model rather than stale bars.
		_barList.clear();
		_accountsInUse.clear();

		if (_rootAccount == null) {
			System.err.println("Error in Budget Bars plugin - no root account");
			return;
		}

		// This must run before any bar is built, because getBudgetedAmount and getRawActualAmount
		// read _budgetResults.
		recomputeBudgetResults();

		final char decimalChar = _settings.getDecimalChar();
		final DateRange dateRange = _settings.getDateRange();

		// One bar is made per entry, in list order, so a repeated ID gives a repeated bar.
		// NO_CATEGORY_ID and IDs with no account both get placeholder bars that keep their
		// ordering index.
		for (final Integer category : categories) {
			// See if we have a special "no category" under this ID
			final boolean skip = category.equals(NO_CATEGORY_ID);
			final Account catAccount;
			if (skip) {
				catAccount = null;
			} else {
				catAccount = _rootAccount.getAccountById(category);
			}
			// The ordering index is looked up for placeholders as well, so they keep their place
			// among the bars.
			final int orderingIndex = _settings.getCategoryOrderIndex(category);

			if (!skip && catAccount != null) {
				buildBarData(catAccount, orderingIndex, dateRange, decimalChar);
			} else {
				// Something went wrong, just put in a dummy place holder
				// Or it's a no category item.
				buildNoCategoryData(orderingIndex);
			}
		}
	}

	/**
	 * Does the actual calculation of the budget values.
	 */
	private void recomputeBudgetResults() {
		final BudgetList budgetList = _rootAccount.getBudgetList();
		final Budget budget = budgetList.getBudgetWithKey(_settings.getBudgetKey());
		final DateRange dateRange = _settings.getDateRange();

		// With no budget under the configured key, the calculation still runs with an empty item
		// list. _budgetResults is therefore always replaced, and later lookups search fresh
		// results.
		if (budget == null) {
			_budgetResults = Budget.calculate(new DateRange[]{dateRange},
					_rootAccount, Collections.<BudgetItem> emptyList(), true, true);
		} else {
			_budgetResults = budget.calculate(dateRange.getStartDateInt(),
					dateRange.getEndDateInt(), true, true);
		}
	}

	public String getDateRangeSelection() {
		return _dateRangeSelection;
	}

	public void setDateRangeSelection(final String dateRangeOption) {
		final String oldOption = _dateRangeSelection;

		_dateRangeSelection = dateRangeOption;
		// Without settings only the field changes and the event fires. Nothing is stored or
		// recalculated.
		if (_settings != null) {
			_settings.setDateRangeOption(dateRangeOption);
			recalculate();
		}

		_eventNotify.firePropertyChange(
				"dateRangeOption", oldOption, dateRangeOption);
	}

	public BudgetBarSettings getSettings() {
		return _settings;
	}

	public List<BudgetItemBarModel> getBarList() {
		return _barList;
	}

	/**
	 * Checks to see if any bar is using this as it's category for a bar
	 * graph.
	 * @param account Any account,
	 * @return <code>true</code> if there is a bar showing this account as a
	 * part of the budget.
	 */
	public boolean isAccountUsed(final Account account) {
		// This matches by account number. It covers every category gathered for any bar, not only
		// the bar categories themselves.
		return _accountsInUse.contains(account.getAccountNum());
	}

	/**
	 * Reruns all calculations based on the current settings object.  This is
	 * used instead of rebuilding the list so repeated calls will mostly keep the
	 * same desired ordering.
	 */
	public void recalculate() {
		// This does nothing until both settings and root account are set.
		if (_settings == null || _rootAccount == null) {
			return;
		}

		final char decimalChar = _settings.getDecimalChar();
		final DateRange dateRange = _settings.getDateRange();
		final CurrencyType baseCurrency = _rootAccount.getCurrencyTable().getBaseType();

		// This is refilled from scratch on every pass, so isAccountUsed reflects only the latest
		// rebuild or recalculation.
		_accountsInUse.clear();

		recomputeBudgetResults();

		// Existing bars and their order are kept and only their values are refreshed. Categories
		// not in the last rebuildData call do not gain bars here.
		for (final BudgetItemBarModel model : _barList) {
			final Account catAccount = model.getCategoryAccount();
			// Placeholder bars carry a null account and are reset to the "noCategory" text with a
			// percentage of 0.
			if (catAccount == null) {
				// No budget item found for this, just set our default data.
				setNoCategoryData(model);
				continue;
			}

			final BudgetItemData budgetInPeriod = getBudgetedAmount(catAccount,
					dateRange, decimalChar);
			final StringBuffer actualTooltip = new StringBuffer();
			final long actualInPeriod = getActualAmount(catAccount, budgetInPeriod,
					decimalChar, actualTooltip);

			// Keep a map of all accounts in use by the graph.  This way if an
			// account is modified/deleted, we'll pick up that we need to rebuild
			// when those changes occur.
			for (final Account category : budgetInPeriod.getCategoryList()) {
				_accountsInUse.add(category.getAccountNum());
			}

			final double actual = catAccount.getCurrencyType().getDoubleValue(
					actualInPeriod);
			final double percentage;
			// The NaN test must come before the division, or a missing budget would give a NaN
			// percentage. No data shows as 0, a zero budget as NO_PERCENTAGE, and otherwise the
			// ratio is used, e.g. actual 150.0 over budget 200.0 gives 0.75.
			if (Double.isNaN(budgetInPeriod.getValue())) {// No data in budget
				percentage = 0;
			} else if (budgetInPeriod.getValue() == 0) {// Zero budget amount
				percentage = NO_PERCENTAGE;
			} else {
				percentage = actual / budgetInPeriod.getValue();
			}

			final CurrencyType catCurr = catAccount.getCurrencyType();
			final long actualInCatCurr = CurrencyUtil.convertValue(
					actualInPeriod, baseCurrency, catCurr);
			final String actualDisplay = catCurr.formatFancy(
					actualInCatCurr, decimalChar);

			model.updateData(budgetInPeriod.getDisplay(),
					budgetInPeriod.getBudgetAmountTooltip(), actualDisplay,
					actualTooltip.toString(), percentage);
		}
	}

	/**
	 * Gets the display string for a category in the chart.
	 * @param categoryAccount The account object for the category, may be <code>null</code>.
	 * @param showFullName If <code>true</code> the full category name should be
	 * returned, else the short name should be used.
	 * @return The string for when a category is displayed.
	 */
	public String getCategoryDisplayName(final Account categoryAccount,
			final boolean showFullName) {
		// Placeholder bars have no account, so they get an empty label.
		if (categoryAccount == null) {
			// Fake category not pointing to a valid category
			return "";
		}

		if (showFullName) {
			return BudgetBarUtil.getAccountDisplayText(categoryAccount);
		}

		// We want the short category name.
		return categoryAccount.getAccountName();
	}

	/**
	 * Gets the display string for a category in the chart.
	 * @param categoryAccount The account object for the category, may be <code>null</code>.
	 * @return The string for when a category is displayed.
	 */
	private String getCategoryDisplayName(final Account categoryAccount) {
		return getCategoryDisplayName(categoryAccount, _settings.getShowFullCategoryName());
	}

	/**
	 * Takes a ordering index and arbitrary category data, and fills the model
	 * with generic, non-numeric data.
	 * @param index Where to place the item.
	 */
	private void buildNoCategoryData(final int index) {
		// Both display and tooltip use the "noCategory" text, and the percentage is 0.
		final String budgetDisplay = _resources.getStr("noCategory");
		final String actualDisplay = _resources.getStr("noCategory");
		final BudgetItemBarModel barItem = new BudgetItemBarModel(null,
				index, budgetDisplay, budgetDisplay, actualDisplay, actualDisplay, 0);
		_barList.add(barItem);
	}

	/**
	 * Fills the model with generic, non-numeric data.
	 * @param barItem The old model to use to obtain the category account, and
	 * replace with the data.
	 */
	private void setNoCategoryData(final BudgetItemBarModel barItem) {
		final String budgetDisplay = _resources.getStr("noCategory");
		final String actualDisplay = _resources.getStr("noCategory");
		barItem.updateData(budgetDisplay, budgetDisplay, actualDisplay, actualDisplay, 0);
	}

	/**
	 * Takes a category account (with a real category account object), and fills
	 * the model for that bar.
	 * @param catAccount The category account.
	 * @param index Where to place the item.
	 * @param dateRange What dates apply to this bar in the graph.
	 * @param decimalChar The decimal character to display numbers with.
	 */
	private void buildBarData(final Account catAccount, final int index,
			final DateRange dateRange, final char decimalChar) {
		final StringBuffer actualTooltip = new StringBuffer();
		final BudgetItemData budgetInPeriod = getBudgetedAmount(catAccount,
				dateRange, decimalChar);
		final long actualInPeriod = getActualAmount(catAccount,
				budgetInPeriod, decimalChar, actualTooltip);

		// Keep a map of all accounts in use by the graph.  This way if an
		// account is modified/deleted, we'll pick up that we need to rebuild
		// when those changes occur.
		for (final Account category : budgetInPeriod.getCategoryList()) {
			_accountsInUse.add(category.getAccountNum());
		}

		final double actual = catAccount.getCurrencyType().getDoubleValue(
				actualInPeriod);
		final double percentage;
		// Same three-way rule as in recalculate: NaN budget gives 0, zero budget gives
		// NO_PERCENTAGE, and otherwise actual over budget, e.g. 150.0 / 200.0 = 0.75. Keep both
		// copies in step.
		if (Double.isNaN(budgetInPeriod.getValue())) {// No data in budget
			percentage = 0;
		} else if (budgetInPeriod.getValue() == 0) {// Zero budget amount
			percentage = NO_PERCENTAGE;
		} else {
			percentage = actual / budgetInPeriod.getValue();
		}

		final CurrencyType baseCurrency = _rootAccount.getCurrencyTable().getBaseType();
		final CurrencyType catCurr = catAccount.getCurrencyType();
		final long actualInCatCurr = CurrencyUtil.convertValue(
				actualInPeriod, baseCurrency, catCurr);
		final String actualDisplay = catCurr.formatFancy(
				actualInCatCurr, decimalChar);

		final BudgetItemBarModel barItem = new BudgetItemBarModel(catAccount,
				index, budgetInPeriod.getDisplay(), budgetInPeriod.getBudgetAmountTooltip(),
				actualDisplay, actualTooltip.toString(), percentage);

		_barList.add(barItem);
	}

	/**
	 * Obtains the actual amount of money for a category, as well as building up
	 * a tooltip for that amount.
	 * @param barCategory The category to get the actual data for.
	 * @param data The budget extracted data for the category.
	 * @param decimalChar The decimal character to display numbers with.
	 * @param actualTooltip A place to put the generated tooltip for the item.
	 * @return Actual value, in base currency.
	 */
	private long getActualAmount(final Account barCategory,
			final BudgetItemData data, final char decimalChar,
			final StringBuffer actualTooltip) {
		// A table tooltip is built only when more than one category is involved. With a single
		// category the tooltip stays empty.
		final boolean buildTip = data.getCategoryList().size() > 1;
		if (buildTip) {
			actualTooltip.append("<table>");
			actualTooltip.append("<tr><th>");
			actualTooltip.append(_resources.getStr("category"));
			actualTooltip.append("</th><th>");
			actualTooltip.append(_resources.getStr("amount"));
			actualTooltip.append("</th></tr>");
		} else {
			actualTooltip.append("");
		}

		// Membership uses Account.equals, the same test findBudgetItem applies.
		final boolean containsBarCat = data.getCategoryList().contains(barCategory);

		// If we subtotalled this bar with others, look to see if we already have
		// a value for that data.
		final BudgetItemDetail actualResult = findBudgetItem(data.getBudgetedItems(),
				barCategory);

		long totalAmount;
		// When there is no rolled-up detail for the bar category, or the category list lacks it,
		// the total starts from the bar category's own raw amount. Otherwise it is the rollup's
		// first-period actual. For example, with the list [Groceries, Dining] lacking the parent
		// Food, the total is Food raw 0 + Groceries 1500 + Dining 2500 = 4000.
		if (actualResult == null || !containsBarCat) {
			// Default to the value applied directly to the category
			// If we have no budget item, we haven't subtotalled
			totalAmount = getRawActualAmount(barCategory);
		} else {
			// Use the value of the rollup
			totalAmount = actualResult.getActual(0);
		}

		final CurrencyType baseCurrency = _rootAccount.getCurrencyTable().getBaseType();

		for (final Account catAccount : data.getCategoryList()) {
			final BudgetItemDetail budgetResult = findBudgetItem(
					data.getBudgetedItems(), catAccount);

			final long categoryAmtInBaseCurr;
			if (budgetResult == null) {
				categoryAmtInBaseCurr = getRawActualAmount(catAccount);
			} else {
				// Income details have their raw amount negated, so an income raw amount of -5000
				// contributes 5000 here, the same as in getRawActualAmount.
				categoryAmtInBaseCurr = budgetResult.isIncome() ?
						-budgetResult.getRawAmount(0) : budgetResult.getRawAmount(0);
			}

			// Now that we have the budget data from the account, we want to
			// convert this value to the account's own currency
			final CurrencyType catCurr = catAccount.getCurrencyType();
			final long catAmount = CurrencyUtil.convertValue(categoryAmtInBaseCurr,
					baseCurrency, catCurr);

			// Categories with a zero amount get no tooltip row, though they still take part in the
			// subtotal.
			if (buildTip && categoryAmtInBaseCurr != 0) {
				actualTooltip.append("<tr><td>");
				actualTooltip.append(getCategoryDisplayName(catAccount));
				actualTooltip.append("</td><td align='right'>");
				actualTooltip.append(catCurr.formatFancy(catAmount, decimalChar));
				actualTooltip.append("</td></tr>");
			}

			// Subtotals are added only when the bar category itself is absent from the list. When
			// it is present, the total stays at the value chosen above and this loop only builds
			// tooltip rows.
			if (!containsBarCat) {// We have to do subtotals
				totalAmount += categoryAmtInBaseCurr;
			}
		}

		if (buildTip) {
			actualTooltip.append("</table>");
		}

		return totalAmount;
	}

	/**
	 * Gets the actual total for the specific category.
	 * @param catAccount The category to obtain.
	 * @return The amount (in base currency).
	 */
	private long getRawActualAmount(final Account catAccount) {
		final BudgetItemDetail budgetResult = findBudgetItem(
				_budgetResults.getItemList(), catAccount);

		final long categoryAmtInBaseCurr;
		if (budgetResult == null) {
			categoryAmtInBaseCurr = 0;
		} else {
			categoryAmtInBaseCurr = budgetResult.isIncome() ?
					-budgetResult.getRawAmount(0) : budgetResult.getRawAmount(0);
		}
		return categoryAmtInBaseCurr;
	}

	/**
	 * Obtains the budget amount, and the categories used to obtain the budget
	 * amount.  This is done through {@link com.pelnovia.apps.md.model.BudgetCalculationResults}.
	 * @param catAccount The real category account.
	 * @param dateRange The date range to get the data from.
	 * @param decimalChar The decimal character to display numbers with.
	 * @return The amount for the budget, in base currency.
	 */
	private BudgetItemData getBudgetedAmount(final Account catAccount,
			final DateRange dateRange, final char decimalChar) {
		final BudgetItemDetail budgetItemResult = findBudgetItem(
				_budgetResults.getItemList(), catAccount);

		final List<BudgetItemDetail> budgetedItems = new ArrayList<>();
		final List<Account> includedCategories = new ArrayList<>();
		// With roll-up on, a category without its own budget items gathers details from its whole
		// subtree. A category with its own items uses only that detail but lists every descendant
		// for the actual amounts.
		if (_settings.getAutoRollUpCategories()) {
			// Check to see if we have sub rollups first.
			if (budgetItemResult == null || budgetItemResult.getBudgetItems().isEmpty()) {
				// We have to hit one of our sub levels.  We have two cases for
				// this:
				// 1) One level down for budgets
				// 2) Level down several times for budgets
				// And for EACH of these cases, we have to see if the budget
				// should be included, OR if we just need to display "out of date"

				recurseBuildBudgetList(catAccount, includedCategories,
						_budgetResults, budgetedItems, dateRange);
			} else {
				// Only the category's own detail is budgeted here. Budget items on its
				// sub-accounts are not summed in.
				budgetedItems.add(budgetItemResult);
				// This is just like the normal case below, however we might also
				// need to recurse into the sub accounts and add them to the
				// category list.
				recurseBuildCategoryList(catAccount, includedCategories);
			}
		} else {
			// We have a direct category with no subtotalling.  We want to have
			// the budget list hold the one item and the category list ONLY the
			// one item
			includedCategories.add(catAccount);

			// Without a detail, budgetedItems stays empty, which later yields the "noBudget"
			// result.
			if (budgetItemResult != null) {
				budgetedItems.add(budgetItemResult);
			}
		}

		// Alright, the decision has been made, which categories are included.
		// Check whether any of them actually has budget items.
		boolean isInBudget = false;
		// An empty budgetedItems list, or details that carry no budget items, leads to the
		// "noBudget" result with NaN as its value.
		for (final BudgetItemDetail catItem : budgetedItems) {
			if (!catItem.getBudgetItems().isEmpty()) {
				isInBudget = true;
				break;
			}
		}

		if (!isInBudget) {
			// This category (and/or sub categories) are not in any budget item
			return new BudgetItemData(NO_DATA, _resources.getStr("noBudget"),
					_resources.getStr("noBudget"), Collections.<BudgetItemDetail> emptyList(),
					includedCategories);
		}

		// -- We have budget data at this point
		long budgetedTotal = 0;
		// This starts true and is cleared by the first budget item that overlaps the range. The
		// break leaves only the inner loop, so every detail is still added to the total.
		boolean outOfDate = true;
		CurrencyType budgetCurrency = null;
		boolean useBudgetCurrency = true;

		for (final BudgetItemDetail budgetResult : budgetedItems) {
			// We do an out of date check first since we can get into one of
			// these states:
			// 1) No budget exists
			// 2) Budgets exist and they are out of date
			// 3) Budget exist and one is in date.
			//
			// Cases 2 and 3 would both yield nonzero budget item entrys in the
			// buget list.  Case 1 would be a zero entry.

			for (final BudgetItem includedBudgetItem : budgetResult.getBudgetItems()) {
				// This fills in the out of date information.  We have all budget
				// information for the dates, so we don't need to do any specific
				// checks against budgets - every item will check to see if it
				// overlaps our dates.
				if (checkBudgetDate(dateRange, includedBudgetItem)) {
					outOfDate = false;
					break;
				}
			}

			// Index 0 is the first period of the results. recomputeBudgetResults calculates over a
			// single date range. Out-of-date details are summed too.
			budgetedTotal += budgetResult.getBudgeted(0);

			// The first detail fixes the candidate currency. Any later detail in a different
			// currency turns useBudgetCurrency off for good. Two EUR items display in EUR; one EUR
			// and one USD item fall back to the base currency.
			if (budgetCurrency == null) {
				budgetCurrency = budgetResult.getItemCurrency();
			} else {
				// Yes, we can do boolean logic like this given binary equivalency.
				useBudgetCurrency &= budgetCurrency.equals(budgetResult.getItemCurrency());
			}
		}
		// This covers a first detail that reported no currency. Without it, budgetCurrency could
		// be null when used as the output currency.
		useBudgetCurrency &= budgetCurrency != null;

		if (outOfDate) {
			return new BudgetItemData(NO_DATA, _resources.getStr("outOfDate"),
					getOutOfDateTooltip(budgetedItems), budgetedItems, includedCategories);
		}

		// All items in budget are in the same currency as each other,
		// we're in budget data
		final CurrencyType baseCurrency = _rootAccount.getCurrencyTable().getBaseType();
		// budgetedTotal is treated as base currency. It is converted only when every detail shares
		// one item currency.
		final long outputAmount =
				useBudgetCurrency ? CurrencyUtil.
						convertValue(budgetedTotal, baseCurrency, budgetCurrency) :
							budgetedTotal;
		final CurrencyType outputCurrency =
				useBudgetCurrency ? budgetCurrency : baseCurrency;

		final double budgetValue =
				outputCurrency.getDoubleValue(outputAmount);
		final String budgetDisplay =
				outputCurrency.formatFancy(outputAmount, decimalChar);

		return new BudgetItemData(budgetValue, budgetDisplay,
				getBudgetAmountTooltip(dateRange, budgetDisplay, budgetedItems,
						decimalChar), budgetedItems, includedCategories);
	}

	/**
	 * Takes a parent account, and calculates the budget items for all children of
	 * the parent, providing that they fall within the date range.  We pass in the
	 * lists for directly filling in the data.
	 *
	 * This is used to figure out sub categories beyond a given budget, so we
	 * can determine which categories we should populate.
	 * @param parent The parent we wish to walk the children for.
	 * @param includedCategories The list of categories included.
	 * @param budgetResults The results we are searching through.
	 * @param budgetedItems Where we store any {@link BudgetItemDetail} for
	 * categories with budget items.
	 * @param dateRange The date range the items must fall into.
	 */
	private static void recurseBuildBudgetList(final Account parent,
			final List<Account> includedCategories,
			final BudgetCalculationResults budgetResults,
			final List<BudgetItemDetail> budgetedItems,
			final DateRange dateRange) {
		final BudgetItemDetail budgetItemsForCat = findBudgetItem(
				budgetResults.getItemList(), parent);

		if (budgetItemsForCat != null) {
			budgetedItems.add(budgetItemsForCat);

			// A category with a detail is always added to budgetedItems, but it goes into the
			// category list only if one of its items overlaps the range. A category with no detail
			// is always included.
			if (isAnyItemInDate(dateRange, budgetItemsForCat.getBudgetItems())) {
				// The category is one we want to roll up to, and it falls into
				// our date range.
				includedCategories.add(parent);
			}
		} else {
			// Not a category with any budget attached to it.  We know this
			// gets rolled up from a lower level - otherwise, this would
			// have been caught in the block above.
			includedCategories.add(parent);
		}

		// Now that we've added this item where necessary, we need to go down
		// one level on the tree to recursively look for sub budget items.
		final int count = parent.getSubAccountCount();
		// Every sub-account is visited, so the work grows with the whole subtree and the depth
		// follows the account tree.
		for (int childIndex = 0; childIndex < count; childIndex++) {
			recurseBuildBudgetList(parent.getSubAccount(childIndex),
					includedCategories, budgetResults, budgetedItems, dateRange);
		}
	}

	/**
	 * Performs a recursive search for children of the parent, and adds those
	 * items to the includedCategories list it can find.  The parent itself
	 * is also added.
	 * @param parent The parent to recursively scan.
	 * @param includedCategories The list where the parent, and children
	 * under it are stored.
	 */
	private static void recurseBuildCategoryList(final Account parent,
			final List<Account> includedCategories) {
		// The parent is added before its children, in depth-first order. Food with Groceries and
		// Dining gives [Food, Groceries, Dining].
		includedCategories.add(parent);

		final int count = parent.getSubAccountCount();
		for (int childIndex = 0; childIndex < count; childIndex++) {
			recurseBuildCategoryList(parent.getSubAccount(childIndex),
					includedCategories);
		}
	}

	/**
	 * Takes all data for a budget and the dates, and builds up a tooltip that
	 * can be saved for a budget amount.
	 * @param dateRange The date range the amount should fall into.
	 * @param budgetDisplay The amount that is obtainable from the budget.
	 * @param budgetedItems The items that should be used to create the tooltip.
	 * @param decimalChar The decimal character to display numbers with.
	 * @return The string to display for the budget amount.
	 */
	private String getBudgetAmountTooltip(final DateRange dateRange,
			final String budgetDisplay, final List<BudgetItemDetail> budgetedItems,
			final char decimalChar) {
		final String format = _resources.getStr("budgetAmountTip.format");

		final StringBuffer result = new StringBuffer("<html>");

		// The stored date range option doubles as a resource key for the period name.
		final String selectedTimePeriod = _resources.getStr(_settings.getDateRangeOption());
		result.append("<p>");
		result.append(_resources.getStr("budget_tip_title"));
		result.append(selectedTimePeriod);
		result.append("</p>");

		result.append("<table>");
		result.append("<tr><th>");
		result.append(_resources.getStr("budget_item"));
		result.append("</th><th>");
		result.append(_resources.getStr("bdgt_amt_s"));
		result.append("</th><th>");
		result.append(_resources.getStr("bdgti_interval"));
		result.append("</th><th>");
		result.append(_resources.getStr("amount"));
		result.append("</th></tr>");
		for (final BudgetItemDetail budgetResult : budgetedItems) {
			for (final BudgetItem budgetItem : budgetResult.getBudgetItems()) {
				final String budgetItemAmountDisplay =
						budgetItem.getCurrency().formatFancy(budgetItem.getAmount(),
								decimalChar);
				final String targetDisplay;
				if (checkBudgetDate(dateRange, budgetItem)) {
					final double proration = budgetItem.getIntervalProration(
							dateRange.getStartDateInt(), dateRange.getEndDateInt());
					final long amount = budgetItem.getAmount();
					// The target is the item amount times its proration for the range, rounded to
					// whole units. For example, 10000 × 0.5 gives 5000, and 10000 × (1/3) gives
					// 3333.
					final long itemTarget = Math.round(amount * proration);

					targetDisplay = budgetItem.getCurrency().formatFancy(itemTarget,
							decimalChar);
				} else {
					targetDisplay = _resources.getStr("outOfDate");
				}

				final String budgetTimePeriod = getBudgetTimePeriodDisplay(budgetItem);
				final String name = getCategoryDisplayName(budgetItem.getTransferAccount());

				// The "budgetAmountTip.format" resource receives four arguments: name, item
				// amount, interval and target. If it asks for more, String.format throws.
				result.append(String.format(format, name, budgetItemAmountDisplay,
						budgetTimePeriod, targetDisplay));
			}
		}

		// The total row shows budgetDisplay, which was computed by the caller, not summed from the
		// rows above.
		result.append("<tr><td>");
		result.append("&nbsp;");
		result.append("</td><td>");
		result.append("&nbsp;");
		result.append("</td><td>");
		result.append("<b>");
		result.append(UiUtil.getLabelText(_resources, "total"));
		result.append("</b>");
		result.append("</td><td align='right'>");
		result.append(budgetDisplay);
		result.append("</td></tr>");
		result.append("</table>");
		result.append("</html>");

		return result.toString();
	}

	/**
	 * Takes all budget data, and forms a tooltip out of the data.
	 * @param budgetedItems The items from the budget to scan.
	 * @return An HTML tooltip for out of date budget items.
	 */
	private String getOutOfDateTooltip(final List<BudgetItemDetail> budgetedItems) {
		final StringBuffer result = new StringBuffer("<html>");

		result.append("<p>");
		result.append(_resources.getStr("allOutOfDate"));
		result.append("</p>");

		result.append("<table>");
		result.append("<tr><th>");
		result.append(_resources.getStr("budget_item"));
		result.append("</th><th>");
		result.append(_resources.getStr("from_acct"));
		result.append("</th><th>");
		result.append(_resources.getStr("to_acct"));
		result.append("</th></tr>");

		final String format = _resources.getStr("outOfDateTip.format");
		for (final BudgetItemDetail budgetResult : budgetedItems) {
			for (final BudgetItem budgetItem : budgetResult.getBudgetItems()) {
				final CustomDateFormat dateFormat =
						getSettings().getMDGUI().getPreferences().getShortDateFormatter();
				final String fromDateDisplay = dateFormat.format(budgetItem.getIntervalStartDate());
				final String toDateDisplay;
				// This is the same no-end-date value that checkBudgetDate tests, and it shows the
				// "noEndDate" text instead of a date.
				if (budgetItem.getIntervalEndDate() == 30000000) {
					toDateDisplay = _resources.getStr("noEndDate");
				} else {
					toDateDisplay = dateFormat.format(budgetItem.getIntervalEndDate());
				}

				final String name = getCategoryDisplayName(budgetItem.getTransferAccount());
				// The "outOfDateTip.format" resource receives three arguments: name, from date and
				// to date.
				result.append(String.format(format, name, fromDateDisplay,
						toDateDisplay));
			}
		}

		result.append("</table>");
		result.append("</html>");

		return result.toString();
	}

	/**
	 * Converts the interval type into a human readible string.
	 * @param budgetItem The item to obtain the type of interval for.
	 * @return String describing the interval, and sub interval for this item.
	 */
	private String getBudgetTimePeriodDisplay(final BudgetItem budgetItem) {
		final String budgetTimePeriod;
		// Any interval code not listed maps to the "unknown" text.
		switch (budgetItem.getInterval()) {
		case 0 :
			budgetTimePeriod = _resources.getStr("bdgti_norepeat");
			break;
		case 1 :
			budgetTimePeriod = _resources.getStr("bdgti_daily");
			break;
		case 2 :
			budgetTimePeriod = _resources.getStr("bdgti_weekly");
			break;
		case 3 :
			budgetTimePeriod = _resources.getStr("bdgti_biweekly");
			break;
		case 4 :
			budgetTimePeriod = _resources.getStr("bdgti_triweekly");
			break;
		case 5 :
			budgetTimePeriod = _resources.getStr("bdgti_semimonthly");
			break;
		case 6 :
			budgetTimePeriod = _resources.getStr("bdgti_monthly");
			break;
		case 7 :
			budgetTimePeriod = _resources.getStr("bdgti_bimonthly");
			break;
		case 8 :
			budgetTimePeriod = _resources.getStr("bdgti_trimonthly");
			break;
		case 9 :
			budgetTimePeriod = _resources.getStr("bdgti_semiannually");
			break;
		case 10 :
			budgetTimePeriod = _resources.getStr("bdgti_annually");
			break;
		case 52 :
			budgetTimePeriod = _resources.getStr("bdgti_once_weekly");
			break;
		case 53 :
			budgetTimePeriod = _resources.getStr("bdgti_once_biweekly");
			break;
		case 54 :
			budgetTimePeriod = _resources.getStr("bdgti_once_triweekly");
			break;
		case 55 :
			budgetTimePeriod = _resources.getStr("bdgti_once_semimonthly");
			break;
		case 56 :
			budgetTimePeriod = _resources.getStr("bdgti_once_monthly");
			break;
		case 57 :
			budgetTimePeriod = _resources.getStr("bdgti_once_bimonthly");
			break;
		case 58 :
			budgetTimePeriod = _resources.getStr("bdgti_once_trimonthly");
			break;
		case 59 :
			budgetTimePeriod = _resources.getStr("bdgti_once_semiannually");
			break;
		case 60 :
			budgetTimePeriod = _resources.getStr("bdgti_once_annually");
			break;
		default :
			budgetTimePeriod = _resources.getStr("unknown");
			break;
		}
		return budgetTimePeriod;
	}

	/**
	 * Checks to see if the budget item falls in the date range.
	 * @param dateRange The date range to check for overlap.
	 * @param budgetItem The item to check for overlap.
	 * @return <code>true</code> if the budget item overlaps the dates given,<br>
	 *         <code>false</code> if no overlap is detected.
	 */
	private static boolean checkBudgetDate(final DateRange dateRange,
			final BudgetItem budgetItem) {
		final int startDate = budgetItem.getIntervalStartDate();
		final int endDate = budgetItem.getIntervalEndDate();

		// Both ends are inclusive. An item that starts on the range's last day, or ends on its
		// first day, counts as overlapping.
		if (startDate > dateRange.getEndDateInt()) {
			// Out of date range (start date > end date)
			return false;
		}

		if (endDate != 30000000 && endDate < dateRange.getStartDateInt()) {
			// Out of date range (end date < start date)
			// Double check to make sure we have an end date.  30000000 is the
			// special "no end date" value.
			return false;
		}

		return true;
	}

	/**
	 * Scans the list of budget items to see if any of them fall into the date
	 * range.
	 * @param dateRange The date range to check for overlap.
	 * @param itemList The list of budget items to scan.
	 * @return <code>true</code> if a budget item overlaps the dates given,<br>
	 * <code>false</code> if no overlap is detected on all items.
	 */
	private static boolean isAnyItemInDate(final DateRange dateRange,
			final List<BudgetItem> itemList) {
		for (final BudgetItem budgetItem : itemList) {
			if (checkBudgetDate(dateRange, budgetItem)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Searches for a budget item with a category, in the list of budget items.
	 * @param budgetItems The items to scan.
	 * @param catAccount The item to search for.
	 * @return The first item in the list that matches account wanted, or <code>null</code>
	 * if not found.
	 */
	private static BudgetItemDetail findBudgetItem(final List<BudgetItemDetail> budgetItems,
			final Account catAccount) {
		// A null list or account gives null rather than an exception. The first detail whose
		// category equals the account wins.
		if (budgetItems == null || catAccount == null) {
			return null;
		}

		for (final BudgetItemDetail detail : budgetItems) {
			if (catAccount.equals(detail.getCategory())) {
				return detail;
			}
		}
		return null;
	}


	/**
	 * Obtains a reference to a bar model for a given category ID,
	 * @param categoryId The category id to scan for.
	 * @return The model for this ID, or <code>null</code> if the bar model can't
	 * be found.
	 */
	public BudgetItemBarModel getBarForCategoryId(final int categoryId) {
		for (final BudgetItemBarModel bar : _barList) {
			final Account catAccount = bar.getCategoryAccount();

			// Placeholder bars have no account and so never match any ID.
			if (catAccount != null && catAccount.getAccountNum() == categoryId) {
				return bar;
			}
		}

		return null;
	}

	/**
	 * Reacts to a command for a property change by passing the event on to
	 * our listeners.
	 * @param event The event that describes the change to perform.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Any modification is a change that should be sent to our components.
		// The components themselves can determine if a given graph is affected
		// and act accordingly.
		_eventNotify.firePropertyChange(event);
	}

	/**
	 * Simple summary of all relevant data that can be obtained for a category
	 * regarding it's budget amount.  It is private so that it is only used by
	 * this class.
	 */
	private class BudgetItemData {
		/** The value of the budget, or NO_DATA is not in budget  */
		private final double _value;

		/** Display string for the value. */
		private final String _display;

		/** Budget item tooltip data.  */
		private final String _budgetAmountTooltip;

		/** The categories used in this amount */
		private final List<Account> _categoryList;

		/** The items used to obtain the budget  */
		private final List<BudgetItemDetail> _budgetedItems;

		/**
		 * Creates a new budget item container.  This is used for when it's
		 * more convenient to pass around all budget data for an item in a single
		 * object.
		 * @param value The item's budgeted amount.  May be {@link BudgetBarModel#NO_DATA}.
		 * @param display Text display version of the amount.  Similar to value, however it's
		 * in String form.
		 * @param budgetAmountTooltip If there's multiple categories that we have
		 * to go through to obtain the budget, this tooltip must be specified.
		 * @param budgetedItems The list of budget items that were looked for
		 * when scanning for the value.
		 * @param categoryList The categories that were included when we calculated
		 * the data for this item.
		 */
		BudgetItemData(final double value, final String display,
				final String budgetAmountTooltip, final List<BudgetItemDetail> budgetedItems,
				final List<Account> categoryList) {
			_value = value;
			_display = display;
			_budgetAmountTooltip = budgetAmountTooltip;

			_categoryList = categoryList;

			// A null item list becomes an empty list, so getBudgetedItems never returns null. The
			// category list is stored as given.
			if (budgetedItems == null) {
				_budgetedItems = new ArrayList<>();
			} else {
				_budgetedItems = budgetedItems;
			}
		}

		/**
		 * This is NaN for the "noBudget" and "outOfDate" results, and callers test it with
		 * Double.isNaN.
		 */
		double getValue() {
			return _value;
		}

		String getDisplay() {
			return _display;
		}

		String getBudgetAmountTooltip() {
			return _budgetAmountTooltip;
		}

		List<Account> getCategoryList() {
			return _categoryList;
		}

		List<BudgetItemDetail> getBudgetedItems() {
			return _budgetedItems;
		}
	}
}
