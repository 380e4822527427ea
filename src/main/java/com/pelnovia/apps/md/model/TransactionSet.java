package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds every transaction of one root account, parents and their splits alike, in a single TxnSet.
 * It tells registered listeners about changes and keeps a dirty flag for saving.
 */
public class TransactionSet {

  private TxnSet txns;
  private Vector listeners;
  
  private boolean dirty=false;

  /**
   * A value of zero or less means the next call to getNextTxnId rescans the whole set for the
   * highest ID.
   */
  private long nextTxnId = -1;  // Calculate the next transaction ID when needed
  private RootAccount rootAccount;

  private static Class parentTxnClass;


  public void setDirty()
  {
	 dirty=true;
  }

  public boolean isDirty()
  {
  	return this.dirty;
  }

  public void resetDirtyFlags()
  {
	 this.dirty=false;
  }
  
  
  /**
   * Adds an already-stored transaction and its splits. No IDs are assigned, no listener is told
   * and the set is not marked dirty. The cached ID is reset because the loaded IDs may be higher
   * than it.
   */
  public synchronized void loadTxn(ParentTxn txn) {
    nextTxnId = -1;   // Recalculate next TxnID
    txn.resetDirty();


    // A missing entry date is filled as date plus ID, so two transactions on the same date still
    // differ (date 1000, ID 7 gives 1007).
    if (txn.getDateEntered()==0L)
    {
		txn.setDateEntered(txn.getDate()+txn.getTxnId());
    }

    txns.addTxn(txn);

    for (int i=0; i<txn.getSplitCount(); ++i) {
      AbstractTxn split = txn.getSplit(i);
      split.resetDirty();
      txns.addTxn(split);
    }
  }
  
  /**
   * Balance recalculation is switched off while the parent and its splits go in, and its earlier
   * setting is restored afterwards.
   */
  public synchronized void addNewTxn(ParentTxn txn) {
    if (txn==null) {
      return;
    }
    boolean recalc = rootAccount.getRecalcBalances();
    rootAccount.setRecalcBalances(false);

    if (txn.getDateEntered()==0L)
    {
		txn.setDateEntered(System.currentTimeMillis());
    }

    // IDs are handed out parent first, then each split in order. If the highest ID is 10, the
    // parent gets 11 and two splits get 12 and 13.
    txn.setTxnId(this.getNextTxnId());
    txns.addTxn(txn);
    for (int i=0; i<txn.getSplitCount(); ++i) {
      AbstractTxn split = txn.getSplit(i);
      split.setTxnId(this.getNextTxnId());
      txns.addTxn(split);
    }
    // Listeners are told only after every part is in the set, so each callback sees the whole
    // transaction.
    notifyTxnAdded(txn);
    for (int i=0; i<txn.getSplitCount(); ++i) {
      notifyTxnAdded(txn.getSplit(i));
    }

    rootAccount.setRecalcBalances(recalc);
    this.dirty=true;
  }

  /**
   * Puts back a transaction that was removed before (for example by an undo), with the IDs it
   * already has; parts without an ID get a new one. Listeners are told as for a new transaction.
   */
  public synchronized void addTxnAgain(AbstractTxn atxn) {
    ParentTxn txn = atxn.getParentTxn();
    if (txn==null) {
      return;
    }
    boolean recalc = rootAccount.getRecalcBalances();
    rootAccount.setRecalcBalances(false);

    if (txn.getTxnId()<0) {
      txn.setTxnId(this.getNextTxnId());
    }
    txns.addTxn(txn);
    for (int i=0; i<txn.getSplitCount(); ++i) {
      AbstractTxn split = txn.getSplit(i);
      if (split.getTxnId()<0) {
        split.setTxnId(this.getNextTxnId());
      }
      txns.addTxn(split);
    }
    notifyTxnAdded(txn);
    for (int i=0; i<txn.getSplitCount(); ++i) {
      notifyTxnAdded(txn.getSplit(i));
    }

    rootAccount.setRecalcBalances(recalc);
    this.dirty=true;
  }

