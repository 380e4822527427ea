/*
 * Groups report rows by check number, starting a new group whenever compCheckNumBoth finds the
 * previous and current transactions differ. _previousTxn is cleared by init and set after each
 * row, so the first row never triggers a subtotal; the delegate builds each description from it.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Txn;
import com.pelnovia.apps.md.view.resources.Resources;

public class CheckNumSubtotalEngine extends AbstractSubtotalEngine {
  private Txn _previousTxn;

  public CheckNumSubtotalEngine(SubtotalEngineDelegate delegate, Report2 rpt, CurrencyType currency, char dec, Resources resources) {
    super(delegate, rpt, currency, dec, resources);
  }


  @Override
  boolean init() {
    _previousTxn = null;
    return true;
  }

  @Override
  boolean detectTransition(TxnReportRow rowItem) {
    if( _previousTxn == null ) {
      return false;
    }
    int result = AccountUtil.compCheckNumBoth(_previousTxn, rowItem.getTxn(), true);
    return result != 0;
  }

  @Override
  String getSubtotalDescription(String suffix) {
    return delegate.getCheckNumSubtotalDescription(_previousTxn, _resources, suffix);
  }

  @Override
  boolean setupNextTransition() {
    return true;
  }

  @Override
  void setupNextReportRow(TxnReportRow prevRowItem) {
    _previousTxn = prevRowItem.getTxn();
  }
}
