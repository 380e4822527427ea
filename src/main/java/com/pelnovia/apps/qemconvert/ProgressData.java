package com.pelnovia.apps.qemconvert;

/**
 * One update for the import's ProgressWindow: a message (null keeps the one shown), whether the
 * bar runs without a known end, and the position current of total.
 */
public class ProgressData {
  private final String message;
  private final boolean indeterminate;
  private final long total;
  private final long current;

  public ProgressData(String message, boolean indeterminate, long total, long current) {
    this.message = message;
    this.indeterminate = indeterminate;
    this.total = total;
    this.current = current;
  }

  public String getMessage() {
    return message;
  }

  public boolean isIndeterminate() {
    return indeterminate;
  }

  public long getTotal() {
    return total;
  }

  public long getCurrent() {
    return current;
  }
}
