package com.pelnovia.apps.md.model;

/**
 * Receives notifications when a list of downloaded transactions changes.
 */
public interface OnlineTxnListener
{
  public void onlineTxnsModified(OnlineTxnList txnList);
}
