package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

/**
 * An online payee, backed by a table stored in an OnlinePayeeList.
 */
public class OnlinePayee implements OnlinePayeeInterface,
                                    OnlineBankAcctToInterface,
                                    OnlineExtdPayeeInterface
{

  /**
   * All payee fields live in the backing table under short keys. Getters return null for an absent
   * string, false for an absent flag and -1 for absent days to pay.
   */
  private OnlinePayeeList payeeList = null;
  private StreamTable info;

  OnlinePayeeList getPayeeList() {
    return payeeList;
  }

  StreamTable getTable() {
    return info;
  }

  void setPayeeList(OnlinePayeeList pl) {
    // Set by OnlinePayeeList.addNewPayee. isSameAs compares this reference, not contents.
    payeeList = pl;
  }

  public void setPayeeListID(String plist) {
    info.put("plistid", plist);
  }

  public String getPayeeListID() {
    return info.getStr("plistid", null);
  }

  public void setPayeeName(String plist) {
    info.put("name", plist);
  }

  public String getPayeeName() {
    return info.getStr("name", null);
  }

  public void setAddr1(String n) {
    info.put("addr1", n);
  }

  public String getAddr1() {
    return info.getStr("addr1", null);
  }

  public void setAddr2(String n) {
    info.put("addr2", n);
  }

  public String getAddr2() {
    return info.getStr("addr2", null);
  }

  public void setAddr3(String n) {
    info.put("addr3", n);
  }

  public String getAddr3() {
    return info.getStr("addr3", null);
  }

  public void setCity(String n) {
    info.put("city", n);
  }

  public String getCity() {
    return info.getStr("city", null);
  }

  public void setState(String n) {
    info.put("state", n);
  }

  public String getState() {
    return info.getStr("state", null);
  }

  public void setPostalCode(String n) {
    info.put("postalcode", n);
  }

  public String getPostalCode() {
    return info.getStr("postalcode", null);
  }

  public void setCountry(String n) {
    info.put("country", n);
  }

  public String getCountry() {
    return info.getStr("country", null);
  }

  public void setPhone(String n) {
    info.put("phone", n);
  }

  public String getPhone() {
    return info.getStr("phone", null);
  }

  public void setHasBankAcctTo(boolean n) {
    info.put("hastobnkacct", n);
  }

  public boolean getHasBankAcctTo() {
    return info.getBoolean("hastobnkacct", false);
  }

  public void setAcctToAcctID(String n) {
    info.put("tobnkacctid", n);
  }

  public String getAcctToAcctID() {
    return info.getStr("tobnkacctid", null);
  }

  public void setAcctToBankID(String n) {
    info.put("tobnkbnkid", n);
  }

  public String getAcctToBankID() {
    return info.getStr("tobnkbnkid", null);
  }

  public void setAcctToBranchID(String n) {
    info.put("tobnkbrnchid", n);
  }

  public String getAcctToBranchID() {
    return info.getStr("tobnkbrnchid", null);
  }

  public void setAcctToType(String n) {
    info.put("tobnkaccttype", n);
  }

  public String getAcctToType() {
    return info.getStr("tobnkaccttype", null);
  }

  public void setAcctToKey(String n) {
    info.put("tobnkacctkey", n);
  }

  public String getAcctToKey() {
    return info.getStr("tobnkacctkey", null);
  }

  public void setHasExtendedAcctToInfo(boolean n) {
    info.put("tobnkhasextdinfo", n);
  }

  public boolean getHasExtendedAcctToInfo() {
    return info.getBoolean("tobnkhasextdinfo", false);
  }

  public void setAcctToBankName(String n) {
    info.put("tobnkname", n);
  }

  public String getAcctToBankName() {
    return info.getStr("tobnkname", null);
  }

  public void setAcctToBankBranch(String n) {
    info.put("tobnkbrnch", n);
  }

  public String getAcctToBankBranch() {
    return info.getStr("tobnkbrnch", null);
  }

  public void setAcctToBankCity(String n) {
    info.put("tobnkcity", n);
  }

  public String getAcctToBankCity() {
    return info.getStr("tobnkcity", null);
  }

  public void setAcctToBankPostal(String n) {
    info.put("tobnkzip", n);
  }

  public String getAcctToBankPostal() {
    return info.getStr("tobnkzip", null);
  }

  public void setAcctToPTTAcctID(String n) {
    info.put("tobnkpttacctid", n);
  }

  public String getAcctToPTTAcctID() {
    return info.getStr("tobnkpttacctid", null);
  }

  public void setHasExtendedPayeeInfo(boolean n) {
    info.put("hasxtdpayee", n);
  }

  public boolean getHasExtendedPayeeInfo() {
    return info.getBoolean("hasxtdpayee", false);
  }

  public void setPayeeID(String n) {
    // A null removes the key instead of storing null, so getPayeeID returns null afterwards.
    if (n == null) {
      info.remove("payeeid");
      return ;
    }
    info.put("payeeid", n);
  }

  public String getPayeeID() {
    return info.getStr("payeeid", null);
  }


  public void setDaysToPay(int n) {
    info.put("daystopay", n);
  }

  public int getDaysToPay() {
    // -1 means the value was never set.
    return info.getInt("daystopay", -1);
  }

  public void setPayeeIDScope(String scope) {
    // A null removes the key instead of storing null, so getPayeeIDScope returns null afterwards.
    if (scope == null) {
      info.remove("payeeidscope");
      return ;
    }
    info.put("payeeidscope", scope);
  }

  public String getPayeeIDScope() {
    return info.getStr("payeeidscope", null);
  }


  /**
   * True if the payee can be paid: the bank has given it a payee list id.
   */
  public boolean isPayeeUsable() {
    String listID = getPayeeListID();
    return listID != null && listID.trim().length() > 0;
  }

  /**
   * The user's account numbers at this payee (OFX PAYACCT); empty if there are none. Stored
   * tab-separated.
   */
  public String[] getAccountNums() {
    String nums = info.getStr("acctnums", "");
    if (nums.length() == 0) {
      return new String[0];
    }
    return nums.split("\t");
  }

  public void setAccountNums(String[] nums) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; nums != null && i < nums.length; i++) {
      if (nums[i] == null || nums[i].trim().length() == 0) continue;
      if (sb.length() > 0) sb.append('\t');
      sb.append(nums[i].trim());
    }
    info.put("acctnums", sb.toString());
  }

  /** The account numbers, joined with ", ". */
  public String getAccountNumbersAsString() {
    String[] nums = getAccountNums();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < nums.length; i++) {
      if (i > 0) sb.append(", ");
      sb.append(nums[i]);
    }
    return sb.toString();
  }

  /** The id of the category that payments to this payee use; -1 when none. */
  public int getDefaultCategoryID() {
    return info.getInt("dflt_cat", -1);
  }

  public void setDefaultCategoryID(int categoryID) {
    info.put("dflt_cat", categoryID);
  }

  /**
   * A copy of this payee over a copy of its table, in the same payee list (so that it can be
   * edited without changing this one).
   */
  public Object clone() {
    StreamTable copy = new StreamTable();
    copy.putAll(info);
    return new OnlinePayee(payeeList, copy);
  }

  /**
   * This gives the payee a decent method for printing
   */
  public String toString() {
    return new StringBuffer("payee: ").append(getPayeeName()).toString();
  }


  /**
   * Returns true if the given payee is this one, or has the same list ID and belongs to the same list.
   */
  public boolean isSameAs(OnlinePayee po) {
    // Writes a trace line to standard error on every comparison, including each step of
    // OnlinePayeeList.indexOf.
    System.err.println(new StringBuffer().append(" ").append(this).append(" ?= ").append(po)
                                         .toString());
    // Unless po is this same object, a payee without a list ID matches nothing. Two distinct objects match
    // only when their list IDs are equal and both belong to the same list instance.
    return po == this || (getPayeeListID() != null && getPayeeListID().equals(po.getPayeeListID())
                          && getPayeeList() == po.getPayeeList());
  }

  /**
   * Package-private. Payees are made by OnlinePayeeList, through newPayee or the wrappers built in
   * getPayee.
   */
  OnlinePayee(OnlinePayeeList opl, StreamTable st) {
    payeeList = opl;
    info = st;
  }
}
