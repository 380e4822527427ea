/*
 * Wraps one downloaded transaction around a StreamTable, reading and writing every property in
 * that table under a fixed short key instead of in fields. Getters supply a default for an absent
 * key: strings default to "" or null depending on the property, numbers to 0, -1 or a named
 * constant, and flags to false. Some setters remove the key when given null, so the getter falls
 * back to its default. OnlineTxnList builds each instance around one of the tables in its list,
 * sets itself as the owner, and adds the table from getTable to its vector, so the list and the
 * txn share one table.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StreamTable;

import java.util.Date;

/**
 * Represents a transaction in the 'online' list (obtained via a download)
 */
public class OnlineTxn implements OnlinePayeeInterface, OnlineBankAcctToInterface, OnlineCCAcctToInterface {

  /**
   * Owning list; isSameAs compares it by reference, so two txns with the same network id in
   * different lists are distinct.
   */
  private OnlineTxnList txnList;
  /**
   * Backing table for every property; it is the same object the owning list stores, so each setter
   * changes the list's data directly.
   */
  private StreamTable info;

  OnlineTxnList getTxnList() {
    return txnList;
  }

  /**
   * Returns the backing table itself, not a copy; the owning list adds this object to its vector
   * and uses it as its cache key.
   */
  StreamTable getTable() {
    return info;
  }

  // set during read in and add
  void setTxnList(OnlineTxnList list) {
    // Replaces the owner only; the table is not moved, so the caller must also put getTable() into
    // the new list's storage.
    this.txnList = list;
  }

  // ==== Basic Items

  /** The protocol type */
  public static final int PROTO_TYPE_OFX = 1;
  /**
   * An absent key reads as PROTO_TYPE_OFX, so a txn whose type was never set still counts as OFX.
   */
  public int getProtocolType() { return info.getInt("ptype", PROTO_TYPE_OFX); }
  public void setProtocolType(int type) { info.put("ptype", type); }

  // correction types
  public static final int CORRECTION_NONE = 0;
  public static final int CORRECTION_REPLACE = 1;
  public static final int CORRECTION_DELETE = 2;

  // ==== Local Information

  public static final int STATUS_NEW = 0x00;
  public static final int STATUS_ACCEPTED = 0x01;
  /**
   * A txn with no stored status reads as STATUS_NEW.
   */
  public int getLocalStatus() { return info.getInt("lstat", STATUS_NEW); }
  public void setLocalStatus(int s) { info.put("lstat", s); }

  // ==== User Display Properties ====

  public void setName(String s) { info.put("name", s); }
  /**
   * Shares the "name" key with getPayeeName, but returns "" instead of null when the key is
   * absent.
   */
  public String getName() { return info.getStr("name", ""); }

  public void setAmount(long v) { info.put("amt", v); }
  /**
   * An absent key reads as 0, which cannot be told apart from a stored zero.
   */
  public long getAmount() { return info.getLong("amt", 0); }

  public void setMemo(String m) { info.put("memo", m); }
  public String getMemo() { return info.getStr("memo", ""); }

  public void setDateInitiated(long d) { info.put("dtinit", d); }
  public long getDateInitiated() { return info.getLong("dtinit", 0); }

  public void setDatePosted(long d) { info.put("dtpstd", d); }
  /**
   * An absent posted date reads as 0; getDate tests for the key itself rather than for this value.
   */
  public long getDatePosted() { return info.getLong("dtpstd", 0); }

  public void setDateAvailable(long d) { info.put("dtavail", d); }
  public long getDateAvailable() { return info.getLong("dtavail", 0); }

  public void setTxnType(String t) { info.put("txntype", t); }
  public String getTxnType() { return info.getStr("txntype", ""); }

  // ==== Network Information

  // unique network identifier
  public void setFITxnId(String id) { info.put("fitxnid", id); }
  /**
   * Defaults to "", and isSameAs compares it with equals, so two txns in the same list that both
   * lack an id count as the same.
   */
  public String getFITxnId() { return info.getStr("fitxnid", ""); }

  // correction data

