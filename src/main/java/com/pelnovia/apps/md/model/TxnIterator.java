package com.pelnovia.apps.md.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks every transaction of a TransactionSet, from the last entry to the first. A parent
 * with more than one split is not returned itself: instead each of its splits is returned once
 * more as seen from the parent's account, so that every value comes paired with exactly one
 * account on the other side. Parents with a single split, and all splits, are returned as they
 * are.
 */
public class TxnIterator implements Iterator<Txn>
{
  private final AbstractTxn[] txns;
  private int txnIdx;
  private ParentTxn splitParent = null;
  private int splitIdx = 0;

  public TxnIterator(TransactionSet txnSet) {
    this.txns = txnSet.getAllTxns().toArray();
    this.txnIdx = this.txns.length - 1;
  }

  @Override
  public boolean hasNext() {
    return (splitParent != null && splitIdx < splitParent.getSplitCount()) || txnIdx >= 0;
  }

  @Override
  public Txn next() {
    if (splitParent != null) {
      if (splitIdx < splitParent.getSplitCount()) {
        return splitParent.getSplit(splitIdx++).getFlipSide();
      }
      splitParent = null;
    }
    if (txnIdx < 0) {
      throw new NoSuchElementException();
    }
    AbstractTxn txn = txns[txnIdx--];
    if (txn instanceof ParentTxn && ((ParentTxn) txn).getSplitCount() > 1) {
      splitParent = (ParentTxn) txn;
      splitIdx = 0;
      return splitParent.getSplit(splitIdx++).getFlipSide();
    }
    return txn;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
