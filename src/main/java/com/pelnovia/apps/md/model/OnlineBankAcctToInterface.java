/*
 * Declares paired accessors for the destination of an OFX payment or transfer. One group holds the
 * core identifiers: account, bank, branch, type and key. The other holds extended bank details:
 * name, branch, city, postal code and a PTT account id. Two flags, set through setHasBankAcctTo
 * and setHasExtendedAcctToInfo, mark whether each group is present. Only the extended flag can be
 * read back.
 */
package com.pelnovia.apps.md.model;

/**
 * The bank account (and its extended bank information) that an OFX payment or transfer goes to.
 */
public interface OnlineBankAcctToInterface
{
  public void setHasBankAcctTo(boolean hasAcctTo);

  public String getAcctToAcctID();
  public void setAcctToAcctID(String acctID);
  public String getAcctToBankID();
  public void setAcctToBankID(String bankID);
  public String getAcctToBranchID();
  public void setAcctToBranchID(String branchID);
  public String getAcctToType();
  public void setAcctToType(String type);
  public String getAcctToKey();
  public void setAcctToKey(String key);

  public boolean getHasExtendedAcctToInfo();
  public void setHasExtendedAcctToInfo(boolean hasInfo);
  public String getAcctToBankName();
  public void setAcctToBankName(String name);
  public String getAcctToBankBranch();
  public void setAcctToBankBranch(String branch);
  public String getAcctToBankCity();
  public void setAcctToBankCity(String city);
  public String getAcctToBankPostal();
  public void setAcctToBankPostal(String postal);
  public String getAcctToPTTAcctID();
  public void setAcctToPTTAcctID(String acctID);
}
