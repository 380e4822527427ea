package com.pelnovia.apps.md.extensionapi;

import com.pelnovia.apps.md.model.Account;

import java.util.Iterator;

/**
 * An extension that adds additional fields to the account
 * editors.
 *
 */
public abstract class AccountEditor {

  /**
   * Return an Iterator of the fields to be displayed in the editor.
   *
   */
  public abstract Iterator getEditorFields();

  /**
   * Call to update the account.  Return true if you
   * update the account, false if you did not.
   *
   */
  public boolean applyToAccount (Account acct) {
    // Default does nothing and reports no change. Subclasses that write to the account override
    // this and return true.
    return false;
  }

}
