package com.pelnovia.apps.md.model;

import com.pelnovia.util.StringUtils;

/**
 * Anything that can be stored in an Account object.
 */
public abstract class AbstractTxn implements Txn
{
  //Use these values for things like transaction reconciled state.
  public final static byte STATUS_CLEARED = 20;

  public final static byte STATUS_RECONCILING = 30;

  public final static byte STATUS_UNRECONCILED = 40;

  //Transaction types
  public final static int BANK_TRANSACTION_TYPE = 0;

  public final static int SPLIT_TRANSACTION_TYPE = 1;

  public final static String TRANSFER_TYPE_BANK = "xfrtp_bank";

  public final static String TRANSFER_TYPE_BUYSELL = "xfrtp_buysell";

  public final static String TRANSFER_TYPE_SHORTCOVER = "xfrtp_shortcover";

  public final static String TRANSFER_TYPE_BUYSELLXFR = "xfrtp_buysellxfr";

  public final static String TRANSFER_TYPE_DIVIDEND = "xfrtp_dividend";

  public final static String TRANSFER_TYPE_DIVIDENDXFR = "xfrtp_dividendxfr";

  public final static String TAG_FITID_PREFIX = "ol_fitid_";

  // Tag key for the QIF import session number
  public final static String TAG_QIF_IMPORT_SESSION = "qif_sn";

  // Tag key marking a downloaded transaction that the user has not yet looked at
  public final static String TAG_IS_NEW = "ol_new";

  // Tag key for the id of the financial institution a transaction was downloaded from
  public final static String TAG_FIID = "ol_fiid";

  //Transaction ID
  private long txnId = -1;

  //Transaction status
  private byte status;

  //Accounting entity this txn belongs to
  private Account account;

  //A holder for a transaction description
  private String description;

  //Set when anything about this transaction changes
  private boolean dirty;

  //Optional tags for adding user specific information
  private TagSet tags = null;

  public abstract long getDate();

  public abstract long getDateEntered();

  public abstract long getTaxDate();

  /** The date of this transaction as an int, taken as YYYYMMDD. */
  public abstract int getDateInt();

  public abstract int getTaxDateInt();

  public abstract long getValue();

  /**
   * Returns the ParentTxn associated with this transaction.
   */
  public abstract ParentTxn getParentTxn();

  /**
   * Returns the number of other transactions associated with this one.
   */
  public abstract int getOtherTxnCount();

  public abstract AbstractTxn getOtherTxn(int i);

  /**
   * Check to see if the Transaction is a transfer to the account specified.
   */
  public abstract boolean isTransferTo (Account account);

  /**
   * Get the transfer type for the transaction.
   */
  public abstract String getTransferType ();

  /**
   * Get the transaction id for this transaction.
   *
   * @return The transaction id.
   */
  public final long getTxnId()
  {
    return this.txnId;
  }

  /**
   * Set the transaction id for this transaction.
   *
   * @param txnId The transaction id.
   */
  void setTxnId(final long txnId)
  {
    // The transaction is marked dirty only when the value actually changes, and the same holds for
    // the other setters.
    if (txnId != this.txnId) {
      setDirty();
    }

    this.txnId = txnId;
  }

  /**
   * Get the parent account for this transaction.
   *
   * @return The parent account.
   */
  public final Account getAccount()
  {
    return this.account;
  }

  /**
   * Set the parent account for this txn.
   *
   * @param account The parent account.
   */
  public final void setAccount(final Account account)
  {
    if (account != this.account) {
      setDirty();
    }

    this.account = account;
  }

  /**
   * Get the transaction description.
   *
   * @return The transaction description.
   */
  public final String getDescription()
  {
    return this.description;
  }

  /**
   * Set the description that someone choose for this transaction.
   *
   * @param description The transaction description.
   */
  public final void setDescription(String description)
  {
    // Passing null always marks the transaction dirty, even when the description is already null.
    if (description == null || !description.equals(this.description)) {
      setDirty();
    }

    if (description != null) {
      // Interned so that repeated descriptions share one String. The constructor stores its
      // description without interning.
      description = description.intern();
    }

    this.description = description;
  }

