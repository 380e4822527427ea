/*
 * Ties a reminder to a parent transaction and keeps two extra settings in the reminder's tags:
 * auto-commit days under "acdays" and a loan flag under "loan". Dirty checks and resets cover both
 * the reminder and its transaction, so an edit to the transaction alone makes the reminder dirty.
 */
package com.pelnovia.apps.md.model;

public class TransactionReminder extends Reminder {
  private ParentTxn txn;
  
  public int getReminderType() { return 0; }
  public ParentTxn getTransaction() { 
    return txn; 
  }
  public int getAutoCommitDays() {
  	// Gives -1 when the tag is missing or not an int; a negative value passed to the setter
  	// removes the tag, so it also reads back as -1.
  	return getTags().getIntTag("acdays", -1);
  }
  public void setAutoCommitDays(int days) {
  	if (days < 0) {
      getTags().removeTag("acdays");
    }
    else {
      getTags().setTag("acdays", String.valueOf(days));
    }
  }
  
  /** True if this reminder is the payment reminder of a loan account. */
  public boolean isLoanReminder() {
    return getTags().getBooleanTag("loan", false);
  }
  public void setLoan(boolean isLoan) {
    // Only an actual change marks it dirty; getBooleanTag reads "y" as true, and anything else,
    // such as "n", as false.
    if (isLoan != isLoanReminder()) {
      setDirty();
    }
    getTags().setTag("loan", isLoan ? "y" : "n");
  }

  public boolean isDirty() {
    // Also dirty when only the transaction has changed.
    return (super.isDirty() || this.txn.isDirty());
  }
  public void resetDirty() {
    super.resetDirty();
    this.txn.resetDirty();
  }

  /** As below, with the dates given as ints (YYYYMMDD). */
  public TransactionReminder(long remId, String macroId, 
                             int intervalStartDate, int intervalPastDueStartDate, int lastDayOfInstDate,
                             int[] wdays, int numWdays, int[] mdays, int numMdays,
                             boolean active, ParentTxn txn) {
    super(remId, macroId, intervalStartDate, intervalPastDueStartDate, lastDayOfInstDate, wdays, numWdays, mdays, numMdays, active);
    this.txn = txn;
  }

  public TransactionReminder(long remId, String macroId, 
                             long intervalStartDate, long intervalPastDueStartDate, long lastDayOfInstDate,
                             int[] wdays, int numWdays, int[] mdays, int numMdays,
                             boolean active, ParentTxn txn) {
    super(remId, macroId, intervalStartDate, intervalPastDueStartDate, lastDayOfInstDate, wdays, numWdays, mdays, numMdays, active);
    this.txn = txn;
  }
  
}
