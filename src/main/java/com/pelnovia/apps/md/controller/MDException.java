/*
 * Carries a numeric error code, plus either an extra message or an underlying cause, and turns it
 * into user-facing text. getDescription maps the code to a resource key through getKeyForCode,
 * looks that key up in the supplied bundle, then appends the extra message and the cause's message
 * when present.
 */
package com.pelnovia.apps.md.controller;

import java.util.ResourceBundle;

public class MDException extends Exception {

  /**
   * Known codes run from 1000 to 1004; any other value falls back to the unknown-error key.
   */
  public static final int INTERNAL_ERROR = 1000;
  public static final int INVALID_MODULE_SIGNATURE = 1001;
  public static final int HTTPS_NOT_AVAILABLE = 1002;
  public static final int INVALID_OFX_DATA = 1003;
  public static final int WRONG_DECRYPTION_PASSWORD = 1004;

  private int code;
  private String extraMsg = null;
  private Throwable originalError = null;

  public MDException(int code) {
    this.code = code;
  }

  public MDException(int code, String extraMsg) {
    this.code = code;
    this.extraMsg = extraMsg;
  }

  public MDException(int code, Throwable origErr) {
    this.code = code;
    this.originalError = origErr;
  }
  
  public Throwable getOriginalError() {
    return originalError;
  }


  public String getDescription(ResourceBundle resources) {

    String details = "";
    if (originalError != null) {
      String origMessage = originalError.getMessage();
      // A null or empty cause message adds nothing, so no trailing blank lines appear.
      if (origMessage != null && origMessage.length()>0) {
        details = "\n\n"+origMessage;
      }
    }

    // Example: code 1003 with extraMsg "x" yields the invalid_ofx text followed by ": x".
    if(extraMsg == null)
      return resources.getString(getKeyForCode(code)) + details;
    else
      return resources.getString(getKeyForCode(code)) + ": " + extraMsg + details;
  }

  public int getCode() {
    return code;
  }

  /**
   * Unrecognized codes map to err_unknown, so the bundle must define that key as well.
   */
  public final String getKeyForCode(int code) {
    switch (code) {
      case INTERNAL_ERROR: return "err_internal";
      case INVALID_MODULE_SIGNATURE: return "err_bad_mod_sig";
      case HTTPS_NOT_AVAILABLE: return "https_not_available";
      case INVALID_OFX_DATA: return "invalid_ofx";
      case WRONG_DECRYPTION_PASSWORD: return "wrong_encryption_password_or_data_version";
      default: return "err_unknown"; 
    }
  }

}
