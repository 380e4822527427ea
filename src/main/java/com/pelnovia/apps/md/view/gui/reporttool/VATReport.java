/*
 * Builds a landscape VAT report over income and expense categories that carry a "vat_pct"
 * parameter. getConfigPanel creates the combo box and account list, and setParameters and generate
 * both depend on them, so the panel must exist first; setParameters calls it itself. setParameters
 * restores the date range and the account choice from saved settings, possibly filling
 * selectedAccounts. generate picks the accounts, splits them into expense and income groups, and
 * has getTransactionsRow append per-account transaction rows and return totals in the account
 * currency. It then folds those totals into base-currency section totals and a grand total. The
 * fields selectedAccounts, dateRange and acctCurr carry state from generate into the helpers, and
 * each run clears selectedAccounts.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AccountListModel;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

//--------------------------------------------------------------------------------------------------
//
//	VAT Report Generator
//
//--------------------------------------------------------------------------------------------------

public class VATReport
    extends ReportGenerator
    implements ActionListener
{
  /**
   * Index 0 means all categories and index 1 means the chosen ones; the index decides whether
   * acctScroller is shown and whether generate reads acctList at all.
   */
  private JComboBox whichAcctsChoice;
  private JScrollPane acctScroller;
  private JList acctList;
  private AccountListModel acctListModel = null;
  private CurrencyTable currencyTable = null;
  private CurrencyType acctCurr;
  /**
   * Holds an explicit account list for one run; setParameters may fill it from saved settings, and
   * generate consumes it and resets it to null, with null meaning no explicit list.
   */
  private ArrayList selectedAccounts = null;
  /**
   * Set at the start of generate and read by getTransactionsRow to keep only transactions whose
   * date falls inside the range.
   */
  private DateRange dateRange;

  //	----------------------------------------------------------------------------------------------
  //	ReportGenerator Methods

  public String getName()
  {
    return mdGUI.getStr("report_vat");
  }

  /**
   * Returns the cached panel unless a reset is asked for or none exists yet; otherwise it rebuilds
   * the date, account-choice and account-list controls. It is synchronized so two callers cannot
   * build the controls at once.
   */
  protected synchronized JPanel getConfigPanel(boolean reset)
  {
    if (!reset && (_configPanel != null))
      return _configPanel;

    // Runs before any component is added, since every row below goes into _configPanel.
    setupConfigPanel(reset);

    String[] acctsChoices =
        {
             mdGUI.getStr("all_categories"),
             mdGUI.getStr("sel_categories"),
        };

    whichAcctsChoice = new JComboBox(acctsChoices);

    acctListModel = new AccountListModel(rootAccount);

    // Only show accounts of type income and expense

    acctListModel.setShowIncomeAccounts(true);
    acctListModel.setShowExpenseAccounts(true);
    acctList = new JList(acctListModel);

    // Each label and field pair shares one row, and the y++ on the field call moves to the next
    // row only after both are placed.
    int y = 0; // sequential row numbering

    _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());

    _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());

    _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());

    _configPanel.add(whichAcctsChoice, GridC.getc(2, y++).field());
    _configPanel.add(acctScroller = new JScrollPane(acctList), GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());
    // The empty box shares the scroller's cell and weights, so that cell keeps claiming spare
    // space whether or not the scroller is visible.
    _configPanel.add(Box.createVerticalBox(), GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());

    whichAcctsChoice.addItemListener
        (
            new ItemListener()
            {
              public void itemStateChanged(ItemEvent evt)
              {
                whichAccountsSelected();
              }
            }
        );

    // Applies the visibility for the initial selection, index 0, which hides the list, because the
    // listener only reacts to later changes.
    whichAccountsSelected();
    return _configPanel;
  }

  private void whichAccountsSelected()
  {
    // Shows the list only in "selected categories" mode; validate re-lays out the panel so the
    // change takes effect.
    acctScroller.setVisible(whichAcctsChoice.getSelectedIndex() != 0);
    _configPanel.validate();
  }

  public boolean isDefaultLandscape()
  {
    return true;
  }

  public void setParameters(StreamTable settings)
  {
    // The order matters: the reset check decides whether the panel is rebuilt, and the panel must
    // exist before the combo box and list are set below.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    StreamTable loadedSettings = checkForDefaultSettings(settings, reset);
    _dateRanger.loadFromParameters(loadedSettings);

    // "all_accounts" forces index 0 and drops any list loaded earlier; if "accounts" or
    // "selected_accounts" is also present, the index ends up at 1.
    if (loadedSettings.containsKey("all_accounts"))
    {
      whichAcctsChoice.setSelectedIndex(0);

      if (selectedAccounts != null)
      {
        selectedAccounts = null;
      }
    }

    // Get selected accounts, if present
    if (loadedSettings.containsKey("accounts"))
    {
      whichAcctsChoice.setSelectedIndex(1);
      // "accounts" takes priority over "selected_accounts" and restores the selection straight
      // into the list, leaving selectedAccounts untouched.
      GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), acctList, (AccountListModel) acctList.getModel());
    }
    else
    if (loadedSettings.containsKey("selected_accounts"))
    {
      whichAcctsChoice.setSelectedIndex(1);

      String accts = loadedSettings.getStr("selected_accounts", "");

      // A blank value leaves selectedAccounts null, so generate finds no loaded list to fall back
      // on.
      if (accts.trim().length() == 0)
      {
        selectedAccounts = null;
      }
      else
      {
        selectedAccounts = new ArrayList();

        // Each comma-separated entry is an account id if it is an integer and an account name
        // otherwise; entries that match nothing are dropped. For example, "12,Travel" yields
        // account 12 and the account named Travel, if each exists.
        String[] acctsArray = StringUtils.split(accts, ',');
        AccountListModel alm = (AccountListModel) acctList.getModel();

        for (int i = 0; i < acctsArray.length; ++i)
        {
          if (StringUtils.isInteger(acctsArray[i]))
          {
            Account match = rootAccount.getAccountById(Integer.parseInt(acctsArray[i]));
            if (match != null)
              selectedAccounts.add(match);
          }
          else
          {
            Account match = alm.matchAccountName(acctsArray[i]);
            if (match != null)
              selectedAccounts.add(match);
          }
        }
      }
    }
  }

  public Object generate()
  {
    StreamTable config = new StreamTable();

    // Settings are loaded before the date range is read, so the range reflects them; the range is
    // then written into config for storing with the report.
    loadSettingsFromPreferences();
    currencyTable = rootAccount.getCurrencyTable();
    dateRange = _dateRanger.getDateRange();

    _dateRanger.storeToParameters(config);

    Report rpt = new Report
        (
            new String[]
                 {
                      mdGUI.getStr("table_column_account"),			// account
                      mdGUI.getStr("table_column_date"),			// date
                      mdGUI.getStr("table_column_description"),		// description
                      mdGUI.getStr("table_column_net"),				// net amount
                      mdGUI.getStr("table_column_rate"),				// rate %
                      mdGUI.getStr("table_column_vat"),				// VAT amount
                      mdGUI.getStr("table_column_gross"),				// gross amount
                 }
        );

    // Weights are relative shares of width, so account and description get most of the room;
    // setColumnWeightsFromWidths may then replace them.
    rpt.setColumnWeight(0, 40);
    rpt.setColumnWeight(1, 10);
    rpt.setColumnWeight(2, 50);
    rpt.setColumnWeight(3, 10);
    rpt.setColumnWeight(4, 10);
    rpt.setColumnWeight(5, 10);
    rpt.setColumnWeight(6, 10);
    setColumnWeightsFromWidths(rpt);
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));
    // Cleared so accounts left from an earlier run never leak into this run; it is cleared again
    // once the report is built.
    ArrayList loadedAccounts = selectedAccounts;
    selectedAccounts = null;

    // In "selected" mode the list's current selection wins, and the loaded list is used only when
    // nothing is selected. If both are empty, selectedAccounts becomes an empty list, and the
    // report shows only a zero grand total.
    if (whichAcctsChoice.getSelectedIndex() == 1)
    {
      HashMap selAccts = GraphReportUtil.getAccountsMap(acctList);

      if (selAccts.isEmpty() && loadedAccounts != null)
        selectedAccounts = loadedAccounts;
      else
        selectedAccounts = new ArrayList(selAccts.keySet());
      config.put("accounts", GraphReportUtil.encodeAcctList(selectedAccounts));
    }

    // Still null here only in "all categories" mode, so the whole account tree is walked for
    // income and expense categories.
    if (selectedAccounts == null)
    {
      selectedAccounts = new ArrayList();
      loadAccount(rootAccount);
    }

    Account acct;
    Vector expAccts = new Vector();
    Vector incAccts = new Vector();

    // Both totals are kept in the base currency; addValues converts each account's totals from
    // that account's currency.
    TxnVATTotal totalExpense = new TxnVATTotal(rootAccount.getCurrencyTable().getBaseType(), 0L, 0L, 0L);
    TxnVATTotal totalIncome = new TxnVATTotal(rootAccount.getCurrencyTable().getBaseType(), 0L, 0L, 0L);

    for (int i = 0; i < selectedAccounts.size(); ++i)
    {
      acct = (Account)(selectedAccounts.get(i));

      // Accounts without a "vat_pct" parameter are left out entirely; IncomeAccount instances go
      // to the income group and all others to the expense group.
      if (acct.getParameter("vat_pct") != null)
      {
        if (acct instanceof IncomeAccount)
          incAccts.addElement(acct);
        else
          expAccts.addElement(acct);
      }
    }

    if (expAccts.size() > 0)
      rpt.addRow(getAccountTypeRow(mdGUI.getStr("report_expenses")));

    for (int i = 0; i < expAccts.size(); ++i)
    {
      acct = (Account)expAccts.elementAt(i);
      // Sets the field for this account, though getTransactionsRow works from its own local of the
      // same name.
      acctCurr = acct.getCurrencyType();
      TxnVATTotal tvt = getTransactionsRow(rpt, acct);

      if (tvt != null)
        totalExpense.addValues(tvt);
    }

    // The expense total row appears whenever any expense account qualifies, as the income
    // total row does for income accounts.
    if (expAccts.size() > 0)
    {
      rpt.addRow(getTotalRow(mdGUI.getStr("report_expenses") + mdGUI.getStr("report_total_suffix"), totalExpense, false));
      rpt.addRow(RecordRow.BLANK_ROW);
    }

    if (incAccts.size() > 0)
      rpt.addRow(getAccountTypeRow(mdGUI.getStr("report_incomes")));

    for (int i = 0; i < incAccts.size(); ++i)
    {
      acct = (Account)incAccts.elementAt(i);
      acctCurr = acct.getCurrencyType();
      TxnVATTotal tvt = getTransactionsRow(rpt, acct);

      if (tvt != null)
        totalIncome.addValues(tvt);
    }

    if (incAccts.size() > 0)
    {
      rpt.addRow(getTotalRow(mdGUI.getStr("report_incomes") + mdGUI.getStr("report_total_suffix"), totalIncome, true));
      rpt.addRow(RecordRow.BLANK_ROW);
    }

    // The income totals are added into the expense totals after the expense row has been printed,
    // and the sum is shown negated. For example, an expense net of 100 and an income net of -300
    // sum to -200, which prints as 200.
    totalExpense.addValues(totalIncome);
    rpt.addRow(getTotalRow(mdGUI.getStr("report_ie_total"), totalExpense, true));
    rpt.addRow(RecordRow.BLANK_ROW);

    storeReportSettings(config, rpt);
    // Cleared so the next run starts without this run's account list.
    selectedAccounts = null;

    return rpt;
  }

  /**
   * Holds net, VAT and gross amounts as longs in the given currency; addValues and subtractValues
   * convert the other total's amounts into this currency before combining.
   */
  private class TxnVATTotal
  {
    public CurrencyType currency;
    public long net, vat, gross;

    public TxnVATTotal(CurrencyType curr, long net, long vat, long gross)
    {
      currency = curr;
      this.net = net;
      this.vat = vat;
      this.gross = gross;
    }

    public void addValues(TxnVATTotal tvt)
    {
      net += CurrencyTable.convertValue(tvt.net, tvt.currency, currency);
      vat += CurrencyTable.convertValue(tvt.vat, tvt.currency, currency);
      gross += CurrencyTable.convertValue(tvt.gross, tvt.currency, currency);
    }

    public void subtractValues(TxnVATTotal tvt)
    {
      net -= CurrencyTable.convertValue(tvt.net, tvt.currency, currency);
      vat -= CurrencyTable.convertValue(tvt.vat, tvt.currency, currency);
      gross -= CurrencyTable.convertValue(tvt.gross, tvt.currency, currency);
    }
  }

  /**
   * Makes two passes over the account's transactions: pass 0 takes splits with a value of zero or
   * more ("to") and pass 1 takes negative splits ("from"). A split counts only if it is dated in
   * range, is not tagged split_calc "Y", and has a VAT/GST partner split. Returns the combined
   * totals of both passes, or null if neither pass produced a row.
   */
  private TxnVATTotal getTransactionsRow(Report rpt, Account acct)
  {
    TransactionSet tset = rootAccount.getTransactionSet();
    TxnSet ts = tset.getTransactionsForAccount(acct);
    CurrencyType acctCurr = acct.getCurrencyType();
    long totalNet = 0L;
    long totalVat = 0L;
    long totalGross = 0L;
    long subtotalNet = 0L;
    long subtotalVat = 0L;
    long subtotalGross = 0L;
    RecordRow acctRow;
    boolean hasTo = false;
    boolean hasFrom = false;

    for (int pass = 0; pass < 2; ++pass)
    {
      // Records where this pass's rows start, so the header can be inserted above them once it is
      // known that the pass has rows.
      int acctRowNum = rpt.getRowCount();

      if (pass == 0)
        acctRow = getAccountRow(mdGUI.getStr("to_acct") + " " + acct.getFullAccountName());
      else
        acctRow = getAccountRow(mdGUI.getStr("from_acct") + " " + acct.getFullAccountName());

      subtotalNet = 0L;
      subtotalVat = 0L;
      subtotalGross = 0L;

      Enumeration te = ts.getAllTxns();

      while (te.hasMoreElements())
      {
        AbstractTxn atxn = (AbstractTxn)te.nextElement();
        ParentTxn ptxn = atxn.getParentTxn();

        // The split_calc tag defaults to "N", so splits without the tag qualify.
        if ((dateRange.containsInt(atxn.getDateInt())) &&
            (atxn instanceof SplitTxn) &&
            (!atxn.getTag("split_calc", "N").equals("Y")))
        {
          SplitTxn stxn = (SplitTxn)atxn;
          SplitTxn cstxn = TxnUtil.findVATGSTSplit(ptxn, stxn);

          // Splits without a matching VAT split are neither shown nor totalled.
          if (cstxn == null)
            continue;

          if ((stxn.getValue() >= 0L) && (pass == 0))
            hasTo = true;
          else if ((stxn.getValue() < 0L) && (pass == 1))
            hasFrom = true;
          else
            continue;

          rpt.addRow(getTxnRow(acct, stxn, cstxn));

          // The VAT is converted into the account currency at the VAT split's date, while the net
          // is summed as stored; gross is net plus VAT, so a net of 10000 with a VAT of 2000 gives
          // 12000.
          long vatAmount = CurrencyUtil.convertValue(cstxn.getValue(), cstxn.getAccount().getCurrencyType(), acctCurr, cstxn.getDateInt());
          subtotalNet += stxn.getValue();
          subtotalVat += vatAmount;
          subtotalGross += stxn.getValue() + vatAmount;
        }
      }

      // The totals take both passes; a pass with no rows adds zeros.
      totalNet += subtotalNet;
      totalVat += subtotalVat;
      totalGross += subtotalGross;

      // The subtotal row is appended first, and the header is then inserted at the recorded
      // position, pushing the pass's rows down beneath it.
      if ((pass == 0) && hasTo)
      {
        rpt.addRow(getAcctTotalRow(mdGUI.getStr("total_to") + " " + acct.getFullAccountName(), acctCurr, subtotalNet, subtotalVat, subtotalGross, acct instanceof IncomeAccount));
        rpt.insertRow(acctRow, acctRowNum);
      }
      else if ((pass == 1) && hasFrom)
      {
        rpt.addRow(getAcctTotalRow(mdGUI.getStr("total_from") + " " + acct.getFullAccountName(), acctCurr, subtotalNet, subtotalVat, subtotalGross, acct instanceof IncomeAccount));
        rpt.insertRow(acctRow, acctRowNum);
      }
    }

    // Returns null when no row was added, and generate then skips this account in the section
    // total.
    if (hasTo || hasFrom)
      return new TxnVATTotal(acctCurr, totalNet, totalVat, totalGross);
    else
      return null;
  }

  /**
   * negate flips the signs only for display; it fills the label, net, VAT and gross columns and
   * leaves the date, description and rate cells empty.
   */
  private RecordRow getTotalRow(String totalStr, TxnVATTotal tvt, boolean negate)
  {
    int multiplier = negate ? -1 : 1;
    RecordRow record = new RecordRow
        (
            new String[7],
            new byte[7],
            new byte[7],
            new byte[7],
            new byte[7]
        );

    record.labels[0] = totalStr;
    record.labels[3] = tvt.currency.formatFancy(multiplier * tvt.net, _dec);
    record.labels[5] = tvt.currency.formatFancy(multiplier * tvt.vat, _dec);
    record.labels[6] = tvt.currency.formatFancy(multiplier * tvt.gross, _dec);

    record.align[0] = RecordRow.ALIGN_LEFT;
    record.align[3] = RecordRow.ALIGN_RIGHT;
    record.align[5] = RecordRow.ALIGN_RIGHT;
    record.align[6] = RecordRow.ALIGN_RIGHT;

    record.style[0] = RecordRow.STYLE_BOLD;
    record.style[3] = RecordRow.STYLE_BOLD;
    record.style[5] = RecordRow.STYLE_BOLD;
    record.style[6] = RecordRow.STYLE_BOLD;

    return record;
  }

  /**
   * Works like getTotalRow but takes raw amounts and a currency and right-aligns the label, so
   * per-account subtotals stand apart from section totals.
   */
  private RecordRow getAcctTotalRow(String label, CurrencyType curr, long net, long vat, long gross, boolean negate)
  {
    int multiplier = negate ? -1 : 1;
    RecordRow record = new RecordRow
        (
            new String[7],
            new byte[7],
            new byte[7],
            new byte[7],
            new byte[7]
        );

    record.labels[0] = label;
    record.labels[3] = curr.formatFancy(multiplier * net, _dec);
    record.labels[5] = curr.formatFancy(multiplier * vat, _dec);
    record.labels[6] = curr.formatFancy(multiplier * gross, _dec);

    record.align[0] = RecordRow.ALIGN_RIGHT;
    record.align[3] = RecordRow.ALIGN_RIGHT;
    record.align[5] = RecordRow.ALIGN_RIGHT;
    record.align[6] = RecordRow.ALIGN_RIGHT;

    record.style[0] = RecordRow.STYLE_BOLD;
    record.style[3] = RecordRow.STYLE_BOLD;
    record.style[5] = RecordRow.STYLE_BOLD;
    record.style[6] = RecordRow.STYLE_BOLD;

    return record;
  }

  private RecordRow getTxnRow(Account acct, SplitTxn stxn, SplitTxn cstxn)
  {
    // Income amounts are sign-flipped so they display with the opposite sign.
    int multiplier = (acct instanceof IncomeAccount) ? -1 : 1;
    RecordRow record = new RecordRow
        (
            new String[7],
            new byte[7],
            new byte[7],
            new byte[7],
            new byte[7]
        );

    CurrencyType curr = acct.getCurrencyType();
    record.labels[1] = _dateFormat.format(stxn.getDateInt());
    record.labels[2] = stxn.getDescription();
    record.labels[3] = curr.formatFancy(multiplier * CurrencyUtil.convertValue(stxn.getValue(), stxn.getAccount().getCurrencyType(), curr, stxn.getDateInt()), _dec);
    // Net and VAT are each converted into the account currency at their own split's date.
    long baseAmount = multiplier * CurrencyUtil.convertValue(stxn.getValue(), stxn.getAccount().getCurrencyType(), curr, stxn.getDateInt());
    long vatAmount = (cstxn == null) ? 0 : multiplier * CurrencyUtil.convertValue(cstxn.getValue(), cstxn.getAccount().getCurrencyType(), curr, cstxn.getDateInt());
    long totalAmount = baseAmount + vatAmount;
    double acctTaxRate = acct.getDoubleParameter("vat_pct", 0.0D);
    double vatRate;

    // The account rate is shown unless the VAT it implies differs from the actual VAT, in which
    // case the effective rate is shown. At 20% with a net of 10000 and VAT of 1900, the total is
    // 11900, and 20*11900/120 rounds to 1983, not 1900, so the rate becomes 100*1900/10000 = 19.
    // With VAT of 2000 the check matches and 20 is shown; a zero net always shows the account
    // rate.
    if ((baseAmount != 0) && (Math.round(acctTaxRate * ((double)totalAmount / (100.0D + acctTaxRate))) != vatAmount))
      vatRate = (baseAmount == 0) ? 0.0D : 100L * vatAmount / (double)baseAmount;
    else
      vatRate = acctTaxRate;

    record.labels[4] = StringUtils.formatShortRate(vatRate, _dec) + " %";

    // With no VAT split, the VAT cell is blank and the gross is just the converted net.
    if (cstxn != null)
    {
      record.labels[5] = curr.formatFancy(vatAmount, _dec);
      record.labels[6] = curr.formatFancy(totalAmount, _dec);
    }
    else
    {
      record.labels[5] = "";
      record.labels[6] = curr.formatFancy(multiplier * CurrencyUtil.convertValue(stxn.getValue(), stxn.getAccount().getCurrencyType(), curr, stxn.getDateInt()), _dec);
    }

    record.align[3] = RecordRow.ALIGN_RIGHT;
    record.align[4] = RecordRow.ALIGN_RIGHT;
    record.align[5] = RecordRow.ALIGN_RIGHT;
    record.align[6] = RecordRow.ALIGN_RIGHT;

    record.style[6] = RecordRow.STYLE_BOLD;

    return record;
  }

  /**
   * Builds a bold black header naming the account and direction; getTransactionsRow inserts it
   * above each pass's rows.
   */
  private RecordRow getAccountRow(String label)
  {
    RecordRow record = new RecordRow
        (
            new String[7],
            new byte[7],
            new byte[7],
            new byte[7],
            new byte[7]
        );

    record.labels[0] = label;
    record.align[0] = RecordRow.ALIGN_LEFT;
    record.color[0] = RecordRow.COLOR_BLACK;
    record.style[0] = RecordRow.STYLE_BOLD;

    return record;
  }

  /**
   * Builds the blue section heading placed above the expense or income group.
   */
  private RecordRow getAccountTypeRow(String type)
  {
    RecordRow record = new RecordRow
        (
            new String[7],
            new byte[7],
            new byte[7],
            new byte[7],
            new byte[7]
        );

    record.labels[0] = type;
    record.align[0] = RecordRow.ALIGN_LEFT;
    record.color[0] = RecordRow.COLOR_BLUE;
    record.style[0] = RecordRow.STYLE_BOLD;

    return record;
  }

  //	----------------------------------------------------------------------------------------------
  //	Internal Methods

  private void loadAccount(Account acct)
  {
    for (int i = 0; i < acct.getSubAccountCount(); ++i)
    {
      Account subAcct = acct.getSubAccount(i);
      int acctType = subAcct.getAccountType();

      // income and expense categories
      if ((acctType == Account.ACCOUNT_TYPE_INCOME) || (acctType == Account.ACCOUNT_TYPE_EXPENSE))
        selectedAccounts.add(subAcct);

      loadAccount(subAcct);
    }
  }

  //	----------------------------------------------------------------------------------------------
  //	ActionListener Interface Methods

  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();

    if (src == null)
      return;
  }
}