  private synchronized void addNewSplit(SplitTxn txn) {
     txn.setTxnId(this.getNextTxnId());
     txns.addTxn(txn);
     notifyTxnAdded(txn);
  }

  /**
   * Starts from 1 and ignores IDs of zero or less, so an empty set hands out 2 first. After one
   * scan, later calls only increment.
   */
  private synchronized long getNextTxnId() {
    if (this.nextTxnId<=0) {
      this.nextTxnId = 1;
      for (int i=txns.getSize()-1; i>=0; --i) {
        AbstractTxn txn = txns.getTxn(i);
        long id = txn.getTxnId();
        if (id>this.nextTxnId) {
          this.nextTxnId = id;
        }
      }
    }
    this.nextTxnId++;
    return this.nextTxnId;
  }

  /**
   * Removes a transaction. A split that is its parent's only split removes the whole parent;
   * another split is taken off its parent, which is then recorded as modified.
   */
  public synchronized void removeTxn(AbstractTxn txn) {
    if (txn instanceof SplitTxn) {
      ParentTxn ptxn = txn.getParentTxn();
      if (ptxn.getSplitCount() <= 1) {
        removeTxn(ptxn);
      } else {
        ptxn.removeSplit((SplitTxn)txn);
        txnModified(ptxn);
      }
    } else {
      removeTxn((ParentTxn)txn);
    }
  }

  public synchronized void removeTxn(ParentTxn txn) {
    this.dirty=true;
    txns.removeTxn(txn);
    for (int ii=0; ii<txn.getSplitCount(); ii++) {
      txns.removeTxn(txn.getSplit(ii));
    }
    // Notifications go out after all parts have been removed.
    notifyTxnRemoved(txn);
    for (int kk=0; kk<txn.getSplitCount(); kk++) {
      notifyTxnRemoved(txn.getSplit(kk));
    }
  }

  /**
   * A negative ID marks a part that is not in the set yet. Such parts are added here and then
   * given a fresh ID.
   */
  public synchronized void txnModified(AbstractTxn txn) {
    this.dirty=true;
      boolean recalc;
      synchronized(txn) {
      recalc = rootAccount.getRecalcBalances();
      rootAccount.setRecalcBalances(false);


      if (txn instanceof ParentTxn) {
	ParentTxn ptxn = (ParentTxn)txn;

	for (int i=0; i<ptxn.getSplitCount(); ++i) {
	  AbstractTxn t = ptxn.getSplit(i);
	  if (t.getTxnId()<0) {
	    txns.addTxn(t);
	  }
	}

	for (int i=0; i<ptxn.getSplitCount(); ++i) {
	  AbstractTxn t = ptxn.getSplit(i);
	  if (t.getTxnId()<0) {
	    t.setTxnId(this.getNextTxnId());
	  }
	  notifyTxnModified(t);
	}
	// Splits taken off the parent leave the set here. The list is then cleared so they are not
	// removed a second time on the next call.
	for (int i=0; i<ptxn.getRemovedSplitCount(); ++i) {
	  SplitTxn split = ptxn.getRemovedSplit(i);
	  txns.removeTxn(split);
	  notifyTxnRemoved(split);
	}
	ptxn.clearRemovedSplits();

	if (ptxn.getTxnId()<0) {
	  txns.addTxn(ptxn);
	  ptxn.setTxnId(this.getNextTxnId());
	}
	notifyTxnModified(txn);
      } else {
	// For a split, listeners are told that its parent changed, not the split itself.
	txn.resetDirty();
	SplitTxn split = (SplitTxn)txn;
	ParentTxn ptxn = split.getParentTxn();
	notifyTxnModified(ptxn);
      }

      rootAccount.setRecalcBalances(recalc);
      }
  }

