package com.pelnovia.apps.md.model;

/**
 * Receives notifications when a list of online bill-pay payees changes.
 */
public interface OnlinePayeeListener
{
  public void onlinePayeesModified(OnlinePayeeList payeeList);
}
