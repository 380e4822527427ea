package com.pelnovia.apps.md.controller;

/**
 * Receives progress reports from long-running operations such as reading, saving and exporting
 * data files.
 */
public interface StatusMonitor {
  /** Reports how much of the operation is done. */
  public void setPercentComplete(float percentComplete);

  /** Reports what the operation is doing now. */
  public void setStatus(String descriptiveText);
}
