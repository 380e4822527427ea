package com.pelnovia.apps.md.model;

public final class SplitTxn extends AbstractTxn 
{
  
  private ParentTxn parentTxn;
  // the amount in the parent account's currency; the parent's value is the sum of these
  long amount;
  private double rate;
  // the amount in this split's account currency (the value of this split)
  private long splitAmount;
  // the view of this split from the parent's side, made when first asked for
  private Txn flipSide = null;

  void setParentTxn(ParentTxn parentTxn) {
    // Marks the split dirty only when the parent reference actually changes.
    if (parentTxn != this.parentTxn) {
      setDirty();
    }
    this.parentTxn = parentTxn;
  }

/** Retrieves the entry's parent transaction
 */
  public ParentTxn getParentTxn() 
  {
    return parentTxn;
  }

/** Retrieves the entry's parent transaction date
 */
  public long getDate() 
  {
    // Dates come from the parent, so these calls throw on a split whose parent is null.
    return parentTxn.getDate();
  }
  
  public int getDateInt()
  {
    return parentTxn.getDateInt();
  }

  public int getTaxDateInt()
  {
    return parentTxn.getTaxDateInt();
  }

  public long getDateEntered() {
    return this.parentTxn.getDateEntered();
  }
  
  public long getTaxDate() {
    return this.parentTxn.getTaxDate();
  }

  public long getAmount() 
  {
    return amount;
  }

  public long getValue() {
    // The value is kept with the amount. Set from the amount, it is the amount times the rate,
    // rounded and negated; for example, amount 1000 at rate 1.5 gives -1500.
    return splitAmount;
  }

  /**
   * The amount of this split in the parent account's currency, as it adds to the parent's value.
   */
  public long getParentAmount()
  {
    return amount;
  }

  /**
   * Sets the amount in the parent's currency and the rate; the split's value becomes the amount
   * times the rate, rounded and negated.
   */
  public void setParentAmount(double newRate, long newParentAmount)
  {
    if (newRate != this.rate || newParentAmount != this.amount) {
      setDirty();
    }
    this.rate = newRate;
    this.amount = newParentAmount;
    this.splitAmount = -Math.round(newRate * newParentAmount);
  }

  /**
   * Sets both amounts: the value in this split's currency, and the amount in the parent's
   * currency given negated (as the constructor takes it): 500 stores a parent amount of -500.
   */
  public void setAmount(long newSplitAmount, long negParentAmount)
  {
    setAmount(newSplitAmount, this.rate, negParentAmount);
  }

  /**
   * Sets the value in this split's currency, the rate, and the amount in the parent's currency
   * given with the split's sign, like the two-argument form and the constructor: a payment of
   * 500 into an expense category is setAmount(500, rate, 500), which stores a parent amount of
   * -500 (getParentAmount, what the split adds to the parent's value).
   */
  public void setAmount(long newSplitAmount, double newRate, long negParentAmount)
  {
    long newParentAmount = -negParentAmount;
    if (newSplitAmount != this.splitAmount || newParentAmount != this.amount || newRate != this.rate) {
      setDirty();
    }
    this.amount = newParentAmount;
    this.splitAmount = newSplitAmount;
    this.rate = newRate;
  }

  /**
   * Copies the amounts and the rate of the other split, as they are.
   */
  public void takeAmounts(SplitTxn split)
  {
    this.amount = split.amount;
    this.splitAmount = split.splitAmount;
    this.rate = split.rate;
  }

  /**
   * Takes the status, check number, amounts, rate, account, description and tags of the other
   * split; the parent stays.
   */
  public synchronized void takeValuesFrom(SplitTxn other)
  {
    setStatus(other.getStatus());
    setAccount(other.getAccount());
    setDescription(other.getDescription());
    setTags(other.getTags() == null ? null : other.getTags().duplicate());
    setCheckNumber(other.getCheckNumber());
    if (other.amount != amount || other.splitAmount != splitAmount || other.rate != rate) {
      setDirty();
    }
    takeAmounts(other);
  }

  /**
   * Negates both amounts; the rate still fits them.
   */
  public void negateAmount()
  {
    this.amount = -this.amount;
    this.splitAmount = -this.splitAmount;
    setDirty();
  }

  /**
   * This split as seen from the parent's account: its value is the parent amount, its account the
   * parent's, and its other side this split. A parent with a single split is its own flip side.
   */
  public Txn getFlipSide()
  {
    if (parentTxn.getSplitCount() == 1) {
      return parentTxn;
    }
    synchronized (this) {
      if (flipSide == null) {
        flipSide = new FlippedSplitTxn(this);
      }
      return flipSide;
    }
  }
  
  /**
  * Inquires if this Transaction transfers anything to the passed in <code>Account</code>,
  * by comparing the account of this split with the passed in <code>Account</code>.
  */
  public boolean isTransferTo(Account acct)
  {
    return (getAccount().equals(acct));
  }

  public double getRate() 
  {
    return rate;
  }
         
  public String getTransferType() 
  {
    return parentTxn.getTransferType();
  }

  public void setAmount(long i) 
  {
    if (amount != i) 
    {
      setDirty();
    }
    this.amount = i;
    this.splitAmount = -Math.round(amount * rate);
  }
  
  public void setRate(double rate) {
    if (rate != this.rate) {
      setDirty();
    }
    this.rate = rate;
    this.splitAmount = -Math.round(amount * rate);
  }

