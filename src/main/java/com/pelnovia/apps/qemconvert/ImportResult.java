package com.pelnovia.apps.qemconvert;

/**
 * The outcome of a QEM import: whether it worked, and the message shown to the user about it.
 */
public class ImportResult {
  private final boolean success;
  private final String message;

  public ImportResult(boolean success, String message) {
    this.success = success;
    this.message = message;
  }

  public boolean success() {
    return success;
  }

  public String getMessage() {
    return message;
  }

  public String toString() {
    return (success ? "success: " : "failure: ") + message;
  }
}
