/*
 * Wraps one StreamTable with the properties of an account that an online service reports, so that
 * OFX code can use typed getters and setters while package code can still reach the raw table. The
 * String setters remove the key when given null, so a null argument and a key that was never set
 * read back the same. The boolean and int setters always store a value. Equality and the hash code
 * depend only on the table's contents.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

/**
 * One account that an online banking service (OFX) reports as available for the user. Each
 * property is a key of the underlying table; a getter returns a fixed default when its key is
 * absent.
 */
public class OnlineAccountInfo {
  /**
   * The package constructor keeps the table it is given without copying it, and getTable returns
   * that same table, so a change made on either side shows on both.
   */
  private final StreamTable info;

  /** A null table is replaced by an empty one. */
  OnlineAccountInfo(StreamTable baseInfo) {
    this.info = baseInfo == null ? new StreamTable() : baseInfo;
  }

  public OnlineAccountInfo() {
    this.info = new StreamTable();
  }

  /**
   * This returns the live table, not a copy, so writing to it changes this instance.
   */
  StreamTable getTable() {
    return info;
  }

  /** Two instances are equal when their tables are equal. */
  public boolean equals(Object that) {
    if(that==null) return false;
    if(that==this) return true;
    // The classes must match exactly, so an instance of a subclass never equals a plain instance,
    // even when the two tables are the same.
    if(that.getClass()!=this.getClass()) return false;
    return info.equals(((OnlineAccountInfo)that).info);
  }

  /**
   * This agrees with equals, which also compares only the table. Because the hash follows the
   * table's contents, an instance used as a hash key must not change while it is stored.
   */
  public int hashCode() {
    return info.hashCode();
  }

  public String getDescription() {
    return info.getStr("desc", "");
  }

  public void setDescription(String value) {
    if (value == null) info.remove("desc");
    else info.put("desc", value);
  }

  public String getPhone() {
    return info.getStr("phone", "");
  }

  public void setPhone(String value) {
    if (value == null) info.remove("phone");
    else info.put("phone", value);
  }

  public boolean isBankAccount() {
    return info.getBoolean("is_bank_acct", false);
  }

  public void setIsBankAccount(boolean value) {
    info.put("is_bank_acct", value);
  }

  public boolean isCCAccount() {
    return info.getBoolean("is_cc_acct", false);
  }

  public void setIsCCAccount(boolean value) {
    info.put("is_cc_acct", value);
  }

  public boolean isBillpayAccount() {
    return info.getBoolean("is_bp_acct", false);
  }

  public void setIsBillpayAccount(boolean value) {
    info.put("is_bp_acct", value);
  }

  public boolean isInvestmentAccount() {
    return info.getBoolean("is_inv_acct", false);
  }

  public void setIsInvestmentAccount(boolean value) {
    info.put("is_inv_acct", value);
  }

  public String getRoutingNumber() {
    // The identifying fields return null when they are absent, unlike the description and phone,
    // which return an empty string, so callers must check for null.
    return info.getStr("routing_num", null);
  }

  public void setRoutingNumber(String value) {
    if (value == null) info.remove("routing_num");
    else info.put("routing_num", value);
  }

  public String getBranchID() {
    return info.getStr("branch_id", null);
  }

  public void setBranchID(String value) {
    if (value == null) info.remove("branch_id");
    else info.put("branch_id", value);
  }

  public String getAccountNumber() {
    return info.getStr("account_num", null);
  }

  public void setAccountNumber(String value) {
    if (value == null) info.remove("account_num");
    else info.put("account_num", value);
  }

  public String getAccountType() {
    return info.getStr("account_type", null);
  }

  public void setAccountType(String value) {
    if (value == null) info.remove("account_type");
    else info.put("account_type", value);
  }

  public int getAccountMessageType() {
    // This returns -1 when no message type is stored.
    return info.getInt("msg_type", -1);
  }

  public void setAccountMessageType(int value) {
    info.put("msg_type", value);
  }

  public String getAccountKey() {
    return info.getStr("account_key", null);
  }

  public void setAccountKey(String value) {
    if (value == null) info.remove("account_key");
    else info.put("account_key", value);
  }

  public boolean getHasTxnDownload() {
    return info.getBoolean("has_txn_dl", false);
  }

  public void setHasTxnDownload(boolean value) {
    info.put("has_txn_dl", value);
  }

  public boolean getCanXfrFrom() {
    return info.getBoolean("has_xfr_from", false);
  }

  public void setCanXfrFrom(boolean value) {
    info.put("has_xfr_from", value);
  }

  public boolean getCanXfrTo() {
    return info.getBoolean("has_xfr_to", false);
  }

  public void setCanXfrTo(boolean value) {
    info.put("has_xfr_to", value);
  }

  public boolean isActive() {
    return info.getBoolean("is_active", false);
  }

  public void setIsActive(boolean value) {
    info.put("is_active", value);
  }

  public boolean isPending() {
    return info.getBoolean("is_pending", false);
  }

  public void setIsPending(boolean value) {
    info.put("is_pending", value);
  }

  public boolean isAvailable() {
    return info.getBoolean("is_avail", false);
  }

  public void setIsAvailable(boolean value) {
    info.put("is_avail", value);
  }

  public String getInvestmentBrokerID() {
    return info.getStr("invst_bkrid", null);
  }

  public void setInvestmentBrokerID(String value) {
    if (value == null) info.remove("invst_bkrid");
    else info.put("invst_bkrid", value);
  }

  /**
   * A copy of this account (without its "id") marked as a bill payment account.
   */
  public OnlineAccountInfo createBillPaymentAccount() {
    // The new table lets the copy change without touching this instance's table.
    StreamTable bpInfo = new StreamTable();
    bpInfo.putAll(info);
    // Dropping "id" keeps the copy from carrying this account's identifier.
    bpInfo.remove("id");
    OnlineAccountInfo newAcctInfo = new OnlineAccountInfo(bpInfo);
    newAcctInfo.setIsBillpayAccount(true);
    return newAcctInfo;
  }

  public String toString() {
    // With description "Checking" and number "1234" the result is "Checking 1234". With an empty
    // description the leading space is trimmed, giving "1234".
    return (getDescription()+" "+getAccountNumber()).trim();
  }
}