  public final String getCheckNumber() {
    return getTag("chknum", "");
  }
  public final void setCheckNumber(String num) {
    // A null or empty number removes the tag rather than storing an empty value.
    if ((num == null) || (num.equals(""))) {
      this.removeTag("chknum");
    }
    else {
      this.setTag("chknum", num);
    }
  }


  /**
   * Override of <code>AbstractTxn.getOtherTxnCount()</code>.
   * A split has exactly one other transaction - its parent
   */
  public int getOtherTxnCount() 
  {
    return 1;
  }

  /** Override of <code>AbstractTxn.getOtherTxn(int)</code>.
   * A split has exactly one other transaction - its parent
   */
  public AbstractTxn getOtherTxn(int i) 
  {
    return parentTxn;
  }

  public String toString()
  {
    StringBuffer buff = new StringBuffer("[");
    buff.append("SplitTxn("); 
    buff.append(this.getTxnId()); 
    buff.append(") ");
    buff.append("desc=");
    buff.append(getDescription());
    buff.append("; ");
    buff.append("val=");
    buff.append(getValue());
    buff.append("; ");
    buff.append("stat=");
    buff.append(getStatusChar());
    buff.append("; ");
    buff.append("acct=");
    buff.append(getAccount());
    buff.append("; ");
    buff.append("rate=");
    buff.append(getRate());
    buff.append("; ");
    buff.append("amt=");
    buff.append(getAmount());
    buff.append("; ");

    buff.append("val=");
    buff.append(getValue());
    buff.append("; ");

    if (isDirty())
    {
      buff.append("dirty");
      buff.append("; ");
    }
    
    buff.append(" ]");
    return buff.toString();
  }

    
  SplitTxn duplicate(ParentTxn newParent)
  {
    // The copy keeps this split's id, account, amount, rate, status and tags (takeValuesFrom
    // copies an edited duplicate back, tags included), and takes this split's dirty state rather
    // than the constructor's.
    SplitTxn copy = new SplitTxn(newParent, -this.amount, this.splitAmount, rate, getAccount(), getDescription(), getTxnId(), getStatus());
    copy.setTags(getTags() == null ? null : getTags().duplicate());
    if (isDirty())
    {
      copy.setDirty();
    }
    else 
    {
      copy.resetDirty();
    }
    return copy;
  }


   /**
   * Constructs a <code>SplitTxn</code>
	 *
	 * @param parentTxn the parent transaction this split belongs to
	 * @param amt the amount in the currency of the account
	 * @param rate the exchange rate
	 * @param acct the account of this split
   * @param desc the description
	 * @param txnId the transaction id
	 * @param status the status of the transaction
   *
   */
  public SplitTxn(ParentTxn parentTxn, long amt, double rate, 
                   Account acct, String desc, long txnId, byte status) 
  {
    super(acct, desc, txnId, status);
    // The parent is assigned directly, without the dirty marking done by setParentTxn.
    this.parentTxn = parentTxn;
    this.amount = amt;
    this.rate = rate;
    this.splitAmount = -Math.round(amt * rate);
  }

  /**
   * Constructs a <code>SplitTxn</code> whose two amounts are both known, as the data files store
   * them.
   *
   * @param parentTxn the parent transaction this split belongs to
   * @param negParentAmt the amount in the currency of the parent's account, negated (as stored)
   * @param splitAmt the amount in the currency of this split's account (the split's value)
   * @param rate the exchange rate
   * @param acct the account of this split
   * @param desc the description
   * @param txnId the transaction id
   * @param status the status of the transaction
   */
  public SplitTxn(ParentTxn parentTxn, long negParentAmt, long splitAmt, double rate,
                  Account acct, String desc, long txnId, byte status)
  {
    super(acct, desc, txnId, status);
    this.parentTxn = parentTxn;
    this.amount = -negParentAmt;
    this.splitAmount = splitAmt;
    this.rate = rate;
  }

  /**
   * The view of a split from its parent's side (see getFlipSide).
   */
  private static final class FlippedSplitTxn implements Txn
  {
    private final SplitTxn split;

    FlippedSplitTxn(SplitTxn split) { this.split = split; }

    private ParentTxn parent() { return split.getParentTxn(); }

    public int hashCode() { return ~split.hashCode(); }

    public long getDateEntered() { return parent().getDateEntered(); }
    public int getDateInt() { return parent().getDateInt(); }
    public int getTaxDateInt() { return parent().getTaxDateInt(); }
    public long getValue() { return split.getParentAmount(); }
    public ParentTxn getParentTxn() { return parent(); }
    public int getOtherTxnCount() { return 1; }
    public AbstractTxn getOtherTxn(int i) { return split; }
    public boolean isTransferTo(Account acct) { return split.getAccount() == acct; }
    public String getTransferType() { return parent().getTransferType(); }
    public Account getAccount() { return parent().getAccount(); }
    public String getDescription() { return parent().getDescription(); }
    public byte getStatus() { return parent().getStatus(); }
    public char getStatusChar() { return parent().getStatusChar(); }
    public String getCheckNumber() { return parent().getCheckNumber(); }
    public int getCheckNumAsInt() { return parent().getCheckNumAsInt(); }
    public long getTxnId() { return parent().getTxnId(); }
    public boolean isNew() { return parent().isNew(); }
    public void setIsNew(boolean isNew) { parent().setIsNew(isNew); }
    public String getTag(String tag) { return parent().getTag(tag); }
    public String getTag(String tag, String defaultValue) { return parent().getTag(tag, defaultValue); }
  }

}
