/*
 * Wraps one payment record's key-value table and exposes each payment, source-account,
 * destination-account, extended-payment and payee field through typed getters and setters. Every
 * accessor reads or writes one fixed key in that shared table, so the owning list's stored data
 * changes as soon as a setter runs. Most string setters remove their key on null, so the getter
 * falls back to its default. The back-reference to the owning list, together with the payment id,
 * decides whether two wrappers count as the same payment.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

public class OnlinePayment 
  implements OnlinePayeeInterface, OnlineBankAcctFromInterface, 
             OnlineBankAcctToInterface, OnlineExtdPayeeInterface, Cloneable 
{
  /**
   * The owning list; reassigned by the list when the payment is added, and compared by identity in
   * isSameAs.
   */
  private OnlinePaymentList paymentList;
  /**
   * Backing store for every field; when obtained from a list this is the table held in that list's
   * vector, not a copy.
   */
  private StreamTable info;

  OnlinePaymentList getPaymentList() { return paymentList; }

  StreamTable getTable() { return info; }

  void setPaymentList(OnlinePaymentList pl) { paymentList=pl; }

  /**
   * The copy gets a deep-cloned table but keeps the same list reference, so with an unchanged
   * non-null payment id it is isSameAs the original and the list will refuse to add it.
   */
  public Object clone() {
    return new OnlinePayment(paymentList,(StreamTable)info.deepClone()); }         

  /**
   * Passing null deletes the key rather than storing null, so getPaymentID then returns its null
   * default.
   */
  public void setPaymentID(String paymentID) {
    if(paymentID==null) info.remove("pmtid");
    else info.put("pmtid",paymentID); }
  public String getPaymentID() { return info.getStr("pmtid", null); }

  public void setPayeeListID(String payeeID) {
    if(payeeID==null) info.remove("plistid");
    else info.put("plistid",payeeID); }
  public String getPayeeListID() { return info.getStr("plistid", null); }

  public void setCurrency(String currency) {
    if(currency==null) info.remove("curr");
    else info.put("curr",currency); }
  public String getCurrency() { return info.getStr("curr", null); }

  public void setRecurringPmtRef(String financialIdentity) {
    if(financialIdentity==null) info.remove("recpmtref");
    else info.put("recpmtref",financialIdentity); }
  public String getRecurringPmtRef() { 
    return info.getStr("recpmtref", null); }

  public void setCustomerAcct(String financialIdentity) {
    if(financialIdentity==null) info.remove("custacct");
    else info.put("custacct",financialIdentity); }
  public String getCustomerAcct() { return info.getStr("custacct", null); }

  /**
   * Stored as the decimal text of the number. getDateDue reads it back through getLong and yields
   * 0 when no due date was ever set.
   */
  public void setDateDue(long dateDue) {
    info.put("dtdue",String.valueOf(dateDue)); }
  public long getDateDue() { return info.getLong("dtdue", 0); }

  public void setPaymentStatus(String status) {
    if(status==null) info.remove("pmtstat");
    else info.put("pmtstat",status); }
  public String getPaymentStatus() { return info.getStr("pmtstat", null); }

  public void setType(String type) {
    if(type==null) info.remove("pmttype");
    else info.put("pmttype",type); }
  public String getType() { return info.getStr("pmttype", null); }

  public void setCheckNum(String checkNum) {
    if(checkNum==null) info.remove("checknum");
    else info.put("checknum",checkNum); }
  public String getCheckNum() { return info.getStr("checknum", null); }

  public void setMemo(String name) {
    if(name==null) info.remove("memo");
    else info.put("memo",name); }
  public String getMemo() { return info.getStr("memo", null); }

  public void setBillerReference(String ref) {
    if(ref==null) info.remove("billref");
    else info.put("billref",ref); }

  public String getBillerReference() { return info.getStr("billref", null); }

  /**
   * Negative values act as "unset": setDateAvailable(-5) removes the key, and getDateAvailable
   * then returns -1 rather than -5.
   */
  public void setDateAvailable(long dateAvailable) {
    if(dateAvailable < 0) info.remove("dtavail");
    else info.put("dtavail",String.valueOf(dateAvailable)); }

  public long getDateAvailable() {
    return info.getLong("dtavail",-1); }

  /**
   * No null check here, unlike most setters; an unset amount reads back as an empty string rather
   * than null.
   */
  public void setAmount(String amount) {
    info.put("amt",amount); }

  public String getAmount() { return info.getStr("amt", ""); }

  public void setAcctFromBankID(String bankID) {
    if(bankID==null) info.remove("acctfrombankid");
    else info.put("acctfrombankid",bankID); }

  public String getAcctFromBankID() { 
    return info.getStr("acctfrombankid",null); }

  public void setAcctFromBranchID(String branchID) {
    if(branchID==null) info.remove("acctfrombranchid");
    else info.put("acctfrombranchid",branchID); }

  public String getAcctFromBranchID()  { 
    return info.getStr("acctfrombranchid",null); }

  public void setAcctFromAcctID(String acctID) {
    if(acctID==null) info.remove("acctfromacctid");
    else info.put("acctfromacctid",acctID); }

  public String getAcctFromAcctID() { 
    return info.getStr("acctfromacctid",null); }
  
  public void setAcctFromType(String type) {
    if(type==null) info.remove("acctfromtype");
    else info.put("acctfromtype",type); }

  public String getAcctFromType() { 
    return info.getStr("acctfromtype",null); }

  public void setAcctFromKey(String key) {
    if(key==null) info.remove("acctfromkey");
    else info.put("acctfromkey",key); }

  public String getAcctFromKey() { 
    return info.getStr("acctfromkey",null); }

  /**
   * Booleans are stored directly in the table and default to false when absent.
   */
  public void setHasBankAcctTo(boolean present) { 
    info.put("hastobnkacct",present); }
  public boolean getHasBankAcctTo() { 
    return info.getBoolean("hastobnkacct",false); }

  /**
   * The destination-account setters from here on store their value as given, without the
   * null-removal used by the setters above.
   */
  public void setAcctToAcctID(String acctToId) { 
    info.put("tobnkacctid",acctToId); }
  public String getAcctToAcctID() { 
    return info.getStr("tobnkacctid",null); }

  public void setAcctToBankID(String acctToBankId) {
    info.put("tobnkbnkid",acctToBankId); }
  public String getAcctToBankID() { 
    return info.getStr("tobnkbnkid",null); }

  public void setAcctToBranchID(String acctToBranchId) {
    info.put("tobnkbrnchid",acctToBranchId); }
  public String getAcctToBranchID() { 
    return info.getStr("tobnkbrnchid",null); }

  public void setAcctToType(String acctToType) {
    info.put("tobnkaccttype",acctToType); }
  public String getAcctToType() {
    return info.getStr("tobnkaccttype", null); }

  public void setAcctToKey(String acctToKey) {
    info.put("tobnkacctkey",acctToKey); }
  public String getAcctToKey() { 
    return info.getStr("tobnkacctkey", null); }

  public void setHasExtendedAcctToInfo(boolean has) {
    info.put("tobnkhasextdinfo",has); }
  public boolean getHasExtendedAcctToInfo() {
    return info.getBoolean("tobnkhasextdinfo",false); }

  public void setAcctToBankName(String acctToBnkName) {
    info.put("tobnkname", acctToBnkName); }
  public String getAcctToBankName() { 
    return info.getStr("tobnkname",null);
  }

  public void setAcctToBankBranch(String acctToBnkBranch) {
    info.put("tobnkbrnch", acctToBnkBranch); }
  public String getAcctToBankBranch() { 
    return info.getStr("tobnkbrnch",null);
  }

  public void setAcctToBankCity(String acctToBnkCity) {
    info.put("tobnkcity",acctToBnkCity); }
  public String getAcctToBankCity() {
    return info.getStr("tobnkcity",null);
  }

  public void setAcctToBankPostal(String acctToZip) {
    info.put("tobnkzip",acctToZip); }
  public String getAcctToBankPostal() {
    return info.getStr("tobnkzip",null); }

  public void setAcctToPTTAcctID(String pttAcctID) {
    info.put("tobnkpttacctid",pttAcctID); }
  public String getAcctToPTTAcctID() {
    return info.getStr("tobnkpttacctid",null); }

  /**
   * Flag marking whether the extended payment fields below (purpose, description, reason,
   * on-behalf-of, booking text) are present; defaults to false.
   */
  public void setHasExtdPmtInfo(boolean has) {
    info.put("hasextdpmt",has); }

  public boolean getHasExtdPmtInfo() {
    return info.getBoolean("hasextdpmt",false); }

  public void setPaymentFor(String pmtFor) { info.put("pmtfor",pmtFor); }
  public String getPaymentFor() { return info.getStr("pmtfor",null); }

  public void setPaymentExtdDesc(String extdDesc) {
    info.put("extddesc",extdDesc); }
  public String getPaymentExtdDesc() { 
    return info.getStr("extddesc",null); }

  public void setPaymentReason(String reason) { 
    info.put("extdreason",reason); }
  public String getPaymentReason() { return info.getStr("extdreason",null); }

  public void setPaymentOnBehalfOf(String onBehalfOf) {
    info.put("extdonbehalf",onBehalfOf); }
  public String getPaymentOnBehalfOf() {
    return info.getStr("extdonbehalf",null); }

  public void setPaymentBookingTxt(String bookingTxt) {
    info.put("extdbkingtxt",bookingTxt); }
  public String getPaymentExtdBookingTxt() { 
    return info.getStr("extdbkingtxt",null); }

  /** The id of the category the payment is recorded to; -1 when none. */
  public int getCategoryID() { return info.getInt("cat_id", -1); }
  /**
   * Stored as an int; the getter's -1 default applies only when the key was never set.
   */
  public void setCategoryID(int categoryID) { info.put("cat_id", categoryID); }

  public void setPayeeName(String name) {
    if(name==null) info.remove("payeename");
    else info.put("payeename",name); }
  public String getPayeeName() { return info.getStr("payeename", null); }

  public void setAddr1(String addr1) {
    if(addr1==null) info.remove("addr1");
    else info.put("addr1",addr1); }
  public String getAddr1() { return info.getStr("addr1", null); }

  public void setAddr2(String addr2) {
    if(addr2==null) info.remove("addr2");
    else info.put("addr2",addr2); }
  public String getAddr2() { return info.getStr("addr2", null); }

  public void setAddr3(String addr3) {
    if(addr3==null) info.remove("addr3");
    else info.put("addr3",addr3); }
  public String getAddr3() { return info.getStr("addr3", null); }

  public void setCity(String city) {
    if(city==null) info.remove("city");
    else info.put("city",city); }
  public String getCity() { return info.getStr("city", null); }

  public void setState(String state) {
    if(state==null) info.remove("state");
    else info.put("state",state); }
  public String getState() { return info.getStr("state", null); }

  public void setPostalCode(String postalCode) {
    if(postalCode==null) info.remove("postalcode");
    else info.put("postalcode",postalCode); }
  public String getPostalCode() { return info.getStr("postalcode", null); }

  public void setCountry(String country) {
    if(country==null) info.remove("country");
    else info.put("country",country); }
  public String getCountry() { return info.getStr("country", null); }

  public void setPhone(String phone) {
    if(phone==null) info.remove("phone");
    else info.put("phone",phone); }
  public String getPhone() { return info.getStr("phone", null); }

  /**
   * Unlike setDateDue, this stores the long value itself, not its text form; an unset payment date
   * reads as 0.
   */
  public void setPaymentDate(long pmtDate) { info.put("pmtdate",pmtDate); }
  public long getPaymentDate() { return info.getLong("pmtdate",0); }
  public void setHasExtendedPayeeInfo(boolean has) {
    info.put("hasxtdpayee", has); }
  public boolean getHasExtendedPayeeInfo() {
    return info.getBoolean("hasxtdpayee", false); }
  public void setPayeeID(String id) {
    if(id==null) info.remove("payeeid"); else info.put("payeeid",id); }
  public String getPayeeID() { return info.getStr("payeeid", null); }
  public void setDaysToPay(int dtp) { info.put("daystopay", dtp); }
  /**
   * Defaults to -1 when no days-to-pay value has been stored.
   */
  public int getDaysToPay() { 
    return info.getInt("daystopay",-1); }
  public void setPayeeIDScope(String idscope) {
    if(idscope == null) info.remove("payeeidscope");
    else info.put("payeeidscope", idscope);
  }
  public String getPayeeIDScope() { return info.getStr("payeeidscope", null); }

  /**
   * Writes both operands to standard error, then decides equality. Two payments match if they are
   * the same object, or if this one has a non-null id equal to op's id and both point to the
   * identical list instance. A payment with a null id therefore matches only itself. op is
   * dereferenced whenever this payment has an id.
   */
  public boolean isSameAs(OnlinePayment op) {
    System.err.println(" "+this+" ?= "+op);
    if(op==this || (getPaymentID()!=null && getPaymentID().equals(op.getPaymentID())))
      System.err.println(" "+getPaymentList()+" != "+op.getPaymentList());
    return (op==this) || (getPaymentID()!=null && getPaymentID().equals(op.getPaymentID()) &&
                          getPaymentList()==op.getPaymentList()); }

  /**
   * Package-private, so wrappers come from OnlinePaymentList.newPayment or getPayment; the table
   * is kept by reference.
   */
  OnlinePayment(OnlinePaymentList paymentList, StreamTable info) {
    this.paymentList = paymentList;
    this.info = info;
  }
}
