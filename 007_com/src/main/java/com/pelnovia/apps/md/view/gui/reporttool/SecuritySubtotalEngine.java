/*
 * Computes per-security subtotals for a transaction report, on top of the amount subtotal that
 * AbstractSubtotalEngine produces. sumThisRow adds each row's signed share count, the same count
 * adjusted for splits up to today, and the fee in the base currency. buildSubtotalRow writes those
 * three sums into the shares, shares-today and fee cells. setupNextReportRow keeps a copy of the
 * last row's investment fields in _previousTxn. detectTransition and getSubtotalDescription read
 * that copy, and setupNextTransition clears the sums.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.resources.Resources;

class SecuritySubtotalEngine extends AbstractSubtotalEngine {
	/**
	 * Holds the investment fields of the previous row. It is null until setupNextReportRow first
	 * runs, and init resets it to null.
	 */
	private InvestFields _previousTxn = null;

	/**
	 * Running totals for the current security group. The fee total is in the base currency.
	 */
	private long _shareSum = 0;
	private long _shareTodaySum = 0;
	private long _feeSum = 0;

	SecuritySubtotalEngine(AbstractSubtotalEngine.SubtotalEngineDelegate delegate,
												 Report2 rpt,
												 CurrencyType currency,
												 char dec,
												 Resources resources) {
		super(delegate, rpt, currency, dec, resources);
	}

	protected long sumThisRow(final long currentSum, final TxnReportRow item) {
		_shareSum += SecuritySubtotalEngine.getShareCount(item.investFields) ;
    CurrencyType secCurr = item.investFields.secCurr;
    if(secCurr != null) {
	    // Converts the shares from the transaction date to today's date using the security's
	    // splits. Rows without a security currency add nothing to this sum.
	    _shareTodaySum += secCurr.adjustValueForSplitsInt(item.getTxn().getDateInt(), SecuritySubtotalEngine.getShareCount(item.investFields), DateUtil.getStrippedDateInt()) ;
    }

		// A report-specific fee wins if one is set. Otherwise the transaction fee is converted
		// from its own currency into the base currency at the transaction date.
		_feeSum += item.rptFee != null ? item.rptFee :
			CurrencyUtil.convertValue(item.investFields.fee, item.investFields.curr, _baseCurrency,  item.getTxn().getDateInt());

		return super.sumThisRow(currentSum, item) ;
	}

	protected void buildSubtotalRow(final ReportRow subtotalRow, final long subtotalAmt) {
		super.buildSubtotalRow(subtotalRow, subtotalAmt);
		// If there is no previous security, only the base subtotal is filled in.
		Account security = _previousTxn == null ? null : _previousTxn.security;
		if(security == null)
			return;
		CurrencyType secCurr = security.getCurrencyType();
		// shares
		ReportCell shareCell = subtotalRow.getCell(this.delegate.getSharesColumn().getColumnID());
		shareCell.setText(GraphReportUtil.formatShares(_shareSum,
			secCurr.getDecimalPlaces(), secCurr, _dec,  delegate.isDataExportMode(), null));
		shareCell.colorForAmount(_shareSum);

		ReportColumn todayCol = this.delegate.getSharesTodayColumn();
		ReportCell todayCell =  todayCol == null ? null : subtotalRow.getCell(todayCol.getColumnID());
		// The shares-today column is optional, so its cell is written only when the delegate
		// supplies that column.
		if(todayCell != null)
			todayCell.setText(GraphReportUtil.formatShares(_shareTodaySum,
				secCurr.getDecimalPlaces(), secCurr, _dec,  delegate.isDataExportMode(), null));

		// Transaction fee
		ReportCell feeCell = subtotalRow.getCell(delegate.getFeeColumn().getColumnID());
		feeCell.setText(formatValue(_feeSum, false));
		feeCell.colorForAmount(_feeSum);
	}

	boolean init() {
		_previousTxn = null;
		return true;
	}

	boolean detectTransition(final TxnReportRow rowItem) {
		Account lhs = _previousTxn == null ? null : _previousTxn.security;
		Account rhs = rowItem.investFields.security ;
		if (lhs == null) {
			// there's a transition if the new row has a security
			return rhs != null;
		} else if (rhs == null) {
			// the previous row had a security and this one doesn't
			return true;
		} else {
			// then we do a string comparison
			int result = lhs.getCurrencyType().getName().compareTo(rhs.getCurrencyType().getName());
			return  result != 0;
		}
	}

	String getSubtotalDescription(final String suffix) {
		Account account = _previousTxn == null ? null : _previousTxn.security;
		if (account == null) {
			return _resources.strings().report_blank_security + suffix;
		} else {
			return account.getCurrencyType().getName() + suffix;
		}
	}

	boolean setupNextTransition() {
		_shareSum = 0;
		_shareTodaySum = 0;
		_feeSum = 0;
		return true;
	}

	void setupNextReportRow(final TxnReportRow prevRowItem) {
		if (_previousTxn == null) {
			// Allocated once and then overwritten on each call with the latest row's transaction.
			_previousTxn = new InvestFields();
		}
		_previousTxn.setFieldStatus(prevRowItem.getTxn());
	}

	/**
	 * Sales and shorts count as negative shares; for example, a SELL of 100 shares returns -100.
	 * Rows without shares return 0.
	 */
	public static long getShareCount(InvestFields fields) {
		if (fields.hasShares) {
			switch (fields.txnType) {
				case SELL:
				case SELL_XFER:
				case SHORT:
					return -fields.shares;
			}
			return fields.shares;
		}
		return 0;
	}


}