  /**
   * The dirty flag is cleared before listeners run, so a listener that edits the transaction
   * leaves it dirty again.
   */
  private void notifyTxnAdded(AbstractTxn txn) {
    txn.resetDirty();
    Enumeration e = listeners.elements();
    while (e.hasMoreElements()) {
      try {
	TransactionListener listener = (TransactionListener)e.nextElement();
	listener.transactionAdded(txn);
      } catch (Throwable t) {
	// Catch all errors to keep one listener from keeping others from
	// being notified.
      }
    }
  }

  private void notifyTxnModified(AbstractTxn txn) {
    txn.resetDirty();
    Enumeration e = listeners.elements();
    while (e.hasMoreElements()) {
      try {
	TransactionListener listener = (TransactionListener)e.nextElement();
	listener.transactionModified(txn);
      } catch (Throwable t) {
	// Catch all errors to keep one listener from keeping others from
	// being notified.
      }
    }
  }

  private void notifyTxnRemoved(AbstractTxn txn) {
    // no need to reset dirty flag as removed TXN is gone
    Enumeration e = listeners.elements();
    while (e.hasMoreElements()) {
      try {
	TransactionListener listener = (TransactionListener)e.nextElement();
	listener.transactionRemoved(txn);
      } catch (Throwable t) {
	// Catch all errors to keep one listener from keeping others from
	// being notified.
      }
    }
  }

  public void addTransactionListener(TransactionListener listener) {
    listeners.addElement(listener);
  }


  public void removeTransactionListener(TransactionListener listener) {
    listeners.removeElement(listener);
  }

  public Enumeration getAllTransactions() {
    return txns.getAllTxns();
  }

  /**
   * Returns a new set holding every transaction (parents and splits); the transaction objects are
   * shared.
   */
  public TxnSet getAllTxns() {
    return txns.cloneTxns();
  }

  public long getTransactionCount() {
    return txns.getSize();
  }

  /**
   * Adds every transaction onto the account balance fields without zeroing them first. Each value
   * is adjusted through the account's currency for the transaction date.
   */
  final synchronized void calculateAcctBalances() {

	  if (Main.DEBUG) { System.err.println("Recalculating balances..."); }
	  
	  long startTime = 0;
	  if (Main.DEBUG) { startTime =  System.currentTimeMillis(); }
  	  int today = Util.getStrippedDateInt();

	  for (int ii=txns.getSize()-1; ii>=0; ii--) {
		  AbstractTxn txn = txns.getTxnAt(ii);
	      Account acct = txn.getAccount();
	      int date = txn.getDateInt();
	      byte stat = txn.getStatus();
		  long value = acct.getCurrencyType().adjustValueForSplitsInt(date, txn.getValue());

		  acct.balance += value; // balance
		  
	      // Only add to currentBalance if in the past
	      if(date <= today) 
	        acct.currentBalance += value; 
	      
	      // Only status 20 counts toward the cleared balance, and every status except 40 counts
	      // toward the reconciling balance.
	      if(stat == AbstractTxn.STATUS_CLEARED)
	        acct.clearedBalance += value;
	      
	      if(stat != AbstractTxn.STATUS_UNRECONCILED) 
	        acct.reconcilingBalance += value;

	      // New (unconfirmed) downloaded transactions are left out of the confirmed balance.
	      if(!txn.isNew())
	        acct.confirmedBalance += value;
	  }
	
	  if (Main.DEBUG) {
		  long elapsed = System.currentTimeMillis() - startTime;
	      System.err.println("elapsed time: "+elapsed+" ms");
	  }
  }

  public final DateRange getDateBounds() {
    return txns.getDateBounds();
  }

