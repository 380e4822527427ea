/*
 * Holds transactions in a growable array whose first numTxns slots are live, with an optional
 * parallel array of running balances. Entries are added, inserted, replaced, swapped and removed
 * by index or by reference identity, shifting later entries so the live slots stay contiguous.
 * Balances are written only by recalcBalances, once setHoldBalances(true) has allocated them. The
 * iterator and enumerator walk from the last index down to 0.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.DateRange;

import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class TxnSet implements Iterable<AbstractTxn> {
  private AbstractTxn[] txns;
  /**
   * Indexed like txns; null unless setHoldBalances(true) was called, and grown together with txns.
   */
  private long[] balances = null;
  private int numTxns;

  public TxnSet() {
    this(null, 0);
  }

  /**
   * Copies the first min(length, numTxns) references into a new array of equal length, sharing the
   * transaction objects but not the array; a null array gives an empty set with capacity 50.
   */
  public TxnSet(AbstractTxn[] txnArray, int numTxns) {
    if (txnArray == null) {
      this.txns = new AbstractTxn[50];
      numTxns = 0;
    } else {
      this.txns = new AbstractTxn[txnArray.length];
      System.arraycopy(txnArray, 0, this.txns, 0, Math.min(txnArray.length, numTxns));
      this.numTxns = numTxns;
    }
  }

  public void removeAll(Collection<AbstractTxn> c) {
    for (AbstractTxn txn : c) {
      this.removeTxn(txn);
    }
  }

  /**
   * Nulls the used slots so their references are dropped; capacity and any balances are kept.
   */
  public synchronized void removeAllTxns() {
    for (int i = this.numTxns - 1; i >= 0; --i)
      this.txns[i] = null; 
    this.numTxns = 0;
  }

  public synchronized void setHoldBalances(boolean trackBalances) {
    if (trackBalances) {
      if (this.balances == null)
        this.balances = new long[this.txns.length]; 
    } else {
      this.balances = null;
    } 
  }

  /**
   * Stores the cumulative sum of getValue() from startBalance at each index, negated if asked:
   * start 100 with values 20 and -5 gives 120 and 115, or -120 and -115. Does nothing while
   * balances are not held.
   */
  public final synchronized void recalcBalances(long startBalance, boolean negateBalances) {
    if (this.balances == null)
      return; 
    int sz = this.numTxns;
    long runningBalance = startBalance;
    if (negateBalances) {
      for (int i = 0; i < sz; i++) {
        AbstractTxn txn = this.txns[i];
        long val = txn.getValue();
        runningBalance += val;
        this.balances[i] = -runningBalance;
      } 
    } else {
      for (int i = 0; i < sz; i++) {
        AbstractTxn txn = this.txns[i];
        long val = txn.getValue();
        runningBalance += val;
        this.balances[i] = runningBalance;
      } 
    } 
  }

  /**
   * Not checked against numTxns, so an index within capacity but past the count returns whatever
   * that slot holds.
   */
  public final AbstractTxn getTxnAt(int i) {
    return this.txns[i];
  }

  /**
   * Returns 0 whenever balances are not held, otherwise the value from the last recalcBalances.
   */
  public final long getBalanceAt(int i) {
    return (this.balances == null) ? 0L : this.balances[i];
  }

  public AbstractTxn getTxn(int i) {
    if (i >= this.numTxns)
      throw new ArrayIndexOutOfBoundsException(i + " >= " + this.numTxns); 
    return this.txns[i];
  }

  public AbstractTxn getTxnByID(long txnID) {
    for (int i = this.numTxns - 1; i >= 0; --i) {
      if (this.txns[i].getTxnId() == txnID)
        return this.txns[i]; 
    } 
    return null;
  }

  /**
   * On an empty set this reads index -1 and throws ArrayIndexOutOfBoundsException.
   */
  public AbstractTxn getLastTxn() {
    return getTxnAt(this.numTxns - 1);
  }

  public final int indexOf(AbstractTxn txn) {
    for (int i = this.numTxns - 1; i >= 0; --i) {
      if (this.txns[i] == txn)
        return i; 
    } 
    return -1;
  }

  /**
   * Doubles capacity once only one free slot remains: 49 entries in 50 slots grow to 100 before
   * the new entry lands at index 49. Balances, if held, are copied to the same length.
   */
  public final synchronized void addTxn(AbstractTxn txn) {
    if (this.numTxns >= this.txns.length - 1) {
      AbstractTxn[] newTxns = new AbstractTxn[this.txns.length * 2];
      System.arraycopy(this.txns, 0, newTxns, 0, this.numTxns);
      if (this.balances != null) {
        long[] newBalances = new long[newTxns.length];
        System.arraycopy(this.balances, 0, newBalances, 0, this.numTxns);
        this.balances = newBalances;
      } 
      this.txns = newTxns;
    } 
    this.txns[this.numTxns++] = txn;
  }

  public final synchronized void setTxnAt(AbstractTxn txn, int index) {
    if (index < 0 || index >= this.numTxns)
      throw new ArrayIndexOutOfBoundsException(index); 
    this.txns[index] = txn;
  }

  /**
   * index may equal numTxns to append; capacity doubles only when every slot is used, then the
   * entries from index upward shift right by one.
   */
  public final synchronized void insertTxnAt(AbstractTxn txn, int index) {
    int newcount = this.numTxns + 1;
    if (index >= newcount)
      throw new ArrayIndexOutOfBoundsException(index + " > " + this.numTxns); 
    if (newcount > this.txns.length) {
      AbstractTxn[] newTxns = new AbstractTxn[this.txns.length * 2];
      System.arraycopy(this.txns, 0, newTxns, 0, this.numTxns);
      if (this.balances != null) {
        long[] newBalances = new long[newTxns.length];
        System.arraycopy(this.balances, 0, newBalances, 0, this.numTxns);
        this.balances = newBalances;
      } 
      this.txns = newTxns;
    } 
    System.arraycopy(this.txns, index, this.txns, index + 1, this.numTxns - index);
    this.txns[index] = txn;
    this.numTxns++;
  }

  public final synchronized boolean contains(AbstractTxn txn) {
    for (int i = this.numTxns - 1; i >= 0; --i) {
      if (this.txns[i] == txn)
        return true; 
    } 
    return false;
  }

  public final synchronized void removeTxnAt(int i) {
    if (i >= this.numTxns)
      throw new ArrayIndexOutOfBoundsException(i + " >= " + this.numTxns); 
    int j = this.numTxns - i - 1;
    if (j > 0)
      System.arraycopy(this.txns, i + 1, this.txns, i, j); 
    this.txns[--this.numTxns] = null;
  }

  /**
   * Matches by reference, scanning from the end, and removes only the last occurrence; returns
   * false if absent.
   */
  public final synchronized boolean removeTxn(AbstractTxn txn) {
    for (int i = this.numTxns - 1; i >= 0; --i) {
      if (txn == this.txns[i]) {
        int j = this.numTxns - i - 1;
        if (j > 0)
          System.arraycopy(this.txns, i + 1, this.txns, i, j); 
        this.txns[--this.numTxns] = null;
        return true;
      } 
    } 
    return false;
  }

  public final void swap(int index1, int index2) {
    if (index1 >= this.numTxns)
      throw new ArrayIndexOutOfBoundsException(index1 + " >= " + this.numTxns); 
    if (index2 >= this.numTxns)
      throw new ArrayIndexOutOfBoundsException(index2 + " >= " + this.numTxns); 
    AbstractTxn tmp = this.txns[index1];
    this.txns[index1] = this.txns[index2];
    this.txns[index2] = tmp;
  }

  public final int getSize() {
    return this.numTxns;
  }

  public final boolean hasTxnsForAccount(Account acct) {
    for (int i = this.numTxns - 1; i >= 0; --i) {
      if (this.txns[i].getAccount() == acct)
        return true; 
    } 
    return false;
  }

  /**
   * An empty set returns a range whose two ends are both the current date; otherwise the range
   * spans the smallest and largest getDateInt values.
   */
  public final synchronized DateRange getDateBounds() {
    if (this.numTxns <= 0) {
      Date date = new Date();
      return new DateRange(date, date);
    } 
    int min = this.txns[0].getDateInt();
    int max = this.txns[0].getDateInt();
    for (int i = this.numTxns - 1; i >= 0; --i) {
      int tmp = this.txns[i].getDateInt();
      if (tmp > max)
        max = tmp; 
      if (tmp < min)
        min = tmp; 
    } 
    return new DateRange(min, max);
  }

  @Override
  public Iterator<AbstractTxn> iterator() {
    return new TxnIterator();
  }

  public final Enumeration<AbstractTxn> getAllTxns() {
    return new TransactionEnumerator();
  }

  /**
   * The copy keeps this capacity and shares the transaction objects; balances are not copied.
   */
  public final synchronized TxnSet cloneTxns() {
    return new TxnSet(this.txns, this.numTxns);
  }

  public final synchronized AbstractTxn[] toArray() {
    AbstractTxn[] txnArray = new AbstractTxn[this.numTxns];
    System.arraycopy(this.txns, 0, txnArray, 0, this.numTxns);
    return txnArray;
  }

  /**
   * Filled from the last index down, so the Vector holds entries in reverse order.
   */
  public final Vector<AbstractTxn> getVector() {
    Vector<AbstractTxn> v = new Vector<AbstractTxn>(this.numTxns);
    for (int i = this.numTxns - 1; i >= 0; --i)
      v.addElement(this.txns[i]); 
    return v;
  }

  /**
   * Walks from numTxns-1 down to 0; removal through it is unsupported.
   */
  private class TxnIterator implements Iterator<AbstractTxn> {
    private int currentIdx;
    TxnIterator() {
      this.currentIdx = TxnSet.this.numTxns - 1;
    }

    @Override
    public boolean hasNext() {
      return (this.currentIdx >= 0);
    }

    @Override
    public AbstractTxn next() {
      // Steps down past indexes no longer in use if the set shrank since this iterator was made.
      while (this.currentIdx >= numTxns)
        --this.currentIdx; 
      return txns[this.currentIdx--];
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  private class TransactionEnumerator implements Enumeration<AbstractTxn> {
    private int currentIdx;

    TransactionEnumerator() {
      this.currentIdx = TxnSet.this.numTxns - 1;
    }

    @Override
    public boolean hasMoreElements() {
      return (this.currentIdx >= 0);
    }

    @Override
    public AbstractTxn nextElement() {
      while (this.currentIdx >= TxnSet.this.numTxns)
        --this.currentIdx; 
      return TxnSet.this.txns[this.currentIdx--];
    }
  }
}
