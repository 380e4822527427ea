/*
 * Presents an OnlineTxnList as a Swing list model and keeps views current by registering as the
 * list's listener, so every change becomes a contents-changed event. Callers can also drain it
 * from the front with getNextTxn and removeTxn.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.OnlineTxnList;
import com.pelnovia.apps.md.model.OnlineTxnListener;

import javax.swing.AbstractListModel;

public class OnlineTxnListModel
	extends AbstractListModel
	implements OnlineTxnListener {
    
  private OnlineTxnList txns;
  
  /** Creates a new instance of OnlineTxnListModel */
  public OnlineTxnListModel(OnlineTxnList txns) {
    this.txns = txns;
    txns.addListener(this);
  }

  public void onlineTxnsModified(OnlineTxnList txnList) {
    // Any other list's change is ignored, since this model reports only on the list it wraps.
    if(txnList != txns)
      return;
    
    fireContentsChanged(this, 0, txns.getTxnCount());
  }

  public Object getElementAt(int i) {
    return txns.getTxn(i);
  }

  public int getSize() {
    return txns.getTxnCount();
  }

  public boolean hasMoreTxns() {
    return txns.getTxnCount() > 0;
  }

  public OnlineTxn getNextTxn() {
    return txns.getTxn(0);
  }

  public void removeTxn(OnlineTxn txn) {
    if (txns.removeTxn(txn)) {
      fireContentsChanged(this, 0, txns.getTxnCount());

    }
  }
}
