package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a list of transactions obtained in an online
 * download.
 * NOTE: this list contains the properties it uses to store information
 * in a StreamTable.  It does not track differences between the cached
 * Txn objects and the StreamTables that represent the txns.  Any changes
 * should be made before the txn is added.
 */
public class OnlineTxnList {

  private StreamTable txnInfo = null;

  public StreamTable getInfo() {
    return this.txnInfo;
  }

  // return the list of stream tables representing online txns
  // if they don't exist, create them
  private synchronized StreamVector getTxns() {
    // If "txns" is missing or holds anything other than a StreamVector, a new empty vector
    // replaces it.
    Object o = txnInfo.get("txns");
    if((o != null)
            && (o instanceof StreamVector)) {
      return (StreamVector)o;
    }
    StreamVector v = new StreamVector();
    txnInfo.put("txns", v);
    return v;
  }

  public int getTxnCount() {
    return getTxns().size();
  }

  // cache StreamTable -> Txn associations to avoid duplicates
  private Hashtable cachedTxns;

  /**
   * Returns null for an out-of-range index or a non-table entry. The cache hands back the same
   * OnlineTxn for a given table on every call.
   */
  public synchronized OnlineTxn getTxn(int idx) {
    Vector v = getTxns();
    if((idx >= v.size()) || (idx < 0)) return null;
    Object o = v.elementAt(idx);
    if((o == null) || !(o instanceof StreamTable)) return null;

    // return the cached txn, if there is one
    if(cachedTxns.containsKey(o)) {
      return (OnlineTxn)cachedTxns.get(o);
    }
    // else, cache it
    cachedTxns.put(o, new OnlineTxn(this, (StreamTable)o));
    return (OnlineTxn)cachedTxns.get(o);
  }

  // look for this txn
  public synchronized int indexOf(OnlineTxn t) {
    Vector v = getTxns();
    // Matching uses isSameAs, so a different object with the same FI txn id counts as found.
    for(int i=(v.size()-1); i>=0; i--) {
      OnlineTxn t1 = getTxn(i);
      if(t1.isSameAs(t)) {
        return i;
      }
    }
    return -1;
  }

  public synchronized void removeTxn(int idx) {
    Vector v = getTxns();
    if((idx >= 0) && (idx < v.size())) {
      Object o = v.elementAt(idx);
      // Drops the cache entry so the cache does not keep a table that is no longer in the list.
      if(cachedTxns.containsKey(o)) cachedTxns.remove(o);
      v.removeElementAt(idx);
      setDirty();
    }
  }

  public synchronized boolean removeTxn(OnlineTxn t) {
    getTxns();
    int idx = indexOf(t);
    if(idx >= 0) {
      removeTxn(idx);
      return true;
    }
    return false;  // not found
  }


  /**
   * The txn is not added to the list. Set its fields before addNewTxn, because the list does not
   * track later changes.
   */
  /**
   * Sorts the transactions by date (posted, else initiated), oldest first.
   */
  public synchronized void sortTransactions() {
    StreamVector v = getTxns();
    java.util.ArrayList<OnlineTxn> sorted = new java.util.ArrayList<OnlineTxn>();
    for(int i=0; i<v.size(); i++) {
      OnlineTxn t = getTxn(i);
      if(t != null) sorted.add(t);
    }
    java.util.Collections.sort(sorted, new java.util.Comparator<OnlineTxn>() {
      public int compare(OnlineTxn t1, OnlineTxn t2) {
        return t1.getDate() - t2.getDate();
      }
    });
    v.removeAllElements();
    for(OnlineTxn t : sorted) {
      v.addElement(t.getTable());
    }
    setDirty();
  }

  public synchronized OnlineTxn newTxn() {
    return new OnlineTxn(this, new StreamTable());
  }

  public synchronized void addNewTxn(OnlineTxn txn) {
    StreamVector v = getTxns();

    // A txn whose FI id already appears in this list is not added. The rejection is silent unless
    // Main.DEBUG is on.
    if(indexOf(txn) < 0) {
      txn.setTxnList(this);
      v.addElement(txn.getTable());
      cachedTxns.put(txn.getTable(), txn);
      setDirty();
    } else {
      if(Main.DEBUG) {
        System.err.println("Warning: tried to add online txn to list more than once!");
        System.err.println(" txn: " + txn);
        System.err.println("list: " + getTxns());
      }
    }
  }

  private boolean dirty = false;
  private Vector listeners = null;

  void notifyOnlineListeners() {
    for(int i=0; (listeners != null) && (i<listeners.size()); i++) {
      OnlineTxnListener l = (OnlineTxnListener)listeners.elementAt(i);
      l.onlineTxnsModified(this);
    }
  }

  public synchronized void addListener(OnlineTxnListener l) {
    if(listeners == null) listeners = new Vector();
    listeners.addElement(l);
  }

  public void removeListener(OnlineTxnListener l) {
    if(listeners == null) return;
    listeners.removeElement(l);
  }

  /**
   * Every change notifies all listeners, even when the list was already dirty.
   */
  void setDirty() { dirty = true; notifyOnlineListeners(); }
  boolean isDirty() { return dirty; }
  void resetDirtyFlags() { dirty = false; }

  public OnlineTxnList(StreamTable t) {
    this.txnInfo = t;
    cachedTxns = new Hashtable();
  }
}
