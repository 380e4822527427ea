/*
 * Builds a budget-versus-actual report from a budget, a date range, a grouping interval and two
 * inclusion flags. getConfigPanel builds the widgets, setParameters restores them from a saved
 * settings table, and generate reads them back into a Report. setParameters calls getConfigPanel
 * itself, so the widgets exist before they are set. generate splits the range into intervals and
 * has the budget compute per-interval figures. It then writes an expenses section and an income
 * section, each with a heading, item rows and a total row, and stores the settings used with the
 * report.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetCalculationResults;
import com.pelnovia.apps.md.model.BudgetItemDetail;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** This is the actual report generator for the pelnovia budget */
public class BudgetReport extends ReportGenerator {
  /**
   * Account parameter holding the key of the budget last picked by hand in the combo box;
   * setParameters falls back to it when the settings name no budget.
   */
  private static final String
    DEFAULT_BUDGET_KEY = "budgetReport.defaultBudget";

  private JComboBox<Budget> budgetChoice;
  private IntervalChooser groupByChoice;
  private JCheckBox allCategoriesBox;
  private JCheckBox showZeroItemsBox;

  /**
   * Raised around programmatic selections in setParameters so the combo box listener does not
   * record them as the default budget; only user picks reach saveDefaultBudget.
   */
  private boolean _suppressNotifications = false;

  public BudgetReport() {
    super();
  }
  
  public String getName() {
    return mdGUI.getStr("report_budget");
  }
  
