/*
 * Keeps two sorted sets of transactions taken from the root account's transaction set, and the
 * Swing list displays the second. txnSet holds every transaction the subclass's doesTxnMatch
 * accepts, always with running balances. filteredTxnSet holds the subset that isTxnFiltered lets
 * through. Once connected as a transaction listener, the model applies additions, removals and
 * edits to both sets incrementally and fires list events in displayed-row terms through toRow.
 * Descending order comes from reversing indexes on read, never from re-sorting. Refresh, connect,
 * disconnect, edits and balance changes are passed on to an optional secondary model.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionListener;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.util.CompoundIterator;

import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.AbstractListModel;

public abstract class TxnListModel 
	  extends AbstractListModel 
	  implements RegTxnListModel, TxnRegisterModel, TransactionListener, Iterable<AbstractTxn> {

	protected RootAccount rootAccount;
	/**
	 * When true, the filtered set keeps its own running balances and rows show those. When false,
	 * rows show the unfiltered txnSet balance, so a hidden transaction still counts toward the
	 * balances that are shown.
	 */
	protected boolean filteredBal = false;
	
	private boolean listening = false;
	
	private int sortedBy = 0;
	private boolean ascending = true;
	private TxnListModel thisModel;
	/**
	 * Optional chained model: it receives the same refresh, connect, goneAway, removal and
	 * modification calls, and its transactions follow this model's in iteration.
	 */
	protected TxnListModel secondaryModel;
	
	protected TxnSet txnSet = null;
	protected TxnSet filteredTxnSet = null;
	
  /**
   * Both sets start empty until refresh runs, but connect is called here, so additions and edits
   * are tracked from construction on.
   */
  public TxnListModel(RootAccount rootAccount, int sortedBy, boolean ascending) {
  	thisModel = this;
  	
  	this.sortedBy = sortedBy;
  	this.ascending = ascending;
  	this.rootAccount = rootAccount;
  	
  	secondaryModel = null;
  	
  	txnSet = new TxnSet();
  	txnSet.setHoldBalances(true);
  	
  	filteredTxnSet = new TxnSet();
  	filteredTxnSet.setHoldBalances(filteredBal);
  	
  	connect();
  }
  
	public TxnListModel getSecondaryModel() {
		return secondaryModel;
	}
	
	/**
	 * Rebuilds both sets from scratch by scanning every transaction in the root account. A
	 * transaction reaches filteredTxnSet only after it is added to txnSet, so the filtered set is
	 * always a subset of txnSet.
	 */
	public synchronized void refresh() {
		txnSet = new TxnSet();
		txnSet.setHoldBalances(true);
		
		filteredTxnSet = new TxnSet();
		filteredTxnSet.setHoldBalances(filteredBal);
		
		Enumeration txns = rootAccount.getTransactionSet().getAllTransactions();
		while (txns.hasMoreElements()) {
			AbstractTxn txn = (AbstractTxn)txns.nextElement();
			if (doesTxnMatch(txn)) {
				txnSet.addTxn(txn);

				if (!isTxnFiltered(txn))
					filteredTxnSet.addTxn(txn);
			}
		}
		
		synchronized (this) {
			// Sorting must come before internalRecalcBalances, because balances accumulate in set
			// order.
			AccountUtil.sortTransactions(txnSet, sortedBy);
			AccountUtil.sortTransactions(filteredTxnSet, sortedBy);
		}
		
		// recalc the resulting balances
		internalRecalcBalances();
			
		// broadcast the fact that there's been a change
		fireRefresh();
		
		if (secondaryModel != null)
			secondaryModel.refresh();
	}
	
  /**
   * The listening flag makes repeated calls register this model as a listener only once.
   */
  public synchronized void connect() {
		if (!listening) {
	    rootAccount.getTransactionSet().addTransactionListener(this);
	    listening = true;
		}

    if (secondaryModel != null)
	    secondaryModel.connect();
  }
  
  /**
   * Mirrors connect: the listener is removed only if it was added, and the secondary model is
   * disconnected as well.
   */
  public synchronized void goneAway() {
		if (listening) {
	    rootAccount.getTransactionSet().removeTransactionListener(this);
	    listening = false;
		}
		
    if (secondaryModel != null)
	    secondaryModel.goneAway();
  }
  
  /** The register's name for goneAway: stops following transaction changes. */
  public void disconnect() {
    goneAway();
  }
  
  /**
   * Decides which transactions belong to this model; it is checked on refresh, on addition and on
   * every modification.
   */
  public abstract boolean doesTxnMatch(Txn txn);
  
  /**
   * The default hides nothing, so both sets hold the same transactions unless a subclass overrides
   * this.
   */
  boolean isTxnFiltered(AbstractTxn txn) { return false; }
  
  /**
   * Switches which set supplies the displayed balances, then recomputes them and redraws every
   * row.
   */
  public void setFilteredBal(boolean b) {
  	filteredBal = b;
  	filteredTxnSet.setHoldBalances(b);
  	
  	internalRecalcBalances();
  	fireRefresh();
  	
    if (secondaryModel != null)
	    secondaryModel.setFilteredBal(b);
  }
  
	@Override
	public Iterator<AbstractTxn> iterator() {
		// Yields the filtered set in stored (ascending) order whatever the ascending flag is,
		// followed by the secondary model's transactions.
		return secondaryModel == null
				? filteredTxnSet.iterator()
				: new CompoundIterator<AbstractTxn>(filteredTxnSet.iterator(), secondaryModel.iterator())
			;
	}
	
	/**
	 * No data moves; only index reversal on read changes, so redrawing all rows is enough.
	 */
	public synchronized void toggleAscending() {
		ascending = !ascending;
		fireRefresh();
		
		// toggle the order in the secondary model too
		if (secondaryModel != null)
			secondaryModel.toggleAscending();
	}
	
	public int getSortOrder() { return sortedBy; }
	public boolean getSortAscending() { return ascending; }
	
  public boolean getNegateBalances() { return false; }
  public long getStartBalance() { return 0; }
  
  /**
   * If only the direction changes, the balances are recalculated and redrawn. A new sort key
   * resorts both sets through resortTxns. Identical arguments return at once.
   */
  public synchronized void sortTransactions(int sortBy, boolean ascending) {
  	if ((this.sortedBy == sortBy) && (this.ascending == ascending))
  		return;

  	this.ascending = ascending;
  	
  	if (this.sortedBy == sortBy) {
    	// just need to recalc the balances
    	internalRecalcBalances();
  		
    	// broadcast the fact that there's been a change
  		fireRefresh();
  	} else {
  		this.sortedBy = sortBy;

  		// need to resort the txns also
    	resortTxns();
  	}
  }
  
  public void recalcBalances() {
  	internalRecalcBalances();
  	
		if (secondaryModel != null)
	    secondaryModel.recalcBalances();
  }
  
  /**
   * The filtered set's balances are computed only when filteredBal is set, because only then are
   * they read by the row accessors.
   */
  private void internalRecalcBalances() {
  	txnSet.recalcBalances(getStartBalance(), getNegateBalances());
  	
  	if (filteredBal)
    	filteredTxnSet.recalcBalances(getStartBalance(), getNegateBalances());  	
  }
  
  public synchronized void transactionRemoved(AbstractTxn t) {
  	txnSet.removeTxn(t);
  	
    // The row is computed before removal because toRow uses the current filtered size. Example:
    // descending with 5 rows, index 1 becomes row 3; after removal it would wrongly give row 2.
    int index = filteredTxnSet.indexOf(t);
    if (index >= 0) {
			int row = toRow(index);
			filteredTxnSet.removeTxnAt(index);
			fireIntervalRemoved(this, row, row);
    }
    
    // recalc the resulting balances
    internalRecalcBalances();
    
		if (secondaryModel != null)
	    secondaryModel.transactionRemoved(t);
  }
  
  /**
   * An index of -1 tells insertTransaction the transaction is not yet in txnSet.
   */
  public synchronized void transactionAdded(AbstractTxn t) {
  	if (doesTxnMatch(t))
  		insertTransaction(t, -1);
  }
  
  /**
   * Called when an existing transaction is altered
   */
  public void transactionModified(AbstractTxn t) {
    // Three cases: an unknown transaction that now matches is inserted; a known one that still
    // matches is re-positioned or redrawn; a known one that no longer matches is dropped from both
    // sets.
    int index = txnSet.indexOf(t);
    
    if (index < 0) {
    	if (doesTxnMatch(t))
    		insertTransaction(t, -1);
    } else if (doesTxnMatch(t)) {
    	insertTransaction(t, index);
    } else {
    	txnSet.removeTxnAt(index);
    	
      index = filteredTxnSet.indexOf(t);
      if (index >= 0) {
  			int row = toRow(index);
  			filteredTxnSet.removeTxnAt(index);
  			fireIntervalRemoved(this, row, row);
      }
      
      // recalc the resulting balances
      internalRecalcBalances();
    }
    
  	if (secondaryModel != null)
  		secondaryModel.transactionModified(t);
  }
  
  public Account getAccount() {
  	return null;
  }
  
	// ///////////////////////////////////////////////////////////////		
	// implementation of ListModel interface
	
	private final TxnWrapper txnWrapper = new TxnWrapper();
	
	public int getSize() {
		return filteredTxnSet.getSize();
	}
	
	public Object getElementAt(int idx) {
		return getTxnAt(idx);
	}

	// ///////////////////////////////////////////////////////////////		
	// implementation of RegTxnListModel interface
	
	public AbstractTxn getTxnAt(int idx) {
		TxnSet txns = filteredTxnSet;
		// Example: with 10 rows in descending order, idx 0 reads set index 9.
		return txns.getTxnAt(ascending ? idx : txns.getSize() - idx - 1);
	}
	
	/**
	 * Returns the one shared txnWrapper, so each call overwrites the previous result. The balance
	 * is found by locating the transaction again in whichever set holds the shown balances.
	 */
	public TxnWrapper getTxnWrapperAt(int txnNum, boolean secondary)  {
		int index = ascending ? txnNum : getSize() - txnNum - 1;

		txnWrapper.txn = filteredTxnSet.getTxnAt(index);
		txnWrapper.balance = filteredBal
				? filteredTxnSet.getBalanceAt(filteredTxnSet.indexOf(txnWrapper.txn))
				: txnSet.getBalanceAt(txnSet.indexOf(txnWrapper.txn));
		
		return txnWrapper;
	}
	
	/**
	 * Same lookup as getTxnWrapperAt, but fills the caller's wrapper instead of the shared one.
	 */
	public void getTxnAt(int txnNum, TxnWrapper txnWrapper) {
		int index = ascending ? txnNum : getSize() - txnNum - 1;
		
		TxnSet txns = filteredTxnSet;
		TxnSet ufTxns = txnSet;
		
		txnWrapper.txn = txns.getTxnAt(index);
		txnWrapper.balance = filteredBal
		  ? txns.getBalanceAt(txns.indexOf(txnWrapper.txn))
		  : ufTxns.getBalanceAt(ufTxns.indexOf(txnWrapper.txn));
	}
	
	// ///////////////////////////////////////////////////////////////		
	// internal methods

  private synchronized void insertSortedTransaction(AbstractTxn t) {
    // The transaction always enters txnSet. It enters filteredTxnSet only if not filtered, and its
    // sorted position there is turned into a row for the insert event.
    int i = AccountUtil.insertSortedTransaction(txnSet, t, sortedBy);
    
    if (!isTxnFiltered(t)) {       	
      i = AccountUtil.insertSortedTransaction(filteredTxnSet, t, sortedBy);
      i = toRow(i);
      fireIntervalAdded(this, i, i);
    }
  }
  
  /**
   * currentIndex below zero means a new transaction. If the transaction still sits in sorted
   * position, only its row is redrawn. Otherwise it is removed from both sets and reinserted in
   * order. Balances are recalculated in every case.
   */
  private synchronized void insertTransaction(AbstractTxn t, int currentIndex) {
  	if (currentIndex < 0) {
  		insertSortedTransaction(t);
			fireRefresh();
  	} else if (AccountUtil.isTransactionSorted(currentIndex, t, txnSet, sortedBy)) {
  		int filteredIdx = getTxnIndex(t);
  		// getTxnIndex already returns a display row, or a negative value when the transaction is
  		// filtered out.
  		if (filteredIdx >= 0)
				fireContentsChanged(this, filteredIdx, filteredIdx);
  	} else {
  		txnSet.removeTxnAt(currentIndex);
  		int filteredIdx = filteredTxnSet.indexOf(t);
  		if (filteredIdx >= 0) {
    		int row = toRow(filteredIdx);
    		filteredTxnSet.removeTxnAt(filteredIdx);
				fireIntervalRemoved(this, row, row);
  		}
  		insertSortedTransaction(t);
  	}

  	internalRecalcBalances();
  }
  
  public int getTxnIndex(AbstractTxn t) {
  	int idx = filteredTxnSet.indexOf(t);
  	return idx < 0 ? idx : toRow(idx);
  }

  /** The displayed row of the given position in the filtered set. */
  private int toRow(int idx) {
  	return ascending ? idx : filteredTxnSet.getSize() - idx - 1;
  }
  
  /** The register's name for getTxnIndex. */
  public int getTransactionIndex(AbstractTxn t) {
    return getTxnIndex(t);
  }
  
  /** The transactions of this model (and its secondary model), as the iterator yields them. */
  public Enumeration getAllTransactions() {
    final Iterator<AbstractTxn> it = iterator();
    return new Enumeration() {
      public boolean hasMoreElements() { return it.hasNext(); }
      public Object nextElement() { return it.next(); }
    };
  }
  
  public void fireRefresh() { 
		// With an empty filtered set, the range becomes 0 to -1.
		fireContentsChanged(this, 0, filteredTxnSet.getSize()-1);
  }
  
  void resortTxns() {
    AccountUtil.sortTransactions(txnSet, sortedBy);
    AccountUtil.sortTransactions(filteredTxnSet, sortedBy);

	  // recalc the resulting balances
    internalRecalcBalances();
    
		// broadcast the fact that there's been a change
		fireRefresh();
  }
}
