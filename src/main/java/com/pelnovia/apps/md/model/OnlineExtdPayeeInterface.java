package com.pelnovia.apps.md.model;

/**
 * The extended payee information (payee id, id scope, days to pay) of the OFX bill-pay messages.
 */
public interface OnlineExtdPayeeInterface
{
  public String getPayeeName();
  public void setPayeeName(String name);

  public void setHasExtendedPayeeInfo(boolean hasInfo);
  public void setPayeeID(String payeeID);
  public void setPayeeIDScope(String scope);
  public void setDaysToPay(int days);
}
