/*
 * Inserts subtotal rows into a Report2 by walking its included transaction rows in order and
 * closing a group whenever a subclass says the grouping key changed. Subclasses keep the previous
 * row's key in their own fields: init resets it, detectTransition compares the next row against
 * it, setupNextReportRow stores the new row's key, and getSubtotalDescription labels the group
 * from it. Because the subtotal row is built before setupNextReportRow runs, its description
 * always names the group just finished. The delegate supplies columns, description text, record
 * keys and export-mode rules.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Txn;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.view.resources.Resources;

import java.util.List;
import java.util.Locale;

public abstract class AbstractSubtotalEngine {
  /**
   * Supplies the report-specific pieces the engines need: columns to fill, description strings per
   * grouping kind, export-mode flags and the record key attached to each subtotal row.
   */
  public interface SubtotalEngineDelegate {
    ReportColumn getDescriptionColumn();
    ReportColumn getAmountColumn();
    ReportColumn getFeeColumn();
    ReportColumn getSharesColumn();
    /**
     * Defaults to null, so delegates without a shares-today column need not implement it.
     */
    default ReportColumn getSharesTodayColumn(){
      return null;
    }
    int getStartDate(Report2 rpt, boolean allow);

    int getEndDate(Report2 rpt, boolean allow);
    String getDateSubtotalDescription(GraphInterval g, Locale l, boolean allow, String str);

    String getAccountSubtotalDescription(Txn t, boolean allow1, boolean allow2, Resources r, String str);
    String getPayeeSubtotalDescription(Txn t, Resources r, String str);
    String getCheckNumSubtotalDescription(Txn t, Resources r, String str);

    boolean isDataExportMode();

    boolean shouldSkipTotalsWhenDataExport();

    void addSubtotalRecordKey(ReportRow subtotalRow, TxnReportRow lastRow, int endDate);
  }

  protected final SubtotalEngineDelegate delegate;

  protected final Report2            _report;
  protected final CurrencyType       _baseCurrency;
  protected final Resources          _resources;
  /**
   * Decimal separator passed to every currency formatting call.
   */
  protected final char               _dec;
  /**
   * Localised suffix appended to every group description.
   */
  private   final String             _subtotalSuffix;

  ////////////////////////////////////////////////////////////////////////////

  abstract boolean init();

  /**
   * Returns true when this row belongs to a different group than the previous row; must return
   * false before any row has been seen.
   */
  abstract boolean detectTransition(TxnReportRow txn);

  abstract String getSubtotalDescription(String subtotalSuffix);

  /**
   * Called after a subtotal row is inserted; returning false ends the scan.
   */
  abstract boolean setupNextTransition();

  abstract void setupNextReportRow(TxnReportRow rowItem);

  ////////////////////////////////////////////////////////////////////////////

  public AbstractSubtotalEngine(SubtotalEngineDelegate delegate, Report2 rpt, CurrencyType baseCurrency, char dec, Resources resources) {
    this.delegate                 = delegate;

    _report                       = rpt;
    _baseCurrency                 = baseCurrency;
    _dec                          = dec;
    _resources                    = resources;
    _subtotalSuffix               = _resources.strings().report_total_suffix;
  }

  /**
   * End date handed to addSubtotalRecordKey; 0 unless a subclass overrides it.
   */
  protected int getSubtotalEndDate() {
    return 0;
  }

  /**
   * Last transaction row added to the current group, used to key the subtotal row that closes it.
   */
  private TxnReportRow _lastRowOfGroup = null;

  ////////////////////////////////////////////////////////////////////////////
  // Method to do subtotaling and then insert the sub-total rows into
  // the reports at the appropriate places

  public void subtotal() {
    ReportRow subtotalRow = _report.createRow();
    long subtotalAmt = 0;

    // Data export that skips totals leaves the report untouched, not even a final subtotal.
    if(delegate.shouldSkipTotalsWhenDataExport()) {
      return;
    }

    if( !init() ) {
      return;
    }

    int row = findNextSubtotaledRow(_report, 0 /*startRow*/);

    while( row < _report.getRowCount() ) {
      TxnReportRow rowItem = null;
      ReportRow reportRow = _report.getRow(row);
      if(reportRow != null) {
        rowItem = reportRow.getDefaultReference() instanceof TxnReportRow t ? t : null;
      }
      // Rows without a transaction are neither grouped nor summed.
      if( rowItem == null || rowItem.getTxn() == null ) {
        // advance the row pointer to the next SubtotaledRow
        row = findNextSubtotaledRow(_report, row+1);
        continue;
      }

      if(detectTransition(rowItem)) {
        buildSubtotalRow(subtotalRow, subtotalAmt);
        delegate.addSubtotalRecordKey(subtotalRow, _lastRowOfGroup, getSubtotalEndDate());
        // Inserting at the current index pushes the transaction row down; the post-increment keeps
        // row pointing at it, so it is still processed as the first row of the new group.
        _report.insertRow(subtotalRow, row++);

        // Adds blank line between groups in the report. When in data export mode, we don't want to do this.
        if(!delegate.isDataExportMode()) {
          _report.insertRow(_report.createRow(), row++);
        }

        subtotalRow = _report.createRow();
        subtotalAmt = 0;
        // A fresh row and zero sum start the next group before the current row is added to it.
        if(!setupNextTransition()) break;
      }
      setupNextReportRow(rowItem);
      _lastRowOfGroup = rowItem;
      if(rowItem.isIncluded()) {
        subtotalAmt = sumThisRow(subtotalAmt, rowItem);
      }
      // advance the row pointer to the next SubtotaledRow
      row = findNextSubtotaledRow(_report, row+1);
    }

    // Null means no group was ever seen, so no final row is added.
    String subtotalDescription = getSubtotalDescription(_subtotalSuffix);
    if( subtotalDescription == null ) {
      // nothing to subtotal, so don't add a final subtotal row
      return;
    }

    buildSubtotalRow(subtotalRow, subtotalAmt);
    delegate.addSubtotalRecordKey(subtotalRow, _lastRowOfGroup, getSubtotalEndDate());
    _report.insertRow(subtotalRow, -1);
    if(!delegate.isDataExportMode()) {
      _report.addSeparatorRow();
    }
  }

  /**
   * Export mode always uses the plain format; otherwise fancy is used for amounts and semi-fancy
   * for secondary values such as fees.
   */
  protected String formatValue(long value, boolean fancy) {
    if (delegate.isDataExportMode()) {
      return _baseCurrency.format(value, _dec);
    }
    return fancy ? _baseCurrency.formatFancy(value, _dec) : _baseCurrency.formatSemiFancy(value, _dec);
  }

  /**
   * Uses rptAmount as is when set; otherwise converts the row amount from its own currency into
   * the base currency at the transaction's date.
   */
  protected long sumThisRow(long currentSum, TxnReportRow rowItem) {
    currentSum += rowItem.rptAmount != null ? rowItem.rptAmount.longValue() : 
            CurrencyUtil.convertValue(rowItem.getAmount(), rowItem.getCurrency(), _baseCurrency, rowItem.getTxn().getDateInt());
    return currentSum;
  }

  /**
   * Marks every column from the description column to the last as a subtotal cell, then fills the
   * description and amount cells.
   */
  protected void buildSubtotalRow(ReportRow subtotalRow, long subtotalAmt) {
    ReportColumn descCol = delegate.getDescriptionColumn();
    ReportColumn amtCol = delegate.getAmountColumn();

    List<ReportColumn> allCols = subtotalRow.getReport().getAllColumns();
    allCols.subList(allCols.indexOf(descCol), allCols.size()).forEach(col -> subtotalRow.getCell(col.getColumnID()).totalSubtotal());

    ReportCell descCell = subtotalRow.getCell(descCol.getColumnID()).text(getSubtotalDescription(_subtotalSuffix));
    if(!delegate.isDataExportMode()) {
      descCell.alignRight();
    }

    subtotalRow.getCell(amtCol.getColumnID())
            .text(formatValue(subtotalAmt, true))
            .alignRight()
            .colorForAmount(subtotalAmt);
  }

  /**
   * Hook for subclasses that group by a transaction other than the row's own.
   */
  protected Txn getRelevantTxn(TxnReportRow rowItem) {
    return rowItem.getTxn();
  }

  /**
   * Returns the first index at or after startRow whose default reference is an included
   * TxnReportRow, or getRowCount() when none remain, which ends the subtotal loop.
   */
  protected static int findNextSubtotaledRow(Report2 rpt, int startRow) {
    int row = startRow;
    for( ; row < rpt.getRowCount(); row++ ) {
      TxnReportRow rowItem = null;
      ReportRow reportRow = rpt.getRow(row);
      if(reportRow != null) {
        rowItem = reportRow.getDefaultReference() instanceof TxnReportRow t ? t : null;
      }
      if( rowItem == null ) {
        continue;
      }
      if( rowItem.isIncluded() ) {
        return row;
      }
    }
    return row;
  }
}
