package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.resources.Resources;

/**
 * Groups investment rows by category, or by fee category when isFeeCategory is set. Alongside the
 * amount total, it keeps a separate total of fees for each group.
 */
class InvestCategorySubtotalEngine extends AccountSubtotalEngine {

    private final boolean _isFeeCategory;
    private InvestFields _previousTxn = null;

    private long _feeSum=0;

    InvestCategorySubtotalEngine(SubtotalEngineDelegate delegate, Report2 rpt, CurrencyType currency,
                                 char dec, Resources resources, boolean showFullPath, boolean isFeeCategory) {
        super(delegate, rpt, currency, dec, resources, showFullPath, true);
        _isFeeCategory = isFeeCategory;
    }

    @Override
    protected long sumThisRow(long currentSum, TxnReportRow rowItem) {
        // use the fee stored on the row if there is one, otherwise convert the
        // transaction's fee into the base currency
        _feeSum += (rowItem.rptFee != null)
                   ? rowItem.rptFee.longValue()
                   : CurrencyUtil.convertValue(rowItem.investFields.fee,
                            rowItem.investFields.curr, _baseCurrency, rowItem.getTxn().getDateInt());

        // The fee total is kept on the side; the amount total itself is handled by the superclass.
        return super.sumThisRow(currentSum, rowItem);
    }

    @Override
    protected void buildSubtotalRow(ReportRow subtotalRow, long subtotalAmt) {
        super.buildSubtotalRow(subtotalRow, subtotalAmt);

        // _previousTxn holds the fields of the last row of the group being closed, as filled by
        // setupNextReportRow.
        Account category = _isFeeCategory ? _previousTxn.feeAcct : _previousTxn.category;

        // A group with no category and no fees gets no fee cell, so only the amount subtotal is shown.
        if (category==null && _feeSum==0) return;

        ReportCell feeCell = subtotalRow.getCell(delegate.getFeeColumn().getColumnID());
        feeCell.setText(formatValue(_feeSum, false));
        feeCell.colorForAmount(_feeSum);
    }

    @Override
    boolean init() {
        _previousTxn = null;
        return true;
    }


    @Override
    boolean detectTransition(TxnReportRow item) {
        // The first row has nothing to compare against, so it never starts a new group.
        if (_previousTxn==null) return false;

        Account lhs = _isFeeCategory ? _previousTxn.feeAcct : _previousTxn.category;
        Account rhs = _isFeeCategory ? item.investFields.feeAcct : item.investFields.category;

        if (lhs==null) return (rhs!=null); // if previous one is null, then this is a transition if the category is not null

        // lhs not null
        if (rhs==null) return true; // left is not null, so there is definitely a transition

        // both are not null, so just compare their names
        int result = lhs.getFullAccountName().compareTo(rhs.getFullAccountName());
        
        // Accounts are compared by full name, so two accounts with the same full path fall in one
        // group.
        return result != 0;
    }

    @Override
    String getSubtotalDescription(String suffix) {
        Account account = _isFeeCategory ? _previousTxn.feeAcct : _previousTxn.category;
        MDStrings s = _resources.strings();
        if (account == null) {
            return (_isFeeCategory ? s.report_blank_fee_category : s.report_blank_category) + suffix;
        }
        return _showFullPath
                ? account.getFullAccountName() + suffix
                : account.getAccountName() + suffix;
    }

    @Override
    boolean setupNextTransition() {
        // The fee total restarts for each new group, in step with the amount total reset by the
        // superclass.
        _feeSum = 0;
        return super.setupNextTransition();
    }

    @Override
    void setupNextReportRow(TxnReportRow prevRowItem) {
        // A single InvestFields object is reused and refilled from each row, so no reference to an
        // earlier row's values is kept.
        if (_previousTxn == null) {
            _previousTxn = new InvestFields();
        }
        _previousTxn.setFieldStatus(prevRowItem.getTxn());
    }
}