  /**
   * Get the status char for the transaction status.
   *
   * @return The status character.
   */
  public final char getStatusChar()
  {
    // Any status outside the three constants, including a never-set 0, maps to '?'.
    switch (this.status) {
    case AbstractTxn.STATUS_CLEARED:
      return 'X';
    case AbstractTxn.STATUS_RECONCILING:
      return 'x';
    case AbstractTxn.STATUS_UNRECONCILED:
      return ' ';
    default:
      return '?';
    }
  }

  /**
   * Returns the internally stored status.
   */
  public final byte getStatus()
  {
    return this.status;
  }

  /**
   * Set the reconciled status of the transaction.
   * Use one of the STATUS constants in the AbstractTxn class.
   *
   * @param status The transaction status.
   */
  public final void setStatus(final byte status)
  {
    if (status != this.status) {
      setDirty();
    }

    this.status = status;
  }

  /**
   * This is a holder for a transaction type like Debit or Check.
   * This is different then the getTransferType since that method
   * returns a descriptor for the other account referenced in the
   * transaction.
   *
   * @return A String type description.
   */
  public abstract String getCheckNumber();

  /**
   * Get the check number as an integer.
   *
   * @return The check number as an integer. If invalid or undefined, zero
   *         will be returned.
   */
  public int getCheckNumAsInt()
  {
    final String checkNumber = getCheckNumber();

    // Both null and empty check numbers give 0, as the javadoc promises.
    if (checkNumber == null || checkNumber.length() <= 0) {
      return 0;
    }

    if (!StringUtils.isInteger(checkNumber)) {
      return 0;
    }

    try {
      // A value can pass isInteger and still overflow an int, e.g. "99999999999". That lands in
      // the catch and also gives 0.
      return Integer.parseInt(checkNumber);
    }
    catch (final Exception exc) {
      return 0;
    }
  }

  /**
   * Get the FID of this txn if it was downloaded. Otherwise it just
   * returns null.
   *
   * @param index the index of the FID that we want
   * @return The FID of the downloaded transaction or null if undefined
   */
  public final String getFiTxnId(final int index)
  {
    // The key is the prefix plus the index, e.g. index 2 gives "ol_fitid_2". The result is null
    // when no tags exist.
    return getTag(TAG_FITID_PREFIX + index);
  }

  /**
   * Same as setTag(TAG_FITID_PREFIX + index, fiId.trim());
   */
  public final void setFiTxnId(final int index, final String fiId)
  {
    // fiId must not be null, since trim would throw. Surrounding whitespace is stripped before
    // storing.
    setTag(TAG_FITID_PREFIX + index, fiId.trim());
  }

  /**
   * The id of the financial institution this transaction was downloaded from, or null.
   */
  public final String getFIID()
  {
    return getTag(TAG_FIID);
  }

  public final void setFIID(final String fiID)
  {
    final String oldFIID = getFIID();
    if (fiID == null ? oldFIID != null : !fiID.equals(oldFIID)) {
      setDirty();
    }

    if (fiID == null) {
      removeTag(TAG_FIID);
    }
    else {
      setTag(TAG_FIID, fiID);
    }
  }

