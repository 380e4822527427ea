/*
 * Builds a ten-column report of investment-account transactions. getConfigPanel hides the tag,
 * split and sub-account controls and limits the account chooser to investment accounts, and
 * buildSearchQuery adds the same investment-only rule to the search. generate stores the chosen
 * settings in a SyncRecord and builds the headers. It then runs the search and sorts the results
 * for the chosen grouping. Each parent transaction goes through addTransaction, which adds one or
 * two rows and returns a running base-currency total; subtotals and a total row are added last.
 * The alignment, color and row-building overrides all assume the same ten columns in header order.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class InvestTxnReport
  extends SearchReport
{
  public String getName()
  {
    return mdGUI.getStr("report_invest_txn");
  }
  
  protected synchronized JPanel getConfigPanel(boolean reset)
  {
    // The three flags are cleared before super.getConfigPanel runs, so they are already set when
    // the base panel is built.
    this._showTagCtrls = false;
    this._showSplitCtrl = false;
    this._showSubAccountCtrl = false;
    JPanel result = super.getConfigPanel(reset);
    // The chooser accepts only accounts of type INVESTMENT; format shows the full account name, or
    // the text "null" for a null account.
    AcctFilter search = new AcctFilter()
    {
      public boolean matches(Account acct)
      {
        return acct.getAccountType() == Account.AccountType.INVESTMENT;
      }
      
      public String format(Account acct)
      {
        if (acct == null) {
          return "null";
        }
        return acct.getFullAccountName();
      }
    };
    this._searchConfig.setAccountFilter(search, null, false);
    return result;
  }
  
  public void setParameters(SyncRecord settings)
  {
    super.setParameters(settings);
    // After the saved settings load, split display is forced off and sub-accounts are forced on,
    // whatever the settings held.
    this._showSplitsBox.setSelected(false);
    this._incSubAcctsCheckbox.setSelected(true);
  }
  
  public Object generate()
  {
    SyncRecord config = new SyncRecord();
    
    loadSettingsFromPreferences();
    // Stays NONE when the selected subtotal item is not a GroupingItem, for example when nothing
    // is selected and getSelectedItem gives null.
    ReportGrouping groupBy = ReportGrouping.NONE;
    Object groupItemObj = this._subtotalByChoice.getSelectedItem();
    if ((groupItemObj instanceof SearchReport.GroupingItem)) {
      groupBy = ((SearchReport.GroupingItem)groupItemObj).grouping;
    }
    config.put("group_by", groupBy.getPreferencesValue());
    config.put("group_by", groupBy);
    
    boolean twoLines = this._twoLineBox.isSelected();
    config.put("twolines", twoLines);
    boolean fullPath = this._fullPathBox.isSelected();
    config.put("fullpath", fullPath);
    

    // In two-line mode each header gets a second line naming what the transaction's second row
    // shows in that column; columns with nothing there get a blank second line so every header
    // spans two lines.
    String acctHeader = mdGUI.getStr("table_column_account");
    if (twoLines) {
      acctHeader = acctHeader + "\n ";
    }
    String dateHeader = mdGUI.getStr("table_column_date");
    if (twoLines) {
      dateHeader = dateHeader + "\n" + mdGUI.getStr("table_column_taxdate");
    }
    String actionHeader = mdGUI.getStr("table_column_action");
    if (twoLines) {
      actionHeader = actionHeader + "\n" + mdGUI.getStr("table_column_checknum");
    }
    String descHeader = mdGUI.getStr("table_column_description");
    if (twoLines) {
      descHeader = descHeader + "\n" + mdGUI.getStr("table_column_memo");
    }
    String clearedHeader = mdGUI.getStr("table_column_clearedchar");
    if (twoLines) {
      clearedHeader = clearedHeader + "\n ";
    }
    String securityHeader = mdGUI.getStr("sec");
    if (twoLines) {
      securityHeader = securityHeader + "\n ";
    }
    String shareHeader = mdGUI.getStr("table_column_shares");
    if (twoLines) {
      shareHeader = shareHeader + "\n ";
    }
    String priceHeader = mdGUI.getStr("table_column_price");
    if (twoLines) {
      priceHeader = priceHeader + "\n ";
    }
    String feeHeader = mdGUI.getStr("table_column_fee");
    if (twoLines) {
      feeHeader = feeHeader + "\n" + mdGUI.getStr("table_column_feecat");
    }
    String amtHeader = mdGUI.getStr("table_column_amount");
    if (twoLines) {
      amtHeader = amtHeader + "\n" + mdGUI.getStr("table_column_category");
    }
    // These indexes must match the header order below: amount is the tenth column (index 9) and
    // description the fourth (index 3).
    this._amtCol = 9;
    this._descCol = 3;
    Report rpt = new Report(new String[] {acctHeader, dateHeader, actionHeader, descHeader, clearedHeader, securityHeader, shareHeader, priceHeader, feeHeader, amtHeader });
    

    rpt.setTitle(getName());
    // Weights are relative widths, so description (50) and security (45) take the most room and
    // the cleared column (2) the least.
    rpt.setColumnWeight(0, 20);rpt.setColumnWeight(1, 10);rpt.setColumnWeight(2, 10);rpt.setColumnWeight(3, 50);rpt.setColumnWeight(4, 2);rpt.setColumnWeight(5, 45);rpt.setColumnWeight(6, 15);rpt.setColumnWeight(7, 15);rpt.setColumnWeight(8, 10);rpt.setColumnWeight(9, 15);
    
    setColumnWeightsFromWidths(rpt);
    
    AggregateTxnSearch search = buildSearchQuery(config, true);
    
    this._splitLabel1 = mdGUI.getStr("split_label1");
    this._splitLabel2 = mdGUI.getStr("split_label2");
    
    CurrencyType baseCurr = this.book.getCurrencies().getBaseType();
    
    List<Txn> resultSet = new ArrayList();
    this.book.getTransactionSet().getTransactions(search, resultSet);
    // With no matches the user sees an error unless dialogs are suppressed, and generate returns
    // null instead of a Report.
    if (resultSet.isEmpty())
    {
      if (!this._suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      }
      return null;
    }
    sortForGrouping(groupBy, resultSet);
    
    // minDate ends as the earliest date among the results, using tax dates when the search is set
    // to tax dates; the list is known to be non-empty here.
    int minDate = Integer.MAX_VALUE;
    boolean useTaxDate = this._searchConfig.getTaxDateOnly();
    for (Txn txn : resultSet) {
      minDate = Math.min(minDate, useTaxDate ? txn.getTaxDateInt() : txn.getDateInt());
    }
    long total = 0L;
    // Only ParentTxn entries add rows or money; other Txn kinds in the results are skipped. total
    // is passed in and returned on each call, so it accumulates in base-currency units.
    for (Txn txn : resultSet) {
      if (txn instanceof ParentTxn)
        total = addTransaction(rpt, (ParentTxn)txn, this._dateFormat, total, baseCurr, twoLines, fullPath);
    }
    subtotalTransactions(rpt, groupBy, baseCurr, this.dec, useTaxDate, this._dateFormat, mdGUI, fullPath);
    

    // The grand total goes in the amount column.
    addTotalRow(rpt, total, false, this._amtCol, 0L, baseCurr);
    

    enableDrillDown(rpt);
    storeReportSettings(config, rpt);
    return rpt;
  }
  
  protected void buildSubtotalChooser()
  {
    super.buildSubtotalChooser();
    // Adds three investment-only groupings after the base choices, then sets the visible row count
    // to the item count so the whole list shows without scrolling.
    this._subtotalByChoice.addItem(newGroupItem(ReportGrouping.SECURITY));
    this._subtotalByChoice.addItem(newGroupItem(ReportGrouping.FEE_CATEGORY));
    this._subtotalByChoice.addItem(newGroupItem(ReportGrouping.INVESTMENT_ACTION));
    this._subtotalByChoice.setMaximumRowCount(this._subtotalByChoice.getItemCount());
  }
  
  protected AggregateTxnSearch buildSearchQuery(SyncRecord config, boolean incSubAccts)
  {
    AggregateTxnSearch search = super.buildSearchQuery(config, incSubAccts);
    
    // Keeps only transactions whose account is an investment account; matchesAll returns false, so
    // the criterion never reports that it accepts everything.
    search.addCriteria(new TxnSearch()
    {
      public boolean matches(Txn txn)
      {
        return txn.getAccount().getAccountType() == Account.AccountType.INVESTMENT;
      }
      
      public boolean matchesAll()
      {
        return false;
      }
    });
    return search;
  }
  
  protected RecordRow getBlankRow()
  {
    // One slot per column in each array; labels start as nulls and the three byte arrays as zeros.
    return new RecordRow(new String[10], new byte[10], new byte[10], new byte[10], new byte[10]);
  }
  
  protected byte[] getDefaultColumnAlignment()
  {
    // The six text columns, account through security, get alignment 1; shares, price, fee and
    // amount get 2.
    return new byte[] { 1, 1, 1, 1, 1, 1, 2, 2, 2, 2 };
  }
  
  protected byte[] getColumnTotalStyle()
  {
    return new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
  }
  
  protected byte[] getColumnBoldStyle()
  {
    return new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
  }
  
  protected byte[] getColumnColors(long value, long total)
  {
    // Passes value as the fee and total as the amount, with shares and price set to zero, so only
    // the fee and amount cells can turn red.
    return getColumnColors(0L, 0.0D, value, total);
  }
  
  private byte[] getColumnColors(long shares, double price, long fee, long amount)
  {
    // Each numeric cell is red (2) when its value is negative and black (1) otherwise, and the
    // text cells are always black; shares -5, price 12.5, fee -3 and amount 100 give
    // 1,1,1,1,1,1,2,1,2,1.
    byte black = 1;
    byte red = 2;
    return new byte[] { 1, 1, 1, 1, 1, 1, shares < 0L ? (byte) 2 : (byte) 1, 
      price < 0.0D ? (byte) 2 : (byte) 1, 
      fee < 0L ? (byte) 2 : (byte) 1, 
      amount < 0L ? (byte) 2 : (byte) 1 };
  }
  
  private long addTransaction(Report rpt, ParentTxn txn, CustomDateFormat dateFormat, long total, CurrencyType baseCurr, boolean twoLines, boolean fullPath)
  {
    // Adds the transaction's main row, plus a second row in two-line mode, and returns total plus
    // the transaction's value in base currency.
    Account account = txn.getAccount();
    CurrencyType currency = account.getCurrencyType();
    long value = txn.getValue();
    String description = txn.getDescription();
    String checkNumDisplay = txn.getCheckNumber();
    String clearedStatusDisplay = String.valueOf(txn.getStatusChar());
    

    long result = total;
    // Values in another currency are converted at the transaction date before adding, so the
    // running total stays in base-currency units.
    if (baseCurr.equals(currency)) {
      result += value;
    } else {
      result += CurrencyTable.convertValue(value, currency, baseCurr, txn.getDateInt());
    }
    // The item built with true is the main row's reference and supplies the parsed investment
    // fields used for every column below.
    SearchReport.ReportRowItem rowItem = new SearchReport.ReportRowItem(txn, value, currency, true);
    
    InvestFields fields = rowItem.investFields;
    
    String memoDisplay = fields.hasMemo ? fields.memo : "";
    String actionDisplay = mdGUI.getStr(fields.txnType.getResourceKey());
    // Optional cells show a single space when the field is absent, or zero for shares and fee, so
    // the cell is blank rather than null.
    String securityDisplay = (fields.hasSecurity) && (fields.security != null) ? GraphReportUtil.getAccountName(fields.security, fullPath) : " ";
    long shares = getShareCount(fields);
    String shareDisplay = (fields.hasShares) && (shares != 0L) ? GraphReportUtil.formatShares(shares, fields.secCurr.getDecimalPlaces(), fields.secCurr, this.dec) : " ";
    
    RecordRow row = getBlankRow();
    String priceDisplay = (fields.hasSecurity) && (fields.secCurr != null) ? getSharePrice(fields, this.dec) : " ";
    

    // The fee is negated for display and color: a stored fee of 250 is formatted from -250 and
    // shown in red.
    long fee = -fields.fee;
    String feeDisplay = (fields.hasFee) && (fields.fee != 0L) ? currency.formatSemiFancy(fee, this.dec) : " ";
    
    String amountDisplay = fields.hasAmount ? currency.formatSemiFancy(value, this.dec) : " ";
    
    row.labels = new String[] { GraphReportUtil.getAccountName(account, fullPath), dateFormat.format(txn.getDateInt()), actionDisplay, description, clearedStatusDisplay, securityDisplay, shareDisplay, priceDisplay, feeDisplay, amountDisplay };
    

    row.align = getDefaultColumnAlignment();
    row.color = getColumnColors(shares, fields.price, fee, value);
    
    row.setReference(rowItem);
    rpt.addRow(row);
    // The second row puts tax date, check number, memo, fee category and category under the
    // matching second header lines, with all cells black and a reference item built with false.
    if (twoLines)
    {
      String feeAccountName = (fields.hasFee) && (fields.feeAcct != null) ? GraphReportUtil.getAccountName(fields.feeAcct, fullPath) : null;
      String categoryName = (fields.hasCategory) && (fields.category != null) ? GraphReportUtil.getAccountName(fields.category, fullPath) : null;
      row = getBlankRow();
      row.labels = new String[] { null, dateFormat.format(txn.getTaxDateInt()), checkNumDisplay, memoDisplay, null, null, null, null, feeAccountName, categoryName };
      

      row.align = getDefaultColumnAlignment();
      row.color = getColumnColors(0L, 0.0D, 0L, 0L);
      row.setReference(new SearchReport.ReportRowItem(txn, value, currency, false));
      rpt.addRow(row);
    }
    return result;
  }
  
  private static String getSharePrice(InvestFields fields, char dec)
  {
    // A nonzero price is inverted before conversion to the user's rate form, so 0.04 becomes 25;
    // zero is passed as zero instead of being divided into.
    double price = fields.price;
    if (price != 0.0D) {
      price = 1.0D / price;
    }
    return StringUtils.formatShortRate(CurrencyUtil.getUserRate(fields.secCurr, fields.curr, price), dec);
  }
}