  /**
   * Find the transaction whose payee matches the string given. This
   * looks for exact matches first, and only looks for <EM>starts with</EM>
   * matches if no exact match is found. If the string contains one or more
   * spaces, only the content prior to the first space is used for the
   * partial match.
   *
   * <p>If multiple transactions match, the most recent one (by date) is
   * found.
   */
  public synchronized ParentTxn findBestMatchByPayee(String payee, Account acct) {
    // A null or blank payee, or a null account, finds nothing.
    if (payee==null || acct==null || payee.trim().length()<=0) {
      return null;
    }

    payee = payee.trim();

    ParentTxn found = null;
    long bestDate = 0;

    for (int ii=txns.getSize()-1; ii>=0; ii--) {
      AbstractTxn txn = txns.getTxnAt(ii);
      // The test uses >=, and the loop runs from the end. Among equal dates, the match with the
      // lowest index wins.
      if (txn.getAccount()==acct &&
        txn.getDate()>=bestDate) {

	// We only want to match against ParentTxns (and not subclasses)
	// to keep from matching transfers
	Class tClass;
	// The class is looked up once and cached. An exact class compare then leaves out subclasses.
	if (parentTxnClass==null) {
	  tClass = parentTxnClass = loadClass("com.pelnovia.apps.md.model.ParentTxn");
	} else {
	  tClass = parentTxnClass;
	}
	
	if (txn.getClass()==tClass) {
	  if (txn.getDescription().equals(payee)) {
	    // Exact match
	    found = (ParentTxn)txn;
	    bestDate = txn.getDate();
	  }
	}
      }
    }
    if (found!=null) {
      return found;
    }

    // If there is no exact match, see if there is a match for the first
    // word of the payee.
    int idx = payee.indexOf(' ');
    // Only the first word is kept, so "Corner Store" becomes "CORNER". The match ignores case.
    if (idx>0) {
      payee = payee.substring(0, idx);
    }
    payee = payee.toUpperCase();
	// bestDate is still 0 here, because the first pass found nothing.
	for (int ii=txns.getSize()-1; ii>=0; ii--) {
	AbstractTxn txn = txns.getTxnAt(ii);
	if (txn.getAccount()==acct && txn.getDate()>=bestDate) {
	  // We only want to match against ParentTxns (and not subclasses)
	  // to keep from matching transfers
	  Class tClass;
	  if (parentTxnClass==null) {
	    tClass = parentTxnClass = loadClass("com.pelnovia.apps.md.model.ParentTxn");
	  } else {
	    tClass = parentTxnClass;
	  }
	  if (txn.getClass()==tClass) {
	    if (txn.getDescription().toUpperCase().startsWith(payee)) {
	      // Partial match
	      found = (ParentTxn)txn;
	      bestDate = txn.getDate();
	    }
	  }
	}
      }

      return found;
    }

  /**
   * Finds up to numMatches parent transactions whose description starts with the given text, one
   * per description (the most recent one). The given account's transactions are searched first;
   * only if none matches are the other accounts' transactions (except transfers to the account)
   * searched. New (unconfirmed) transactions are skipped. Returns null when nothing matches.
   */
  public ParentTxn[] matchPayee(Account account, String description, boolean caseSensitive, int numMatches) {
    if (!caseSensitive) description = description.toUpperCase(Locale.getDefault());

    TreeSet<ParentTxn> matches = new TreeSet<ParentTxn>(AccountUtil.DATE_THEN_AMOUNT_COMPARATOR);
    synchronized(this) {
      // Pass 0 only matches txns in the given account. Pass 1 matches txns in other accounts
      // that are not transfers to the given account.
      for (int pass=0; pass<2; pass++) {
        for (int ii=txns.getSize()-1; ii>=0; ii--) {
          AbstractTxn txn = txns.getTxnAt(ii);
          if ((pass == 0 && account != null && txn.getAccount() != account) ||
              (pass > 0 && account != null && txn.isTransferTo(account))) {
            continue;
          }
          if (txn.getClass() != ParentTxn.class || txn.isNew()) {
            continue;
          }
          if (matchDescription(description, txn.getDescription(), caseSensitive)) {
            // only one match per description is kept: the one with the latest date
            boolean alreadyHavePayee = false;
            ParentTxn matchToReplace = null;
            for (ParentTxn m : matches) {
              if (m.getDescription().equals(txn.getDescription())) {
                if (m.getDateInt() < txn.getDateInt()) {
                  matchToReplace = m;
                } else {
                  alreadyHavePayee = true;
                }
              }
            }
            if (matchToReplace != null) {
              matches.remove(matchToReplace);
              matches.add((ParentTxn)txn);
            } else if (!alreadyHavePayee) {
              matches.add((ParentTxn)txn);
              // drop the oldest one when there are too many
              if (matches.size() > numMatches) {
                matches.remove(matches.first());
              }
            }
          }
        }
        if (matches.size() > 0) break;
      }
    }
    return matches.isEmpty() ? null : matches.toArray(new ParentTxn[matches.size()]);
  }

