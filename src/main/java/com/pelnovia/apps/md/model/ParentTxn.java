/*
 * Holds one register transaction whose value is the sum of its splits, with dates kept as YYYYMMDD
 * ints and the entry time in milliseconds. Splits live in an array that is replaced by a copy on
 * every add or remove. Removing a split that already has an id (>= 0) also records it in
 * removedSplits until clearRemovedSplits is called. Setters mark the transaction dirty when a
 * value changes. duplicate, createNew and takeValuesFrom let an editor work on a copy and then
 * write it back, matching splits by id.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

import java.util.Date;

public final class ParentTxn extends AbstractTxn {
  // dates are kept as ints taken as YYYYMMDD
  private int date, taxDate;
  /**
   * Milliseconds; both the constructor and setDateEntered replace 0 with the current time.
   */
  private long dateEntered;
  private String checkNumber;
  /**
   * Null until the first addSplit; the count methods and getSplit treat null as no splits.
   */
  private SplitTxn splits[];

  private String memo;

  // track deleted splits
  private SplitTxn[] removedSplits = null;

  /**
   * Converts the stored YYYYMMDD int back into a millisecond time through Util.
   */
  public final long getDate() { return Util.convertIntDateToLong(date).getTime(); }

  public final void setDate(long s) {
    setDateInt(Util.convertLongDateToInt(s));
  }

  public final int getDateInt() { return date; }

  public final void setDateInt(int s) {
    // Dirties only when the value changes, so setting the same date again leaves a clean txn
    // clean.
    if(s != date) setDirty();
    date = s;
  }

  public final long getTaxDate() { return Util.convertIntDateToLong(taxDate).getTime(); }

  public final int getTaxDateInt() { return taxDate; }

  public final void setTaxDateInt(int s) {
    if(s != taxDate) setDirty();
    taxDate = s;
  }

  /**
   * An Address object is essentially a "Rolodex" card of information.  It is currently attached to the
   * parent transaction.
   * @return AddressBook.AddressEntry
   * @see AddressBook
   */
  public AddressBook.AddressEntry getAddress()
  {
    AddressBook.AddressEntry address = null;
    // An empty string and an absent tag both mean no address, and setAddress(null) writes the
    // empty string. A non-numeric tag makes parseInt throw NumberFormatException.
    if (getTag("addressID") != null && !getTag("addressID").equals(""))  {
      int id = Integer.parseInt(getTag("addressID"));
      // The entry is looked up by id in the root account's address book, so the txn needs an
      // account.
      address = getAccount().getRootAccount().getAddressBook().getEntryWithID(id);
    }
    return address;
  }

  public void setAddress(AddressBook.AddressEntry address)
  {
    if (address == null) {
      setTag("addressID", "");
    }
    else {
      setTag("addressID", String.valueOf(address.getID()));
    }
  }

  public final void setTaxDate(long s) {
    setTaxDateInt(Util.convertLongDateToInt(s));
  }

  public final long getDateEntered() { return dateEntered; }

  public final void setDateEntered(long s) {
    // 0 stands for now and is substituted before the change test, so the txn is dirtied only if
    // the resulting time differs.
    if (s == 0) s = System.currentTimeMillis();
    if(s != dateEntered) setDirty();
    dateEntered = s;
  }

  public final int getOtherTxnCount() {
    return (splits == null) ? 0 : splits.length;
  }

  public final ParentTxn getParentTxn() { return this; }
  /**
   * No range check: splits must be non-null and i within 0 to getOtherTxnCount()-1, or an
   * exception is thrown.
   */
  public final AbstractTxn getOtherTxn(int i) { return splits[i]; }

  public final synchronized boolean isTransferTo(Account a) {
    for(int i=0; i<getSplitCount(); i++) {
      if(getSplit(i).getAccount().equals(a)) return true;
    }
    return false;
  }

  public final long getValue() {
    // Sums the split amounts. For example, splits of -500 and 200 give -300, and no splits gives
    // 0.
    long val = 0;
    for(int i=0; ((splits!=null) && (i<splits.length)); i++) {
      val += splits[i].amount;
    }
    return val;
  }

  public final String getCheckNumber() { return checkNumber; }

  public final void setCheckNumber(String s) {
    // A null number always dirties the txn, even if the old number was null too.
    if((s == null) || (!s.equals(checkNumber))) setDirty();
    checkNumber = s;
  }

  public final String getMemo() { return memo; }
  public final void setMemo(String s) {
    if((s == null) || (!s.equals(memo))) setDirty();
    // Interned so identical memos share one string; null is kept as null.
    memo = ((s == null) ? s : s.intern());
  }

  /* The getters and setters for specific tags */

  public final String getTransferType() {
    String temp = getTag("xfer_type");
    // An absent tag reads as "xfrtp_bank".
    return ((temp == null) ? "xfrtp_bank" : temp);
  }

  public final void setTransferType(String s) {
    setTag("xfer_type", s);
  }

  /* The various methods for accessing and changing splits */

  public final synchronized void addSplit(SplitTxn s) {
    // The txn is dirtied and s reparented even when s is already present; takeValuesFrom relies on
    // this to re-add the splits it keeps.
    setDirty();
    s.setParentTxn(this);
    if(splits != null) {
      boolean missing = true;
      for(int i=0; i<splits.length; i++) {
        // Tests identity, not id, so a different object with the same id is appended as another
        // split.
        if(splits[i] == s) {
          missing = false;
          break;
        }
      }
      if(missing) {
        SplitTxn tmp[] = new SplitTxn[splits.length + 1];
        System.arraycopy(splits, 0, tmp, 0, splits.length);
        tmp[splits.length] = s;
        splits = tmp;
      }
    } else {
      splits = new SplitTxn[]{s};
    }
  }

  public final SplitTxn getSplit(int index) {
    // Out of range, or no splits at all, gives null rather than an exception.
    if((splits == null) || (index < 0) || (index > (splits.length - 1))) return null;
    return splits[index];
  }

  public final int getSplitCount() {
    return (splits == null) ? 0 : splits.length;
  }

  final SplitTxn getRemovedSplit(int index) {
    // No range check; index must be below getRemovedSplitCount().
    return removedSplits[index];
  }

  final int getRemovedSplitCount() {
    return (removedSplits == null) ? 0 : removedSplits.length;
  }

  final void clearRemovedSplits() {
    removedSplits = null;
  }

  public final synchronized boolean removeSplit(int index) {
    if((splits == null) || (index < 0) || (index >= splits.length)) return false;
    SplitTxn tmp[] = new SplitTxn[splits.length - 1];
    System.arraycopy(splits, 0, tmp, 0, index);
    System.arraycopy(splits, index+1, tmp, index, (splits.length-index-1));
    // Only splits with an id (>= 0) are remembered, and one with a negative id is simply dropped.
    // For example, removing B(-1) from [A(7), B(-1)] leaves removedSplits unchanged, while
    // removing A afterwards records A.
    if(splits[index].getTxnId() >= 0) {
      if(removedSplits == null) {
        removedSplits = new SplitTxn[]{splits[index]};
      } else {
        SplitTxn tmp2[] = new SplitTxn[removedSplits.length + 1];
        System.arraycopy(removedSplits, 0, tmp2, 0, removedSplits.length);
        tmp2[removedSplits.length] = splits[index];
        removedSplits = tmp2;
      }
    }
    splits = tmp;
    return true;
  }

  public final synchronized boolean removeSplit(SplitTxn txn) {
    // indexOfSplit gives -1 when the split is not found; removeSplit(int) rejects -1, so this
    // returns false.
    return removeSplit(indexOfSplit(txn));
  }

  public final synchronized int indexOfSplit(SplitTxn txn) {
    long txn_id = txn.getTxnId();
    for(int i=0; (splits != null) && (i < splits.length); i++) {
      // A split without an id (negative) matches only the same object. Any other split matches the
      // split with the same id, so a duplicate still finds its original.
      boolean result = ((txn_id < 0) ? (txn == splits[i])
                                     : (splits[i].getTxnId() == txn_id));
      if(result) return i;
    }
    return -1;
  }

  /* Cloning and copying methods */

  /** Note: this will copy the DIRTY flag state as well! */
  public final synchronized ParentTxn duplicate() {
    // The int dates widen to the long-date constructor, which by its comment keeps YYYYMMDD values
    // as they are. That constructor also writes the address tag, which the copied tags below
    // replace.
    ParentTxn p = new ParentTxn(getDateInt(), getTaxDateInt(), getDateEntered(),
                                getCheckNumber(), getAccount(),
                                getDescription(), getMemo(),
                                getTxnId(), getStatus(), getAddress());
    for(int i=0; i<getSplitCount(); i++) {
      p.addSplit(getSplit(i).duplicate(p));
    }
    // the tags go with it, as takeValuesFrom takes them back from an edited duplicate
    p.setTags(getTags() == null ? null : getTags().duplicate());
    // Set last because addSplit above has already marked the copy dirty.
    if(isDirty()) p.setDirty();
    else          p.resetDirty();
    return p;
  }

  public final synchronized ParentTxn createNew() {
    ParentTxn p = duplicate();
    // Ids of -1 make the copy and each of its splits count as new: indexOfSplit matches them by
    // identity, and removeSplit records none of them.
    p.setTxnId(-1);
    for(int i=0; i<p.getSplitCount(); i++) {
      p.getSplit(i).setTxnId(-1);
    }
    return p;
  }

  /**
   * Takes over every value of the other transaction (dates, check number, account, description,
   * memo, status, tags) and its splits. Splits with the id of one of ours update that split in
   * place; the others are added as copies, and our splits that the other lacks are removed.
   */
  public final synchronized void takeValuesFrom(ParentTxn other) {
    setDateInt(other.getDateInt());
    setTaxDateInt(other.getTaxDateInt());
    setDateEntered(other.getDateEntered());
    setCheckNumber(other.getCheckNumber());
    setAccount(other.getAccount());
    setDescription(other.getDescription());
    setMemo(other.getMemo());
    setStatus(other.getStatus());
    setTags(other.getTags() == null ? null : other.getTags().duplicate());
    setDirty();

    // For example, if ours is [A(1), B(2)] and the other is [B'(2), C(-1)], B takes the values of
    // B', C is copied with id -1, and A is removed into removedSplits. The result is [B, copy of
    // C].
    SplitTxn newSplits[] = new SplitTxn[other.getSplitCount()];
    for(int i=0; i<other.getSplitCount(); i++) {
      SplitTxn otherSplit = other.getSplit(i);
      SplitTxn mySplit = null;
      // An other split without an id skips the search and always becomes a new copy.
      for(int j=0; otherSplit.getTxnId() >= 0 && j<getSplitCount(); j++) {
        if(getSplit(j).getTxnId() == otherSplit.getTxnId()) {
          mySplit = getSplit(j);
          break;
        }
      }
      if(mySplit == null) {
        mySplit = otherSplit.duplicate(this);
        // a new split of this transaction: it gets a new id when the change is recorded
        mySplit.setTxnId(-1);
        mySplit.setDirty();
      } else {
        mySplit.takeValuesFrom(otherSplit);
      }
      newSplits[i] = mySplit;
    }
    // Walks backwards so that removing index j does not shift the indices still to be checked.
    for(int j=getSplitCount()-1; j>=0; j--) {
      boolean kept = false;
      for(int i=0; i<newSplits.length; i++) {
        if(newSplits[i] == getSplit(j)) kept = true;
      }
      if(!kept) removeSplit(j);
    }
    for(int i=0; i<newSplits.length; i++) {
      // Kept splits are already present and are only reparented; new copies are appended after
      // them, so the order follows ours, not the other's.
      addSplit(newSplits[i]);
    }
  }


  /** Like toString, with each split on a line of its own. */
  public String toMultilineString() {
    // Locked so the splits cannot change while the text is built.
    synchronized(this) {
      StringBuffer sb = new StringBuffer("ParentTxn(" + getTxnId() + "): ");
      sb.append("val=").append(getValue()).append("; ");
      sb.append("date=").append(getDateInt()).append("; ");
      sb.append("chk=").append(getCheckNumber()).append("; ");
      sb.append("desc=").append(getDescription()).append("; ");
      sb.append("stat=").append(getStatusChar()).append("; ");
      sb.append("acct=").append(getAccount()).append("; ");
      if(isDirty()) sb.append("(dirty)");
      for(int i=0; i<getSplitCount(); i++) {
        sb.append("\n   ").append(getSplit(i));
      }
      return sb.toString();
    }
  }

  public String toString() {
    synchronized(this) {
      StringBuffer text = new StringBuffer("[ParentTxn(");
      text.append(getTxnId());
      text.append(") ");
      text.append("desc=");
      text.append(getDescription());
      text.append("; ");
      text.append("val=");
      text.append(getValue());
      text.append("; ");
      text.append("stat=");
      text.append(getStatusChar());
      text.append("; ");
      text.append("#splits=");
      text.append(getSplitCount());
      text.append("; ");
      text.append("chk=");
      text.append(getCheckNumber());
      text.append("; ");
      text.append("acct=");
      text.append(getAccount());
      text.append("; ");
      text.append("date=");
      text.append(getDateInt());
      text.append("; ");
      if(isDirty()) text.append("dirty; ");
      text.append("splits=");
      for(int i=0; i<getSplitCount(); i++) {
        text.append(String.valueOf(getSplit(i)));
        text.append(", ");
      }
      text.append("; ]");
      return text.toString();
    }
  }

  /* The constructor */

  /**
   * Dates given as longs are time stamps in milliseconds (an int date YYYYMMDD passed as a long
   * is kept as it is).
   */
  public ParentTxn(final long date,    final long taxDate,
                   long dateEntered,   final String checkNumber,
                   final Account a,    final String description,
                   final String memo,  final long txnId,
                   final byte status)
  {
    // Converts both stamps to YYYYMMDD ints before delegating to the int constructor.
    this(Util.convertLongDateToInt(date), Util.convertLongDateToInt(taxDate), dateEntered,
         checkNumber, a, description, memo, txnId, status);
  }

  /**
   * Dates given as ints are taken as YYYYMMDD.
   */
  public ParentTxn(final int date,     final int taxDate,
                   long dateEntered,   final String checkNumber,
                   final Account a,    final String description,
                   final String memo,  final long txnId,
                   final byte status)
  {
    super(a, description, txnId, status);
    this.date = date;
    this.taxDate = taxDate;

    // 0 means now, as in setDateEntered.
    if (dateEntered == 0)
      dateEntered = System.currentTimeMillis();
    this.dateEntered = dateEntered;

    // Interned like in setMemo; null stays null.
    this.checkNumber = ((checkNumber == null) ? checkNumber : checkNumber.intern());
    this.memo = ((memo == null) ? memo : memo.intern());
  }

  public ParentTxn(final long date,    final long taxDate,
                   long dateEntered,   final String checkNumber,
                   final Account a,    final String description,
                   final String memo,  final long txnId,
                   final byte status,  final AddressBook.AddressEntry address)
    {
      this(date, taxDate, dateEntered, checkNumber, a, description,
        memo, txnId, status);

      // Runs after construction and writes the addressID tag; a null address stores an empty tag.
      this.setAddress(address);
    }

}
