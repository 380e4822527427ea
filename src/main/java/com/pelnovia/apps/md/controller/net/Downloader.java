package com.pelnovia.apps.md.controller.net;

/**
 * Downloads data from the internet
 */

public abstract class Downloader implements Runnable {
  /**
   * Null means no error. errorOccurred depends on this, so setError(null) clears a recorded error.
   */
  private String errorMessage = null;

  protected void setError(String e) {
    errorMessage = e;
  }

  public boolean errorOccurred() {
    return errorMessage!=null;
  }

  public String getError() {
    return errorMessage;
  }

  public abstract void run();

  /**
   * Returns a one-word description of who will be used to
   * download the data
   */
  public abstract String getSourceDesc(); 
}
