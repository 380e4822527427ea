package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.util.CompoundIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * The model keeps two sets. txnSet holds every transaction that doesTxnMatch accepts.
 * filteredTxnSet holds those that isTxnFiltered does not exclude. All list indices and row events
 * refer to filteredTxnSet. A secondary model, when set, gets the same refresh, connect, goneAway,
 * balance and change calls.
 */
public abstract class TxnListModel
  extends AbstractListModel
  implements RegTxnListModel, TransactionListener, Iterable<AbstractTxn> {
  protected AccountBook book;
  protected boolean filteredBal = false;  
  private boolean   listening   = false;
  protected TxnSortOrder sortedBy       = TxnSortOrder.defaultDateOrder();
  protected TxnListModel secondaryModel;
  
  protected TxnSet txnSet = null;        /* unfiltered transactions */
  protected TxnSet filteredTxnSet = null;/* just filtered txns */


  public TxnListModel(AccountBook b, TxnSortOrder sortedBy) {
    this.sortedBy = sortedBy;
    this.book = b;
    this.secondaryModel = null; /* by default, register models just show the main txns */
    
    txnSet = new TxnSet();
    // Running balances are always kept on the full set. The filtered set keeps them only while
    // filteredBal is true.
    txnSet.setHoldBalances(true);
    filteredTxnSet = new TxnSet();
    filteredTxnSet.setHoldBalances(filteredBal);
    // secondaryModel is still null here, so only this model registers as a listener.
    connect();
  }
  
  public TxnListModel getSecondaryModel() {
    return this.secondaryModel;
  }

  public synchronized void refresh() {
    txnSet          = new TxnSet();
    txnSet.setHoldBalances(true);
    filteredTxnSet  = new TxnSet();
    filteredTxnSet.setHoldBalances(filteredBal);
    // With a null book the sets are emptied, but no refresh event is fired.
    if (book != null) {
      for (AbstractTxn txn : book.getTransactionSet().getAllTxns()) {
        if(doesTxnMatch(txn)) {
          txnSet.addTxn(txn);
          if(!isTxnFiltered(txn)) {
            filteredTxnSet.addTxn(txn);
          }
        }
      }
      synchronized(this) {
        txnSet.sortWithComparator(sortedBy);
        filteredTxnSet.sortWithComparator(sortedBy);
      }
      internalRecalcBalances();
      fireRefresh();
    }
    if(secondaryModel != null) {
      secondaryModel.refresh();
    }
  }

  /**
   * Register ourselves as listeners.
   */
  public synchronized void connect() {
    if (!listening && book != null) {
      book.getTransactionSet().addTransactionListener(this);
      listening = true;
    }
    if(secondaryModel != null) {
      secondaryModel.connect();
    }
  }


  /**
   * Stop listening to all notifications
   */
  public synchronized void goneAway() {
    if (listening) {
      book.getTransactionSet().removeTransactionListener(this);
      listening = false;
    }
    if(secondaryModel != null) {
      secondaryModel.goneAway();
    }
  }

  /**
   * Return whether this transaction should be added to the model, at all.
   */
  public abstract boolean doesTxnMatch(Txn txn);
  
  /** Abstracted filtering */
  boolean isTxnFiltered(AbstractTxn txn) {
    return false;
  }
  
  /** turn on the use of filtered-balances */
  public void setFilteredBal(boolean flag) {
    this.filteredBal = flag;
    filteredTxnSet.setHoldBalances(flag);
    internalRecalcBalances();
    if(secondaryModel != null)
      secondaryModel.setFilteredBal(flag);
  }
  
  public Iterator<AbstractTxn> iterator() {
    return secondaryModel == null ? filteredTxnSet.iterator() : 
                new CompoundIterator<AbstractTxn>(filteredTxnSet.iterator(),
            secondaryModel.iterator());
  }

  
  /** @return the order this TableModel is currently sorted by */
  public TxnSortOrder getSortOrder() {
    return sortedBy;
  }
  
  public boolean getNegateBalances() {
    return false;
  }
  
  public long getStartBalance() {
    return 0; 
  }

  public synchronized void sortTransactions(TxnSortOrder newSortOrder) {
    // This is a reference comparison. Passing the same order object again skips the resort.
    if(sortedBy == newSortOrder) {
      return; // already sorted by that one
    }
    sortedBy = newSortOrder;
    resortTxns();
  }
  
  public void recalcBalances() {
    internalRecalcBalances();
    if(secondaryModel != null)
      secondaryModel.recalcBalances();
  }
  
  protected void internalRecalcBalances() {
    txnSet.recalcBalances(getStartBalance(), 
        getNegateBalances(), !sortedBy.isAscending());
    if(filteredBal) {
      filteredTxnSet.recalcBalances(getStartBalance(), 
          getNegateBalances(), !sortedBy.isAscending());
    }
  }

  /**
   * Transaction has been removed
   */
  public synchronized void transactionRemoved(final AbstractTxn t) {
    // Listener calls may arrive on any thread. They are re-posted to the event dispatch thread, so
    // set changes and fire events happen only there.
    if(!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() { public void run() {
        transactionRemoved(t);
      }});
    } else {
      txnSet.removeTxn(t);
      // The row event uses the filtered index, because that is what getSize and getTxnAt expose.
      int index = filteredTxnSet.indexOf(t);
      if (index >= 0) {
        filteredTxnSet.removeTxnAt(index);
        fireIntervalRemoved(this, index, index); // tell the Tables
      }
      internalRecalcBalances();
      if(secondaryModel != null)
        secondaryModel.transactionRemoved(t);
    }
  }

  /**
   * New transaction has been added
   */
  public synchronized void transactionAdded(final AbstractTxn t) {
    if(!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() { public void run() {
        transactionAdded(t);
      }});
    } else {
      if(!doesTxnMatch(t)) {
        return; // we don't care about this.
      }
      insertTransaction(t, -1);
    }
  }


  /**
   * This is called by the root after an txn is modified.
   */
  public void transactionModified(final AbstractTxn t) {
    if(!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() { public void run() {
        transactionModified(t);
      }});
    } else {
      int index = txnSet.indexOf(t);
      // A modified transaction this model does not hold is added only if it now matches.
      if (index < 0) { // we don't have this one, treat it as an insert
         if(doesTxnMatch(t)) {
           insertTransaction(t, -1);
         }
      } else {
        // does the transaction still match my original filter?
        if(doesTxnMatch(t)) {
          // A transaction that still matches is repositioned only if its sort key moved.
          insertTransaction(t, index);
        } else {
          // remove it from me 
          txnSet.removeTxnAt(index);
          index = filteredTxnSet.indexOf(t);
          if (index >= 0) {
            filteredTxnSet.removeTxnAt(index);
            fireIntervalRemoved(this, index, index); // tell the Tables
          }
          internalRecalcBalances();
        }
      }
      if (secondaryModel != null) {
        secondaryModel.transactionModified(t);
      }
    }
  }


  /** @return the Account we're viewing transactions on. 
   *   TxnListModel may see txns from multiple account -- this indicates which
   *   register we're actually viewing. */
  public Account getAccount() {
    return null;
  }

  
  /** @return the number of transactions in this list */
  public int getSize() {
    return filteredTxnSet.getSize();
  }
  
  /** get the element at position idx in this list */
  public Object getElementAt(int idx) {
    return getTxnAt(idx);
  }

  /** get transaction in row <code>idx</code> */
  public AbstractTxn getTxnAt(int idx) {
    TxnSet txns = filteredTxnSet;
    return (AbstractTxn)txns.getTxnAt(idx);
  }
  
  /** Get all of the transactions in this model */
  public List<AbstractTxn> getAllTxns() {
    List<AbstractTxn> txns = new ArrayList<AbstractTxn>();
    txnSet.addAll(txns);
    return txns;
  }

  public void getTxnAt(int txnNum, TxnWrapper txnWrapper) {
    TxnSet txns = filteredTxnSet;
    TxnSet ufTxns = txnSet;
    // The filtered set's own balance is used whenever filtered balances are on. Otherwise the
    // balance comes from the txn's row in the unfiltered set.
    boolean useFilteredSet = filteredBal;
    txnWrapper.txn = (AbstractTxn)txns.getTxnAt(txnNum);
    txnWrapper.balance = useFilteredSet ? txns.getBalanceAt(txnNum):
                                          ufTxns.getBalanceAt(ufTxns.indexOf(txnWrapper.txn));
  }

  /* A more efficient version of insertTransaction if we know we're inserting */
  private synchronized void insertSortedTransaction(AbstractTxn t) {
    // This index is replaced by the filtered index. A filtered-out transaction fires no row event.
    int i = AccountUtil.insertSortedTransaction(txnSet, t, sortedBy);
    if(!isTxnFiltered(t)) {
      i = AccountUtil.insertSortedTransaction(filteredTxnSet, t, sortedBy);
      fireIntervalAdded(this, i, i);
    }
  }

  /* we detected a transaction insertion, try to do this in the least
   * disruptive way possible.  */
  private synchronized void insertTransaction(AbstractTxn t, int currentIndex) {
    if(currentIndex < 0) {
      // we're adding a new txn if we don't already have it
      insertSortedTransaction(t); // resort it based on its new position
      // A new insert also fires a full contents-changed after the single-row add.
      fireRefresh();
    } else {
      // we already have it, see if we need to insert it
      if(!AccountUtil.isTransactionSorted(currentIndex, t, txnSet, sortedBy)) {
        txnSet.removeTxnAt(currentIndex);
        int filteredIdx = filteredTxnSet.indexOf(t);
        if(filteredIdx >= 0) {
          filteredTxnSet.removeTxnAt(filteredIdx);
          fireIntervalRemoved(this, filteredIdx, filteredIdx);
        }
        // resort it based on its new position
        insertSortedTransaction(t); 
      } else {
        // if it is already sorted, just update the *filtered* table
        int filteredIdx = filteredTxnSet.indexOf(t);
        if(filteredIdx >= 0) {
          fireContentsChanged(this, filteredIdx, filteredIdx);
        }
      }
    }
    internalRecalcBalances();
  }
  
  /** @return the index of the specified txn in this TxnListModel */
  public int getTxnIndex(AbstractTxn t) {
    return filteredTxnSet.indexOf(t);
  }

  /**
   * fireRefresh() triggers a full refresh of all UI elements
   * associated with this TableModel
   */
  public void fireRefresh() {
    // On an empty set the range is 0 to -1.
    fireContentsChanged(this, 0, filteredTxnSet.getSize() - 1);
  }
  
  /** worker method that actually sorts the transaction array */
  void resortTxns() {
    try{
      txnSet.sortWithComparator(sortedBy);
      filteredTxnSet.sortWithComparator(sortedBy);
    } catch (Exception e) {
      // A sort failure is only logged. Balances are still recalculated and a refresh is fired on
      // whatever order results.
      System.err.println("warning: encountered problem sorting txns by field "+sortedBy);
    }
    internalRecalcBalances();
    fireRefresh();
  }

}
