/*
 * Wraps a passphrase callback so each request is labelled with the data being opened: the account
 * book's name if it is in internal storage, otherwise its root folder's absolute path, or a name
 * given directly.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.model.AccountBook;
import com.pelnovia.security.SecretKeyCallback;

public class FileOpeningContext implements SecretKeyCallback {

  private AccountBook book;
  private SecretKeyCallback callback;
  private String dataName=null;

  public FileOpeningContext(AccountBook book, SecretKeyCallback callback) {
    this.book = book;
    this.callback = callback;
    if (book==null) {
      dataName = null;
    } else {
      if (book.isWithinInternalStorage()) {
        dataName = book.getName();
      } else {
        dataName = book.getRootFolder().getAbsolutePath();
      }
    }

  }

  public FileOpeningContext(String dataName, SecretKeyCallback callback) {
    book = null;
    this.dataName = dataName;
    this.callback = callback;
  }

  public AccountBook getBook() {
    return book;
  }

  public byte[] getPassphrase(String hint) {
    // With no stored name, the wrapped callback's one-argument form is used.
    return dataName==null? callback.getPassphrase(hint) : callback.getPassphrase(dataName, hint);
  }

  public byte[] getPassphrase(String theDataName, String hint) {
    // A stored name overrides the caller's name.
    return callback.getPassphrase(dataName==null? theDataName : dataName, hint);
  }

}
