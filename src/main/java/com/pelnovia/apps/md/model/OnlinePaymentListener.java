package com.pelnovia.apps.md.model;

/**
 * Receives notifications when a list of online payments changes.
 */
public interface OnlinePaymentListener
{
  public void onlinePaymentsModified(OnlinePaymentList paymentList);
}
