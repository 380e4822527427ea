/*
 * Wraps an OnlinePaymentList as a Swing list model, reading size and elements from the list on
 * each call. Callers can also drain it from the front with getNextPmt and removePmt.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.OnlinePayment;
import com.pelnovia.apps.md.model.OnlinePaymentList;

import javax.swing.AbstractListModel;

class OnlinePmtListModel
	extends AbstractListModel {
    
  private OnlinePaymentList pmts;

  OnlinePmtListModel(OnlinePaymentList pmts) {
    this.pmts = pmts;
  }

  public Object getElementAt(int i) {
    return pmts.getPayment(i);
  }

  public int getSize() {
    return pmts.getPaymentCount();
  }

  public void refresh() {
    fireContentsChanged(this, -1, -1);
  }

  boolean hasMorePmts() {
    return pmts.getPaymentCount() > 0;
  }

  OnlinePayment getNextPmt() {
    return pmts.getPayment(0);
  }
  
  void removePmt(OnlinePayment pmt) {
    // Listeners are told only when the list reports that it actually removed the payment.
    if (pmts.removePayment(pmt))
      fireContentsChanged(this, 0, pmts.getPaymentCount());
  }
}
