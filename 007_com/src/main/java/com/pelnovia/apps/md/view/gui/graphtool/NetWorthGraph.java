/*
 * Builds and configures a net-worth-over-time graph: the config panel collects a date range,
 * grouping interval, target currency, an override for per-account net-worth flags and an account
 * selection. setParameters loads saved settings into those widgets and generate reads them back.
 * generate settles the final date range, turns it into interval points, has a NetWorthCalculator
 * total the balances at each point, and returns a GraphSet that carries the used settings.
 * getConfigPanel must run before setParameters or generate touch the widgets, since it is the only
 * place they are created.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.NetWorthCalculator;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.TotalAmount;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.AppLogger;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NetWorthGraph extends GraphGenerator {

  private JComboBox currencyChoice = null;
  private AccountSelectList _accountList;
  private CustomDateFormat shortDateFormat;
  private JCheckBox ignoreAcctNetworthFlagsCheckBox;
  /**
   * Settings key for the ignore-flags checkbox; generate writes it and setParameters reads it
   * back, defaulting to unchecked when absent.
   */
  private final String PARAM_IGNORE_ACCT_NETWORTH_FLAGS = "ignore_account_networth_flags";
  private IntervalChooser intervalChoice;
  /**
   * Shares the calculator's logger, so enabling that one logger turns on the debug output of both
   * this graph and the calculator.
   */
  private final AppLogger LOG = NetWorthCalculator.LOG;

  @Override
  public @NotNull String getName() {
    return mdGUI.strings().graph_net_worth;
  }


  @Override
  public void setParameters(SyncRecord settings) {
    // - make sure the config panel exists (rebuilt on reset)
    boolean reset = checkForResetSignal(settings);
    // Must run before any widget is touched below, because the combo boxes, checkbox and account
    // list are only created inside getConfigPanel and are rebuilt on a reset.
    getConfigPanel(reset);

    // check if the selected settings need to revert to the default settings
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);

    dateRanger.loadFromParameters(loadedSettings);

    if (loadedSettings.containsKey("group_by")) {
      intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
    }
    // - first get the currencyType from to_curr_id via ctable, otherwise fall back to the ticker symbol
    if (loadedSettings.containsKey("to_curr_id")) {
      CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
      String currIdString = loadedSettings.getStr("to_curr_id", ct.getIDString());
      CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
      if (currencyType != null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    } else if (loadedSettings.containsKey("currency")){
      CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
      String currType = loadedSettings.getStr("currency", ct.getTickerSymbol());
      // Looks the ticker up in the open book's currency table instead of ctable, unlike the ID
      // branch above.
      CurrencyType currencyType = mdGUI.getCurrentBook().getCurrencies().getCurrencyByTickerSymbol(currType);
      if (currencyType != null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    }

    if (loadedSettings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
    }
    ignoreAcctNetworthFlagsCheckBox.setSelected(loadedSettings.getBoolean(PARAM_IGNORE_ACCT_NETWORTH_FLAGS, false));
  }

  @Override
  protected synchronized @NotNull JPanel getConfigPanel(boolean reset) {

    // Widgets are recreated only on a reset or the first call; otherwise the existing panel and
    // its current selections are returned as they are.
    if (reset || configPanel == null) {
      setupConfigPanel(reset, true);

      intervalChoice = new IntervalChooser(mdGUI, true, 2);

      CurrencyModel currencyModel = new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);

      currencyChoice = new JComboBox<>(currencyModel);

      ignoreAcctNetworthFlagsCheckBox = new JCheckBox(mdGUI.strings().ignore_acct_spec_nw_incl_setting);

      setupAccountSelector();

      // --- Layout Config Panel
      int y = 0;
      // y is the running grid row; each helper or add call advances it, so the date controls
      // occupy however many rows addToPanel reports.
      y += dateRanger.addToPanel(configPanel, 1, y, true);

      // group by interval
      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
      configPanel.add(intervalChoice, GridC.getc(2, y++).field());
      // - currency
      if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
        configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(1, y).label());
        configPanel.add(currencyChoice, GridC.getc(2, y++).field());
      }
      // - net worth flag option and account selection
      configPanel.add(ignoreAcctNetworthFlagsCheckBox, GridC.getc(2, y++).field());
      _accountList.layoutComponentUI();
      // The account list takes the last row with weight 1 in both directions, so it absorbs any
      // extra panel space.
      configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1, 1).fillboth());
    }
    return configPanel;
  }

  @Override
  public Object generate() {
    SyncRecord config = new SyncRecord();

    loadSettingsFromPreferences();

    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());

    CurrencyType targetCurrency = (CurrencyType) currencyChoice.getSelectedItem();
    if (targetCurrency == null) return null;
    config.put("to_curr_id", targetCurrency.getIDString());
    boolean ignoreAcctNetworthFlags = ignoreAcctNetworthFlagsCheckBox.isSelected();
    config.put(PARAM_IGNORE_ACCT_NETWORTH_FLAGS, ignoreAcctNetworthFlags);

    String title = strings.graph_net_worth;
    GraphDataSet.resetColors();

    DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);

    int today = DateUtil.getStrippedDateInt();
    int endDate = dateRange.getEndDateInt();
    int beginDate = dateRange.getStartDateInt();
    final AccountFilter accountFilter = _accountList.getAccountFilter();

    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

    shortDateFormat = mdGUI.getPreferences().getShortDateFormatter();
    NetWorthCalculator nwCalculator = new NetWorthCalculator(book, targetCurrency);
    nwCalculator.setBalanceType(Account.BalanceType.CURRENT);
    nwCalculator.setIgnoreAccountSpecificNetWorthFlags(ignoreAcctNetworthFlags);
    // Restricts the calculation to the accounts selected in the list; null accounts never match,
    // and format supplies the full account name.
    nwCalculator.setAdditionalAccountFilter(new AcctFilter() {
      @Override
      public String format(@NotNull Account acct) {
        return acct.getFullAccountName();
      }

      @Override
      public boolean matches(@Nullable Account acct) {
        return acct != null && accountFilter.filter(acct);
      }
    });

    LOG.log(() -> "NetWorthGraph: user selected dates: " + dateRange);
    // for "all dates" or open-ended custom ranges, and for ranges reaching past today,
    // a nwCalculator "precalculation" detects the min/max record dates to update the date range.
    boolean autoDetectMinMaxDates = dateRanger.getAllDatesSelected()
            || dateRanger.isCustomAsOfDatesSelected() && (beginDate == new DateRange().getStartDateInt()
            || endDate == new DateRange().getEndDateInt());
    // Covers the preset ranges, where only an endDate past today needs correcting.
    boolean autoRangeDates = !dateRanger.isAllAsOfDatesSelected() && !dateRanger.isCustomAsOfDatesSelected();
    if (autoDetectMinMaxDates || autoRangeDates && endDate > today) {
      // One precalculation pass, bounded by endDate, yields the earliest and latest record dates.
      DateRange minMaxDatesDetected = nwCalculator.preCalculateMinMaxRecordDates(endDate);
      if (minMaxDatesDetected == null) return null;
      // auto detect date range.
      if (autoDetectMinMaxDates) {
        int minDate = minMaxDatesDetected.getStartDateInt();
        int maxDate = minMaxDatesDetected.getEndDateInt();

        // Only the open ends are replaced: with "all dates" both are, while a custom range keeps
        // whichever bound the user fixed.
        if (dateRanger.getAllDatesSelected() || beginDate == new DateRange().getStartDateInt()) {
          beginDate = minDate;
        }
        if (dateRanger.getAllDatesSelected() || endDate == new DateRange().getEndDateInt()) {
          // Never ends before today; for example, a latest record on 20230601 with today at
          // 20240315 gives an endDate of 20240315.
          endDate = Math.max(maxDate, today);
        }

      } else if (autoRangeDates) {
      // pull a future endDate back to the most recent record, but not before 'today'.
        int maxTxnDate = minMaxDatesDetected.getEndDateInt();

        // Example: begin 20240101, end 20241231, today 20240315, latest record 20240201 gives
        // endDate max(20240201, 20240315) = 20240315; a latest record of 20240601 gives 20240601
        // instead.
        if (beginDate <= today && endDate > today) {
          // the latest record lies before the selected endDate
          if (maxTxnDate < endDate) {
            endDate = Math.max(maxTxnDate, today);
          }
        }
        // Copies into effectively final locals so the logging lambda can capture them.
        int finalBeginDate = beginDate;
        int finalEndDate = endDate;
        LOG.log(() -> "NetWorthGraph: " + nwCalculator + "\n   >>calculation: " + nwCalculator.getResult()
              + " (auto detected min/max dates: " + finalBeginDate +" to "+ finalEndDate );
      }
    }

    // Rejects dates that are not valid yyyymmdd values, which also catches bounds that stayed
    // open.
    if (DateUtil.getValidYYYYMMDD(beginDate) == null || DateUtil.getValidYYYYMMDD(endDate) == null) return null;
    int finalBeginDate1 = beginDate;
    int finalEndDate1 = endDate;
    LOG.log(() -> "NetWorthGraph: using min/max dates: " + finalBeginDate1 + " to " + finalEndDate1);

    TimeInterval interval = intervalChoice.getSelectedInterval();
    // The range is widened to whole intervals: the first point is the start of the interval
    // holding beginDate, the last the end of the one holding endDate.
    int firstInterval = getIntervalStart(beginDate, interval);
    int intervalEnd = getIntervalEnd(endDate, interval);
    int numIntervals = getNumIntervals(firstInterval, intervalEnd, interval);
    // - the last curve point (ending balance) is the start of the interval following intervalEnd;
    // later interval points are dropped.
    int endingBalanceIntervalStart = getIntervalStart(DateUtil.incrementDate(intervalEnd, 0, 0, 1), interval);
    // create int array of interval points
    ArrayList<Integer> tmpIntervals = new ArrayList<>();
    Arrays.stream(getIntervalPoints(numIntervals, firstInterval, interval)).forEach(item -> {
      // Keeps points up to and including the start of the interval after intervalEnd, which
      // becomes the ending-balance point.
      if (item <= endingBalanceIntervalStart) {
        tmpIntervals.add(item);
      }
    });
    final int[] intervals = tmpIntervals.stream().mapToInt(Integer::intValue).toArray();
    // numIntervals now counts the kept points, and it bounds every loop over totals below.
    numIntervals = intervals.length;
    // we need at least two interval points for plotting...
    if (intervals.length < 2) return null;
    nwCalculator.setAsOfDates(intervals);
    // cut off calculation at endDate.
    nwCalculator.setCutOffDate(endDate);
    nwCalculator.calculateTotal(); // exclude unselected account balances, AND cutoff from endDate
    List<TotalAmount> balances = nwCalculator.getNetWorthBalances().getTotalBalances(targetCurrency);
    // One total per as-of date, in the same order as intervals, so totals[j] is the net worth at
    // intervals[j].
    long[] totals = balances.stream().mapToLong(TotalAmount::getAmount).toArray();
    long minBalance = totals[0];
    long maxBalance = totals[0];
    long totalBal = 0;
    long tmpVal;
    // Example: totals 100, 250 gives min 100, max 250 and sum 350, so the average is 350/2 = 175;
    // long division truncates any remainder.
    for (int i=0; i<numIntervals; i++) {
      tmpVal = totals[i];
      totalBal +=tmpVal;
      if (tmpVal < minBalance) {
        minBalance = tmpVal;
      }
      if (tmpVal > maxBalance) {
        maxBalance = tmpVal;
      }
    }
    final String minBalStr = mdGUI.strings().graph_min + targetCurrency.formatFancy(minBalance, dec);
    final String maxBalStr = mdGUI.strings().graph_max + targetCurrency.formatFancy(maxBalance, dec);
    final String avgBalStr = mdGUI.strings().graph_avg + targetCurrency.formatFancy(totalBal/numIntervals, dec);
    // ---- generate plotting data
    // ------------------------------------
    GraphSet graphData = new GraphSet(title);
    graphData.addTimeSeries(mdGUI.strings().graph_net_worth, new String[] { minBalStr, maxBalStr, avgBalStr },
            targetCurrency, null);
    // add data points
    for (int j = 0; j < numIntervals; j++) {
      // Non-daily points get a formatted date label; daily points pass no label.
      graphData.addTimeData(getIntervalObj(interval, intervals[j]), totals[j],
              interval != TimeInterval.DAY ? List.of(_dateFormat.format(intervals[j])) : null, false);
    }

    // The debug report is built only when logging is enabled, so the string work is skipped
    // otherwise; shortDateFormat was set earlier in this call for this purpose.
    if (LOG.isEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("\nNetworthGraph (debugging):\n");
      sb.append("--------------------------\n");
      sb.append("Option: ").append(dateRanger.getSelectedOption()).append(" (adjusted date range: ")
              .append(shortDateFormat.format(beginDate)).append(" - ")
              .append(shortDateFormat.format(endDate)).append("\n");
      sb.append("firstInt: ").append(shortDateFormat.format(firstInterval)).append(" endInt: ")
              .append(shortDateFormat.format(intervalEnd)).append(" numInts: ").append(numIntervals)
              .append(" (data cutOffDate: " ).append(endDate).append(")").append("\n");
      sb.append("Interval based NetWorth: ").append(targetCurrency.format(totals[numIntervals - 1], dec)).append("\n");
      sb.append(" ---- calculated interval data:\n");
      sb.append("interval type: '").append(interval).append("' first: ").append(shortDateFormat.format(intervals[0]))
              .append(" last: ").append(shortDateFormat.format(intervals[intervals.length - 1])).append("\n");
      for (int i = 0; i < numIntervals; i++) {
        sb.append("   interval: ").append(shortDateFormat.format(intervals[i]))
                .append(" amount:").append(targetCurrency.format(totals[i], '.')).append("\n");
      }
      sb.append("---\n");
      LOG.log(sb.toString());
    }

    // When this graph runs with default settings, the config just assembled becomes the new
    // default.
    if (_isDefaultSettings) {
      saveToDefaultSettings(config);
    }
    // Stores the config on a memorized copy of the report spec and swaps that in, rather than
    // changing the current spec's parameters in place.
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);

    graphData.setSettings(config);

    return graphData;
  }

  @Override
  public void goneAway() {
    super.goneAway();
    // Releases the account list after the superclass cleanup; the list is rebuilt on the next
    // config panel reset.
    _accountList.cleanUp();
  }


  /**
   * Creates the account list shown in the config panel: only asset, bank, credit card, investment,
   * liability, loan and security accounts are offered and inactive ones are excluded, so the
   * filter passed to the calculator in generate can only match those accounts.
   */
  private void setupAccountSelector() {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.LIABILITY);
    accountFilter.addAllowedType(Account.AccountType.LOAN);
    accountFilter.addAllowedType(Account.AccountType.SECURITY);
    accountFilter.excludeFromFilter(book, AcctFilter.INACTIVE_ACCOUNTS_FILTER);
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    // The filter and its full list refer to each other, so the list is attached after it is built
    // from the filter.
    accountFilter.setFullList(fullAccountList);

    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
    _accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
    // Selecting a parent also selects its children, which keeps sub-account balances in the
    // net-worth totals.
    _accountList.setAutoSelectChildAccounts(true);
  }

}
