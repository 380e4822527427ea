/*
 * Groups report rows by account, comparing consecutive transactions with the account type-and-name
 * comparator. With _shouldBeCategory set it compares each transaction's own account, otherwise the
 * account on the other side. _previousTxn holds the last row's transaction; init clears it, so the
 * first row never counts as a transition, and the description for each subtotal is built from it
 * by the delegate. setupNextTransition always returns true, so the scan runs over every row.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Txn;
import com.pelnovia.apps.md.view.resources.Resources;

class AccountSubtotalEngine extends AbstractSubtotalEngine {
  private final boolean  _shouldBeCategory;
  protected final boolean _showFullPath;
  private Txn _previousTxn;

  AccountSubtotalEngine(SubtotalEngineDelegate delegate, Report2 rpt, CurrencyType currency, char dec, Resources resources, boolean showFullPath, boolean shouldBeCategory) {
    super(delegate, rpt, currency, dec, resources);
    _shouldBeCategory = shouldBeCategory;
    _showFullPath     = showFullPath;
  }


  ////////////////////////////////////////////////////////////////////////////

  public boolean detectTransition(Txn txnToUse) {
    // No previous transaction yet, so the first row simply opens the first group.
    if( _previousTxn == null ) {
      return false;
    }
    int result;
    if(_shouldBeCategory) {
      result = AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR.compare(_previousTxn.getAccount(), txnToUse.getAccount());
    }
    else {
      result = AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR.compare(_previousTxn.getOtherSideAccount(), txnToUse.getOtherSideAccount());
    }

    return result != 0;
  }

  ////////////////////////////////////////////////////////////////////////////

  public void setupNextTransaction(Txn txnToUse) {
    _previousTxn = txnToUse;
  }

  @Override
  boolean init() {
    _previousTxn = null;
    return true;
  }

  @Override
  boolean detectTransition(TxnReportRow rowItem) {
    return detectTransition(getRelevantTxn(rowItem));
  }

  ////////////////////////////////////////////////////////////////////////////

  @Override
  String getSubtotalDescription(String suffix) {
    return delegate.getAccountSubtotalDescription(_previousTxn, _showFullPath, _shouldBeCategory, _resources, suffix);
  }

  @Override
  boolean setupNextTransition() {
    return true;
  }

  @Override
  void setupNextReportRow(TxnReportRow prevRowItem) {
    setupNextTransaction(getRelevantTxn(prevRowItem));
  }
}
