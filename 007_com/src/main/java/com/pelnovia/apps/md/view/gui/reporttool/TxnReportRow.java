package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.Txn;

/**
 * This encapsulates a row in a transaction-based report.
 */
public class TxnReportRow
{
    private final Txn			_transaction;

    private long					_reportAmount;
    private final CurrencyType	_currency;
    private final boolean			_includeInTotal;

    /**
     * We cached this when the report was generated. We have to remember that
     * _reportAmount needs to be reset from this when it's used.
     */
    protected final InvestFields investFields;

    /* Optional amount and fee values that, when set, are used instead of the transaction's own */
		Long rptAmount = null;
		Long rptFee = null;

    /**
     * Constructs a report row based on the specified values.
     */
    TxnReportRow(Txn transaction,
                 long amount,
                 CurrencyType currency,
                 boolean total) {
	    super() ;
        _transaction		= transaction;
        _reportAmount		= amount;
        _currency			= currency;
        _includeInTotal		= total;
        investFields		= new InvestFields() ;
	    investFields.setFieldStatus(transaction) ;
    }

    /** Returns the transaction upon which this report row is based. */
    public Txn getTxn()
    { return _transaction; }

		public void updateAmountFromInvestFields() {
			// For example, a BUY with amount 500 gives -500, and a SELL with amount 500 gives 500.
			_reportAmount = this.investFields.amount * investAmountSign(this.investFields);
		}

		/**
		 * Returns -1 for buys, buy transfers, covers, or when the category is negated, and 1
		 * otherwise.
		 */
		static long investAmountSign(InvestFields investFields) {
			return
				!investFields.negateCategory &&
				investFields.txnType != InvestTxnType.BUY &&
				investFields.txnType != InvestTxnType.BUY_XFER &&
				investFields.txnType != InvestTxnType.COVER ?
				1 : -1;
		}

    long getAmount()
    { return _reportAmount; }

	  CurrencyType getCurrency()
    { return _currency; }

    boolean isIncluded()
    { return _includeInTotal; }

		/**
		 * Replaces each TxnReportRow reference with its Txn, so drill-down gets the transaction
		 * itself. Rows without a reference, or with another kind of reference, are left as they
		 * are.
		 */
		public static void enableDrillDown(final Report2 rpt) {
			for (int i = 0; i < rpt.getRowCount(); i++) {
				ReportRow row = rpt.getRow(i);
				if (row != null) {
					Object obj = row.getDefaultReference();
					if (obj instanceof TxnReportRow transactionHelper) {
						row.setDefaultReference(transactionHelper.getTxn());
					}
				}
			}
		}
}