  /**
   * Finds up to numMatches splits (of parents in the given account, or any account when it is
   * null) whose description starts with the given text. Returns null when nothing matches.
   */
  public SplitTxn[] matchSplitPayee(Account account, String description, boolean caseSensitive, int numMatches) {
    if (!caseSensitive) description = description.toUpperCase(Locale.getDefault());

    SplitTxn[] matches = null;
    int matchCount = 0;
    synchronized(this) {
      for (int ii=txns.getSize()-1; ii>=0 && matchCount < numMatches; ii--) {
        AbstractTxn txn = txns.getTxnAt(ii);
        if (account != null && txn.getAccount() != account) continue;

        if (txn.getClass() == ParentTxn.class) {
          ParentTxn ptxn = (ParentTxn)txn;
          for (int j=ptxn.getSplitCount()-1; j>=0 && matchCount < numMatches; j--) {
            SplitTxn split = ptxn.getSplit(j);
            if (split == null) continue;
            if (matchDescription(description, split.getDescription(), caseSensitive)) {
              if (matchCount == 0) matches = new SplitTxn[numMatches];
              matches[matchCount++] = split;
            }
          }
        } else if (txn.getClass() == SplitTxn.class && txn.getParentTxn() == null) {
          if (matchDescription(description, txn.getDescription(), caseSensitive)) {
            if (matchCount == 0) matches = new SplitTxn[numMatches];
            matches[matchCount++] = (SplitTxn)txn;
          }
        }
      }
    }
    // trim the array down to the number of matches found
    if (matchCount > 0 && matchCount < matches.length) {
      SplitTxn[] tmpMatches = new SplitTxn[matchCount];
      System.arraycopy(matches, 0, tmpMatches, 0, matchCount);
      matches = tmpMatches;
    }
    return matches;
  }

  /** A prefix test, so an empty matchStr matches every description. */
  private static boolean matchDescription(String matchStr, String possibleStr, boolean caseSensitive) {
    if (possibleStr == null) return false;
    if (caseSensitive) {
      return possibleStr.startsWith(matchStr);
    }
    return possibleStr.toUpperCase(Locale.getDefault()).startsWith(matchStr.toUpperCase(Locale.getDefault()));
  }

      public final AbstractTxn getTxnByID(long id)
      {
          return txns.getTxnByID(id);
      }

  /**
   * Returns a new Vector in reverse index order.
   */
  public final synchronized Vector getTxnsForAllAccounts() {
    return txns.getVector();
  }

  public final boolean hasTxnsForAccount(Account acct) {
    return txns.hasTxnsForAccount(acct);
  }

  /**
   * Builds a new set that shares the same transaction objects and keeps their order.
   */
  public synchronized TxnSet getTransactionsForAccount(Account acct) {
    TxnSet accountTxns = new TxnSet();
    for (int ii=0, len=txns.getSize(); ii<len; ++ii) {
      AbstractTxn txn = txns.getTxnAt(ii);
      if (txn.getAccount()==acct) {
	accountTxns.addTxn(txn);
      }
    }
    return accountTxns;
  }


  /**
   * Turns the checked lookup failure into an Error, so callers need no try block.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }


  public TransactionSet(RootAccount rootAccount) {
    this.rootAccount=rootAccount;
    txns = new TxnSet();
    listeners = new Vector();
  }

}