  public void setCorrectedFITxnID(String id) { info.put("cxnfitxnid", id); }
  /**
   * Unlike getFITxnId, this defaults to null when no corrected id was stored.
   */
  public String getCorrectedFITxnID() { return info.getStr("cxnfitxnid", null); }

  public void setCorrectionAction(int action) { info.put("cxnaction", action); }
  /**
   * An absent key reads as CORRECTION_NONE; the constants above define the values 0, 1 and 2.
   */
  public int getCorrectionAction() { return info.getInt("cxnaction", CORRECTION_NONE); }

  // Server TXN ID
  // this is the ID that references this unique transaction on the server.
  public void setServerTxnID(String id) { info.put("svrtxnid", id); }
  public String getServerTxnID() { return info.getStr("svrtxnid", null); }

  public void setRefNum(String s) { info.put("refnum", s); }
  public String getRefNum() { return info.getStr("refnum", null); }

  // ==== Payee information

  // standard industry code
  public void setSIC(String sic) { info.put("sic", sic); }
  public String getSIC() { return info.getStr("sic", null); }

  // payee id
  public void setPayeeID(String pid) { info.put("payeeid", pid); }
  public String getPayeeID() { return info.getStr("payeeid", null); }

  // check number
  public void setCheckNum(String num) { info.put("chknum", num); }
  public String getCheckNum() { return info.getStr("chknum", ""); }

  // ==== To Account

  // bank on-line fields
  public void setHasBankAcctTo(boolean v) { info.put("hastobnkacct", v); }
  /**
   * Defaults to false when never set; the to-account id fields next to it default to null
   * independently of this flag.
   */
  public boolean getHasBankAcctTo() { return info.getBoolean("hastobnkacct", false); }

  public void setAcctToAcctID(String id) { info.put("tobnkacctid", id); }
  public String getAcctToAcctID() { return info.getStr("tobnkacctid", null); }

  public void setAcctToBankID(String id) { info.put("tobnkbnkid", id); }
  public String getAcctToBankID() { return info.getStr("tobnkbnkid", null); }

  public void setAcctToBranchID(String id) { info.put("tobnkbrnchid", id); }
  public String getAcctToBranchID() { return info.getStr("tobnkbrnchid", null); }

  // OnlineBankAcctToInterface types
  public void setAcctToType(String t) { info.put("tobnkaccttype", t); }
  public String getAcctToType() { return info.getStr("tobnkaccttype", null); }

  public void setAcctToKey(String key) { info.put("tobnkacctkey", key); }
  public String getAcctToKey() { return info.getStr("tobnkacctkey", null); }

  public void setHasExtendedAcctToInfo(boolean v) { info.put("tobnkhasextdinfo", v); }
  public boolean getHasExtendedAcctToInfo() { return info.getBoolean("tobnkhasextdinfo", false); }

  public void setAcctToBankName(String v) { info.put("tobnkname", v); }
  public String getAcctToBankName() { return info.getStr("tobnkname", null); }

  public void setAcctToBankBranch(String v) { info.put("tobnkbrnch", v); }
  public String getAcctToBankBranch() { return info.getStr("tobnkbrnch", null); }

  public void setAcctToBankCity(String v) { info.put("tobnkcity", v); }
  public String getAcctToBankCity() { return info.getStr("tobnkcity", null); }

  public void setAcctToBankPostal(String v) { info.put("tobnkzip", v); }
  public String getAcctToBankPostal() { return info.getStr("tobnkzip", null); }

  // payee transfer-to account id
  public void setAcctToPTTAcctID(String id) { info.put("tobnkpttacctid", id); }
  public String getAcctToPTTAcctID() { return info.getStr("tobnkpttacctid", null); }

  // credit card fields
  public void setHasCCAcctTo(boolean v) { info.put("hastoccacct", v); }
  /**
   * Defaults to false, independently of the credit card number below.
   */
  public boolean getHasCCAcctTo() { return info.getBoolean("hastoccacct", false); }

  public void setToCCAccountNum(String v) { info.put("toccacctnum", v); }
  public String getTOCCAccountNum() { return info.getStr("toccacctnum", null); }


  // ==== OnlinePayeeInterface Values

