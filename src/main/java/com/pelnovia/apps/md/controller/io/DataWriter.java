package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnFilter;

import java.util.Enumeration;

/*************************************************************************\
* Generic interface for writing data to a stream
* @see DataReader
\*************************************************************************/

abstract public class DataWriter {

  /**
   * Stays null unless setTxnFilter is called; the FileUtils write paths that take no filter pass
   * null for a full write.
   */
  protected TxnFilter filter = null;

  /**
   * Set a filter to use to write out only the transactions that match
   * this filter.
   *
   */
  public void setTxnFilter(TxnFilter newFilter) {this.filter=newFilter;}

  protected long countTxnsToWrite(TransactionSet ts) {
    if(filter == null) return ts.getTransactionCount();
    long txnCount = 0;
    for(Enumeration txns = ts.getAllTransactions(); txns.hasMoreElements();) {
      if(filter.containsTxn((AbstractTxn)txns.nextElement())) {
        txnCount++;
      }
    }
    return txnCount;
  }


  /**
   * Write the account hierarchy to the specified stream.
   *
   */
  public abstract void writeAccounts(RootAccount acct, StatusMonitor monitor)
    throws Exception;

}
