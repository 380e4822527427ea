/*
 * Groups investment rows by transaction type and, besides the amount subtotal, keeps a running fee
 * total in the base currency. sumThisRow adds each row's fee before delegating the amount to the
 * base class, and buildSubtotalRow writes that fee into the fee column when the previous row has a
 * security. _feeSum is reset in setupNextTransition, which runs only after the subtotal row has
 * been built, so each row shows the fees of its own group. _previousTxn is a single InvestFields
 * instance refilled for each row.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.pelnovia.apps.md.view.resources.Resources;

class ActionSubtotalEngine extends AbstractSubtotalEngine {
  private InvestFields _previousTxn = null;
  private long _feeSum = 0;

  ActionSubtotalEngine(SubtotalEngineDelegate delegate, Report2 rpt, CurrencyType currency, char dec, Resources resources) {
    super(delegate, rpt, currency, dec, resources);
  }

  @Override
  protected long sumThisRow(long currentSum, TxnReportRow rowItem) {
    // Uses rptFee when set; otherwise converts the fee from the row's investment currency at the
    // transaction's date.
    _feeSum += rowItem.rptFee != null ? rowItem.rptFee.longValue()
            : CurrencyUtil.convertValue(rowItem.investFields.fee, rowItem.investFields.curr, _baseCurrency, rowItem.getTxn().getDateInt());
    return super.sumThisRow(currentSum, rowItem);
  }

  @Override
  protected void buildSubtotalRow(ReportRow subtotalRow, long subtotalAmt) {
    super.buildSubtotalRow(subtotalRow, subtotalAmt);

    Account security = _previousTxn == null ? null : _previousTxn.security;
    // No fee cell is written when the last row of the group has no security.
    if(security == null) return;

    ReportCell feeCell = subtotalRow.getCell(delegate.getFeeColumn().getColumnID());
    feeCell.setText(formatValue(_feeSum, false));
    feeCell.colorForAmount(_feeSum);
  }

  ////////////////////////////////////////////////////////////////////////////

  @Override
  boolean init() {
    _previousTxn = null;
    return true;
  }

  @Override
  boolean detectTransition(TxnReportRow rowItem) {
    if(_previousTxn == null) {
      return false;
    }

    InvestTxnType lhs = _previousTxn.txnType;
    InvestTxnType rhs = rowItem.investFields.txnType;
    return !lhs.equals(rhs);
  }

  @Override
  String getSubtotalDescription(String suffix) {
    // Null signals that no row was seen, so no final subtotal row is added.
    if(_previousTxn == null) {
      return null;
    }
    return _resources.getString(_previousTxn.txnType, true) + suffix;
  }

  @Override
  boolean setupNextTransition() {
    _feeSum = 0;
    return true;
  }

  @Override
  void setupNextReportRow(TxnReportRow prevRowItem) {
    if(_previousTxn == null) {
      // Created once and then overwritten in place by setFieldStatus for every later row.
      _previousTxn = new InvestFields();
    }
    _previousTxn.setFieldStatus(prevRowItem.getTxn());
  }
}