  public void setPayeeName(String n) { if(n == null) info.remove("name"); else info.put("name", n); }
  /**
   * Uses the same key as getName; setPayeeName(null) removes it, after which this returns null and
   * getName returns "".
   */
  public String getPayeeName() { return info.getStr("name", null); }

  public void setAddr1(String v) { if(v == null) info.remove("addr1"); else info.put("addr1", v); }
  public String getAddr1() { return info.getStr("addr1", null); }

  public void setAddr2(String v) { if(v == null) info.remove("addr2"); else info.put("addr2", v); }
  public String getAddr2() { return info.getStr("addr2", null); }

  public void setAddr3(String v) { if(v == null) info.remove("addr3"); else info.put("addr3", v); }
  public String getAddr3() { return info.getStr("addr3", null); }

  public void setCity(String c) { if(c == null) info.remove("city"); else info.put("city", c); }
  public String getCity() { return info.getStr("city", null); }

  public void setState(String s) { if(s == null) info.remove("state"); else info.put("state", s); }
  public String getState() { return info.getStr("state", null); }

  public void setPostalCode(String c) { if(c == null) info.remove("postalcode"); else info.put("postalcode", c); }
  public String getPostalCode() { return info.getStr("postalcode", null); }

  public void setCountry(String c) { if(c == null) info.remove("country"); else info.put("country", c); }
  public String getCountry() { return info.getStr("country", null); }

  public void setPhone(String p) { if(p == null) info.remove("phone"); else info.put("phone", p); }
  public String getPhone() { return info.getStr("phone", null); }

  public void setHasExtendedPayeeInfo(boolean v) { info.put("hasxtdinfo", v); }
  public boolean getHasExtendedPayeeInfo() { return info.getBoolean("hasxtdinfo", false); }

  // ==== OnlinePayeeInterface Values

  public void setDaysToPay(int d) { info.put("daystopay", d); }
  /**
   * Returns -1 when never set, so an unset value can be told from a stored 0.
   */
  public int getDaysToPay() { return info.getInt("daystopay", -1); }

  public void setPayeeIDScope(String scope) { if(scope == null) info.remove("payeeidscope"); else info.put("payeeidscope", scope); }
  public String getPayeeIDScope() { return info.getStr("payeeidscope", null); }

  // ==== Methods ====

  public String toString() {
    // The posted date goes to new Date as milliseconds; when it is absent it prints as time 0.
    return (getFITxnId() + " " + new Date(getDatePosted()) + " " + getName() + " " + getAmount());
  }

  public boolean isSameAs(OnlineTxn t) {
    // True for the same object, or for equal network ids within the same owning list (compared by
    // reference). t must not be null, because the second test calls t.getFITxnId().
    return ((t == this)
             || (getFITxnId().equals(t.getFITxnId())
                 && (getTxnList() == t.getTxnList())));
  }


  /**
   * The posted date, or (if no posted date was stored) the initiated date, as an int (YYYYMMDD).
   */
  public int getDate() {
    // Tests for the key rather than for a nonzero value, so a posted date stored as 0 still wins
    // over the initiated date.
    if (info.containsKey("dtpstd")) {
      return getDatePostedInt();
    }
    return getDateInitiatedInt();
  }

  /**
   * Converts the posted stamp (0 when absent) through Util into a YYYYMMDD int.
   */
  public int getDatePostedInt() { return Util.convertLongDateToInt(getDatePosted()); }

  public int getDateInitiatedInt() { return Util.convertLongDateToInt(getDateInitiated()); }

  /**
   * The trade (initiated) date in preference to the posted date, as an int (YYYYMMDD); a missing
   * or implausibly old initiated date falls back to the posted date.
   */
  public int getTradeDateInt() {
    int dt = getDateInitiatedInt();
    // The stamp must be nonzero and its converted int later than 19710101. For example, an
    // initiated int of 19700315 fails the test, so the posted date is used instead.
    if (getDateInitiated() != 0 && dt > 19710101) {
      return dt;
    }
    return getDatePostedInt();
  }

  /** The id of the financial institution this transaction was downloaded from; may be null. */
  public String getFIID() { return info.getStr("fi_id", null); }
  /**
   * Null removes the key, so getFIID returns its null default again.
   */
  public void setFIID(String fiID) { if(fiID == null) info.remove("fi_id"); else info.put("fi_id", fiID); }

