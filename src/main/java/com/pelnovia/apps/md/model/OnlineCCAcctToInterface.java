package com.pelnovia.apps.md.model;

/**
 * The credit card account that an OFX transfer or payment goes to.
 */
public interface OnlineCCAcctToInterface
{
  public void setHasCCAcctTo(boolean hasAcctTo);
  public void setToCCAccountNum(String acctNum);
}
