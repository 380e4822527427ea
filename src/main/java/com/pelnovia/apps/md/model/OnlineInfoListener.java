package com.pelnovia.apps.md.model;

/**
 * Receives notifications when the online banking information (services) changes.
 */
public interface OnlineInfoListener
{
  public void onlineInfoModified(OnlineInfo info);
}
