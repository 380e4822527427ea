package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDecorator;

/**
 * once a transaction has been thrown into a swing component,
 * we treat it differently
*/
public class TxnWrapper {

  public AbstractTxn txn;
  public TxnDecorator decorator;
  public long balance;
  public Object attachment;
  /**
   * New wrappers start at row 0, unfocused and unselected.
   */
  public int row = 0;
  
  public boolean isFocused = false;
  public boolean isSelected = false;
  
  public TxnWrapper(AbstractTxn txn, long balance) {
    // Calling this() first gives every wrapper its own new decorator.
    this();
    this.txn = txn;        
    this.balance = balance;
  }
  
  public TxnWrapper() {
    decorator = new TxnDecorator();
  }
  
}