  /** The whole transaction as StreamTable text (kept with a matched register transaction). */
  public String toSerializedString() { return info.writeToString(); }

  // ==== Investment transaction fields

  public String getSubAccountFund() { return info.getStr("invst.subaccfund", ""); }
  /**
   * Investment string fields default to "", and their setters remove the key on null, so a null
   * set reads back as "".
   */
  public void setSubAccountFund(String v) { if(v == null) info.remove("invst.subaccfund"); else info.put("invst.subaccfund", v); }

  public String getOFXTxnType() { return info.getStr("invst.ofxtxntype", ""); }
  public void setOFXTxnType(String v) { if(v == null) info.remove("invst.ofxtxntype"); else info.put("invst.ofxtxntype", v); }

  public String getSecurityID() { return info.getStr("invst.securityid", ""); }
  public void setSecurityID(String v) { if(v == null) info.remove("invst.securityid"); else info.put("invst.securityid", v); }

  public String getSecurityIDType() { return info.getStr("invst.securityidtype", ""); }
  public void setSecurityIDType(String v) { if(v == null) info.remove("invst.securityidtype"); else info.put("invst.securityidtype", v); }

  public String getInvestTxnType() { return info.getStr("invst.txntype", ""); }
  public void setInvestTxnType(String v) { if(v == null) info.remove("invst.txntype"); else info.put("invst.txntype", v); }

  public String getIncomeType() { return info.getStr("invst.inctype", ""); }
  public void setIncomeType(String v) { if(v == null) info.remove("invst.inctype"); else info.put("invst.inctype", v); }

  public String getSubAccountType() { return info.getStr("invst.subaccttype", ""); }
  public void setSubAccountType(String v) { if(v == null) info.remove("invst.subaccttype"); else info.put("invst.subaccttype", v); }

  public String getNumShares() { return info.getStr("invst.numshares", ""); }
  public void setNumShares(String v) { if(v == null) info.remove("invst.numshares"); else info.put("invst.numshares", v); }

  public String getSharePrice() { return info.getStr("invst.shareprice", ""); }
  public void setSharePrice(String v) { if(v == null) info.remove("invst.shareprice"); else info.put("invst.shareprice", v); }

  public String getTransferDirection() { return info.getStr("invst.xferdir", ""); }
  public void setTransferDirection(String v) { if(v == null) info.remove("invst.xferdir"); else info.put("invst.xferdir", v); }

  public String getPositionType() { return info.getStr("invst.postype", ""); }
  public void setPositionType(String v) { if(v == null) info.remove("invst.postype"); else info.put("invst.postype", v); }

  public String getMarkUp() { return info.getStr("invst.markup", ""); }
  public void setMarkUp(String v) { if(v == null) info.remove("invst.markup"); else info.put("invst.markup", v); }

  public String getMarkDown() { return info.getStr("invst.markdown", ""); }
  public void setMarkDown(String v) { if(v == null) info.remove("invst.markdown"); else info.put("invst.markdown", v); }

  public long getCommission() { return info.getLong("invst.commission", 0); }
  /**
   * Investment money fields read as 0 when absent.
   */
  public void setCommission(long v) { info.put("invst.commission", v); }

  public long getTaxes() { return info.getLong("invst.taxes", 0); }
  public void setTaxes(long v) { info.put("invst.taxes", v); }

  public long getFees() { return info.getLong("invst.fees", 0); }
  public void setFees(long v) { info.put("invst.fees", v); }

  public long getLoad() { return info.getLong("invst.load", 0); }
  public void setLoad(long v) { info.put("invst.load", v); }

  public long getTotalAmount() { return info.getLong("invst.totalamt", 0); }
  public void setTotalAmount(long v) { info.put("invst.totalamt", v); }

  public OnlineTxn(OnlineTxnList txnList, StreamTable info) {
    // Both references are kept as given and the table is not copied, so this txn and any other
    // holder of the table see each other's changes.
    this.txnList = txnList;
    this.info = info;
  }
}
