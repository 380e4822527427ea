/*
 * Subtotals transaction rows by payee description, signalling a transition when a row's relevant
 * transaction compares differently by description from the previous row's. setupNextReportRow
 * records each handled row's transaction for the next comparison. init clears that record, so the
 * first row never starts a subtotal.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Txn;
import com.pelnovia.apps.md.view.resources.Resources;

class PayeeSubtotalEngine extends AbstractSubtotalEngine {
    private Txn _previousTxn;

    PayeeSubtotalEngine(SubtotalEngineDelegate delegate, Report2 rpt, CurrencyType currency, char dec,
                        Resources resources) {
        super(delegate, rpt, currency, dec, resources);
    }

    @Override
    boolean init() {
        _previousTxn = null;
        return true;
    }

    @Override
    boolean detectTransition(TxnReportRow rowItem) {
        if (_previousTxn==null) return false;

        Txn txnToUse = getRelevantTxn(rowItem);

        int i = AccountUtil.compDescription(_previousTxn, txnToUse);
        return (i!=0);
    }

    @Override
    String getSubtotalDescription(String suffix) {
        return delegate.getPayeeSubtotalDescription(_previousTxn, _resources, suffix);
    }

    @Override
    boolean setupNextTransition() {
        return true;
    }

    @Override
    void setupNextReportRow(TxnReportRow prevRowItem) {
        _previousTxn = getRelevantTxn(prevRowItem);
    }
}