  /**
   * True if this transaction carries the id of a downloaded transaction (for any protocol).
   */
  public final synchronized boolean wasDownloaded()
  {
    if (this.tags == null) {
      return false;
    }
    for (int i = 0; i < this.tags.getTagCount(); i++) {
      final Tag tag = this.tags.getTagAt(i);
      if (tag != null && tag.getKey().startsWith(TAG_FITID_PREFIX)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True for a downloaded transaction that the user has not yet looked at or confirmed.
   */
  public boolean isNew()
  {
    return "y".equals(getTag(TAG_IS_NEW));
  }

  public void setIsNew(final boolean isNew)
  {
    if (isNew == isNew()) {
      return;
    }
    if (isNew) {
      setTag(TAG_IS_NEW, "y");
    }
    else {
      removeTag(TAG_IS_NEW);
    }
    setDirty();
  }

  /**
   * Check to see if anything about this has changed since the last
   * time it was saved.
   *
   * @return true if modified since the last reset
   */
  public final boolean isDirty()
  {
    return this.dirty;
  }

  /**
   * Mark this item as changed and needing to be saved.
   */
  public final void setDirty()
  {
    this.dirty = true;
  }

  /**
   * Notify this transaction that it has been saved
   */
  public final void resetDirty()
  {
    this.dirty = false;
  }

  /**
   * Use this method for adding non-standard user specific information to
   * the transaction.
   *
   * @return The optional tags for the transaction.
   */
  public final TagSet getTags()
  {
    return this.tags;
  }

  /**
   * Get the value of a non-standard tag.
   *
   * @param tag The tag key for the data.
   * @return The String for the tag value.
   */
  public final synchronized String getTag(final String tag)
  {
    // Synchronized with setTag, removeTag and setTags. A null tag set means no tag has been
    // written yet.
    return this.tags != null ? this.tags.getTag(tag) : null;
  }

  /**
   * Get the value of a non-standard tag.
   *
   * @param tag The tag key for the data.
   * @param defaultValue The value which should be returned if the tag is not set
   * @return The String for the tag value, or the <code>defaultValue</code>
   *         if the tag is not set.
   */
  public final String getTag(final String tag, final String defaultValue)
  {
    final String val = getTag(tag);
    // The default is used only when the stored value is null.
    return val == null ? defaultValue : val;
  }

  /**
   * Set some non-standard info for the transaction in the tag/value form.
   *
   * @param tag The tag key for the data.
   * @param tagValue The String for the tag value.
   */
  public final synchronized void setTag(final String tag, String tagValue)
  {
    if (this.tags == null) {
      // The tag set is created lazily on the first write, so transactions without tags hold no
      // TagSet.
      this.tags = new TagSet();
    }

    if (tagValue != null) {
      tagValue = tagValue.intern();
    }

    this.tags.setTag(tag, tagValue);
  }

  /**
   * Remove a tag.
   *
   * @param tag The tag key for the data to remove.
   */
  public final synchronized void removeTag(final String tag)
  {
    if (this.tags == null) {
      return;
    }

    this.tags.removeTag(tag);
  }

  /**
   * Set the tag set.
   *
   * @param tags a TagSet to use. Should only happen on load, although this is not enforced.
   */
  public final synchronized void setTags(final TagSet tags)
  {
    // This replaces the whole set and may pass null, after which every tag reads as null.
    this.tags = tags;
  }

  /**
   * Removes every tag of this transaction.
   */
  public final synchronized void clearTags()
  {
    if (this.tags != null) {
      setDirty();
    }
    this.tags = null;
  }

  /**
   * Determine if a transaction is an automatic print transaction. This is
   * determined pretty much by the check number but it is isolated in a single
   * method for reference.
   *
   * @return true if the transaction is for automatic print.
   */
  public final boolean needsToBePrinted()
  {
    final String checkNum = getCheckNumber();
    // At least two characters are required so that a lone "{" does not count. "{}" and "{101}"
    // both qualify.
    if ((checkNum == null) || (checkNum.length() < 2)) {
      return false;
    }

    return checkNum.startsWith("{") && checkNum.endsWith("}");
  }

  /**
   * Create a new Transaction object.
   *
   * @param account     The parent account.
   * @param description The transaction description.
   * @param txnId       The transaction id associated with the account set.
   * @param status      The transaction status.
   */
  public AbstractTxn(final Account account, final String description,
                     final long txnId, final byte status)
  {
    this.txnId = txnId;
    this.status = status;
    this.account = account;
    this.description = description;

    // The constructor assigns fields directly, so a new transaction always starts clean.
    resetDirty();
  }
}
