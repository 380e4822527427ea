package com.pelnovia.apps.md.model;

public final class SplitTxn extends AbstractTxn 
{
  
  private ParentTxn parentTxn;
  long amount;
  private double rate;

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
    // The value is the amount times the rate, rounded and negated; for example, amount 1000 at
    // rate 1.5 gives -1500.
    return -Math.round(amount * rate);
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
  }
  
  public void setRate(double rate) {
    if (rate != this.rate) {
      setDirty();
    }
    this.rate = rate;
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
    // The copy keeps this split's id, account, amount, rate and status, and takes this split's
    // dirty state rather than the constructor's.
    SplitTxn copy = new SplitTxn(newParent, this.amount, rate, getAccount(), getDescription(), getTxnId(), getStatus());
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
  }

}