  /**
   * Returns the cached panel unless reset is true or none exists; a rebuild creates new widgets
   * and replaces every widget field. Labels go in column 1 and controls in column 2, with y
   * advancing once per row.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if (!reset &&_configPanel!=null) return _configPanel;
    setupConfigPanel(reset);
    
    // A freshly built panel starts on the current month; setParameters can then replace the range
    // from saved settings.
    _dateRanger.setOption(DateRangeOption.DR_THIS_MONTH.getResourceKey());

    // build a list of budgets
    budgetChoice = new JComboBox<>();
    BudgetList budgetList = rootAccount.getBudgetList();
    // Budgets are added in list order; with no budgets the box stays empty, and generate then
    // reports nothing.
    for (int i=0; i<budgetList.getBudgetCount(); i++) {
      budgetChoice.addItem(budgetList.getBudget(i));
    }

    budgetChoice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        if (_suppressNotifications) {
          return;
        }

        Budget selectedBudget = (Budget)budgetChoice.getSelectedItem();
        saveDefaultBudget(selectedBudget);
      }
    });

    // The intervals are offered in the order that convertOldIndexURL's numeric codes follow, with
    // NONE first.
    groupByChoice = new IntervalChooser(mdGUI, false, new TimeInterval[] {
      TimeInterval.NONE,
      TimeInterval.WEEK,
      TimeInterval.MONTH,
      TimeInterval.QUARTER,
      TimeInterval.YEAR
    }, 0);
    allCategoriesBox = new JCheckBox(mdGUI.getStr("report_include_allcats"), false);
    showZeroItemsBox = new JCheckBox(mdGUI.getStr("report_budget_show_zeroes"), false);
    
    int y = 0;
    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "budget")), 
                     GridC.getc(1, y).label()     );
    _configPanel.add(budgetChoice,      GridC.getc(2, y++).field());
    _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
    _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
    _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());
    _configPanel.add(groupByChoice, GridC.getc(2, y++).field());
    _configPanel.add(allCategoriesBox, GridC.getc(2, y++).field());
    _configPanel.add(showZeroItemsBox, GridC.getc(2, y++).field());
    _configPanel.add(Box.createVerticalStrut(8), GridC.getc(1, y).wy(1)); // extra space
    return _configPanel;
  }

  public void setParameters(StreamTable settings) {
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    settings = checkForDefaultSettings(settings, reset);

    _dateRanger.loadFromParameters(settings);

    // Budget choice falls through three sources: the budget_key in the settings, then the
    // account's stored default, then findCurrentBudget; if all fail, the combo box keeps whatever
    // it already selects.
    Budget b = rootAccount.getBudgetList().getBudgetWithKey(settings.getStr("budget_key", null));
    if (b != null) {
      _suppressNotifications = true;
      budgetChoice.setSelectedItem(b);
      _suppressNotifications = false;
    }
    else
    {
      Budget currentBudget = null;
      String defaultKey = rootAccount.getParameter(DEFAULT_BUDGET_KEY, null);
      if (defaultKey != null)
      {
        currentBudget = rootAccount.getBudgetList().getBudgetWithKey(defaultKey);
      }

      if (currentBudget == null)
      {
        currentBudget = rootAccount.getBudgetList().findCurrentBudget();
      }

      if (currentBudget != null)
      {
        _suppressNotifications = true;
        budgetChoice.setSelectedItem(currentBudget);
        _suppressNotifications = false;
      }
    }
    if (settings.containsKey("group_by")) {
      String setting = settings.getStr("group_by", "");
      // A value starting with a digit is the older numeric form, e.g. "2" becomes MONTH's config
      // key; the blank check keeps charAt(0) off an empty string.
      if (!StringUtils.isBlank(setting) && Character.isDigit(setting.charAt(0))) {
        setting = convertOldIndexURL(setting);
      }
      // Without a group_by entry the chooser keeps its current selection.
      groupByChoice.selectFromParams(setting);
    }
    allCategoriesBox.setSelected(settings.getBoolean("all_categories", false));
    // An empty table means nothing was saved, so zero rows start hidden; a saved table that lacks
    // show_zeroes instead defaults to showing them.
    if (settings.size()==0) { /* there was no previous configuration */
      showZeroItemsBox.setSelected(false);
    } else {
      showZeroItemsBox.setSelected(settings.getBoolean("show_zeroes", true));
    }
  }

  /**
   * Records the key on the root account and calls accountModified so the change counts as an edit
   * to the account data.
   */
  private void saveDefaultBudget(Budget selectedBudget) {
    rootAccount.setParameter(DEFAULT_BUDGET_KEY, selectedBudget.getKey());
    rootAccount.accountModified(rootAccount); // signal that the account has changed
  }

  private String convertOldIndexURL(String setting) {
    // Only the first character was checked to be a digit. Codes 1 to 4 map to WEEK, MONTH, QUARTER
    // and YEAR; 0 and any other number, such as 12, map to NONE.
    int index = Integer.parseInt(setting);
    switch (index) {
      case 1: 
        return TimeInterval.WEEK.getConfigKey();
      case 2:
        return TimeInterval.MONTH.getConfigKey();
      case 3:
        return TimeInterval.QUARTER.getConfigKey();
      case 4:
        return TimeInterval.YEAR.getConfigKey();
      default:
        return TimeInterval.NONE.getConfigKey();
    }
  }

  /**
   * Returns null after an error message (unless dialogs are suppressed) when no budget is selected
   * or no item row is produced. The settings are stored only for a report that has rows.
   */
  public Object generate() {
    StreamTable config = new StreamTable();
    loadSettingsFromPreferences();
    
    // set up the budget
    Budget b = (Budget)budgetChoice.getSelectedItem();
    if(b==null) {
      if(!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      }
      return null;
    }
    config.put("budget_key", b.getKey());

    CurrencyTable currencyTable = rootAccount.getCurrencyTable();
    CurrencyType baseCurr = currencyTable.getBaseType();

    // pull parameters from the UI configuration
    DateRange dateRange = _dateRanger.getDateRange();
    _dateRanger.storeToParameters(config);
    TimeInterval groupBy = groupByChoice.getSelectedInterval();
    config.put("group_by", groupBy.getConfigKey());
    boolean showAllCategories = allCategoriesBox.isSelected();
    config.put("all_categories", showAllCategories);
    boolean showZeroes = showZeroItemsBox.isSelected();
    config.put("show_zeroes", showZeroes);

    // Construct all of the intervals required for this datarange
    // create a list of those intervals
    ArrayList<GraphInterval> intervalList =
      GraphInterval.getIntervalList(dateRange, groupBy, _dateFormat, true);
    GraphInterval [] intervals =
        intervalList.toArray(new GraphInterval[intervalList.size()]);
    int numIntervals = intervals.length;

    // construct the header row of the budget
    String [] headers = new String[1+3*intervals.length];
    headers[0] = mdGUI.getStr("category");
    // i advances three per iteration and intI one, so intI reaches numIntervals exactly as i
    // reaches headers.length.
    for(int i = 1,intI = 0; i< headers.length;) {
      headers[i++] = mdGUI.getStr("bdgt_amt_s")+((numIntervals>1)?": "+intervals[intI++].toTitleString(_locale):"");
      headers[i++] = mdGUI.getStr("bdgt_actual_s");
      headers[i++] = mdGUI.getStr("bdgt_diff_s");
    }
    Report rpt = new Report(headers);
    // The category column gets twice the weight of each amount column.
    rpt.setColumnWeight(0, 20);
    for(int i=1;i<headers.length;i++) {
      rpt.setColumnWeight(i,10);
    }
    setColumnWeightsFromWidths(rpt);

    rpt.setTitle(UiUtil.addLabelSuffix(mdGUI, getName())+b.getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));

    // sort the list of budget items into the correct order
    b.sortItems();

    // Build the actual budget data and add it to the spreadsheet
    BudgetCalculationResults budgetResults = b.calculate(intervals, showAllCategories, showZeroes);

    // The note to append to budget entries that don't appear in the budget list.
    String unbudgetedSuffix = String.format(" (%s)", mdGUI.getStr("noBudget"));

    // this list will track those entries we have already added..
    ArrayList<BudgetItemDetail> entryList = new ArrayList<>();
    // Counts item rows only; headings, totals and blank rows do not make a report non-empty.
    int rowsAdded = 0;
    final int EXPENSES_PASS = 0;
    final int INCOME_PASS = 1;

    // Two passes over the same item list put all expenses before all income. entryList keeps any
    // item equal to one already shown from appearing a second time.
    for (int pass = 0; pass < 2; ++pass) {
      boolean haveEntry = false;
      for (BudgetItemDetail reportItem : budgetResults.getItemList()) {
        // on EXPENSES_PASS only add expenses. On INCOME_PASS only add incomes.
        // On any pass only add items not previously added and which have
        // some sort of activity to report.
        if (((pass == EXPENSES_PASS) && reportItem.isIncome()) ||
                (pass == INCOME_PASS && !reportItem.isIncome()) ||
                entryList.contains(reportItem) ||
                (reportItem.hasNoData() && !showZeroes)) {
          continue;
        }

        // We add a section heading only if the section is not empty..
        if (!haveEntry) {
          // The heading is a single-cell row added lazily on the first accepted item, so a section
          // with no items gets no heading, total or blank row.
          rpt.addRow(new RecordRow(new String[] {mdGUI.getStr(pass == INCOME_PASS ? "report_incomes" : "report_expenses")}, null, null, new byte[]{ 2 }, null));
          haveEntry = true;
        }

        // add the actual item we want
        entryList.add(reportItem);  // avoid duplicate items
        // Items with no budget items are tagged with the "no budget" suffix, and getItemRow then
        // shows zero in their budgeted column.
        rpt.addRow(getItemRow(reportItem.isIncome(), reportItem.getCategory(), baseCurr, 
                reportItem.getBudgetedAmounts(), reportItem.getActualAmounts(),
                reportItem.getBudgetItems().isEmpty() ? unbudgetedSuffix : null));
        ++rowsAdded;
      }

      // If we ran into any entries for this section, add the summary as well.
      if (haveEntry) {
        // Section totals come from the calculation results' expense and income lists rather than
        // being summed from the rows above.
        if (pass == EXPENSES_PASS) {
          rpt.addRow(getTotalRow(mdGUI.getStr("total_expenses"), baseCurr,
              budgetResults.getActualExpensesList(),
              budgetResults.getBudgetedExpensesList(), false));
        } else if (pass == INCOME_PASS) {
          rpt.addRow(getTotalRow(mdGUI.getStr("total_income"), baseCurr,
              budgetResults.getActualIncomeList(),
              budgetResults.getBudgetedIncomeList(), true));
        }
        rpt.addRow(RecordRow.blankRow());
      }
    }
    if(rowsAdded==0) {
      if(!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      }
      return null;
    }

    storeReportSettings(config, rpt);
    return rpt;
  }

  /**
   * Takes actual before budgeted, the reverse of getItemRow. The difference is actual minus budget
   * for income and budget minus actual for expenses, so a negative value is unfavourable. For
   * example, an expense budgeted 500 with actual 620 gives -120, and that cell gets colour 2.
   * Interval i fills columns 1+3i to 3+3i.
   */
  private RecordRow getTotalRow(String labelStr, CurrencyType curr, long [] actual, long [] budgeted,  boolean isIncome) {
    int numIntervals = actual.length;
    int numCols = 1+(numIntervals*3);
    String[] label = new String[numCols];
    byte[] align   = new byte[numCols];
    byte[] color   = new byte[numCols];
    byte[] style   = new byte[numCols];
    label[0] = labelStr;
    align[0] = 1;
    color[0] = 1;
    style[0] = 2;
    for(int i=1;i<numCols;i++) {
      align[i] = 2;
      color[i] = 1;
      style[i] = 4;
    }
    // fill in the values
    long diff;
    for(int i=0;i<numIntervals;i++) {
      diff = (isIncome)?actual[i]-budgeted[i]:budgeted[i]-actual[i];
      label[1+i*3] = curr.formatFancy(budgeted[i], _dec);
      label[2+i*3] = curr.formatFancy(actual[i], _dec);
      label[3+i*3] = curr.formatFancy(diff, _dec);
      if(diff<0) {
        color[3+i*3] = 2;
      }
    }
    return new RecordRow(label, align, color, style, null);
  }

  /* helper method that gets an array of data into a tablerow that can be add to 
   * a spreadsheet
   */
  private RecordRow getItemRow(boolean isIncome, Account category, CurrencyType curr,
                          long [] budgeted, long [] actual, final String suffix) {
    // Column count comes from actual's length; budgeted is indexed with the same range, so both
    // arrays must be at least that long.
    int numIntervals = actual.length;
    int numCols = 1+(numIntervals*3);
    String [] label = new String[numCols];
    byte   [] align = new byte[numCols];
    byte   [] color = new byte[numCols];
    byte   [] style = new byte[numCols];
    // A null category is labelled with the generic any-category text.
    String categoryName = (category == null) ? mdGUI.getStr("any_category") :
      category.getFullAccountName();
    if (suffix != null) {
      categoryName = categoryName+suffix;
    }    

    label[0] = categoryName;
    align[0] = 1;
    color[0] = 1;
    style[0] = 1;
    for(int i=1;i<numCols;i++) {
      align[i] = 2;
      color[i] = 1;
    }
    // fill in the values
    long diff;
    // For an unbudgeted item the budgeted cell shows a formatted zero, while the difference is
    // still computed from budgeted[i].
    String notInBudgetAmount = curr.formatSemiFancy(0, _dec);
    for(int i=0;i<numIntervals;i++) {
      diff = (isIncome)?actual[i]-budgeted[i]:budgeted[i]-actual[i];
      label[1+i*3] = suffix == null ? curr.formatSemiFancy(budgeted[i], _dec) : notInBudgetAmount;
      label[2+i*3] = curr.formatSemiFancy(actual[i], _dec);    
      label[3+i*3] = curr.formatSemiFancy(diff, _dec);
      if(diff<0) {
        color[3+i*3] = 2;
      }
    }
    return new RecordRow(label, align, color, style, null);
  }
}
