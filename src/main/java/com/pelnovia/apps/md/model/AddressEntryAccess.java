/*
 * Stores an address book and runs an initialization step on construction.
 */
package com.pelnovia.apps.md.model;

class AddressEntryAccess {

  private final AddressBook book;

  AddressEntryAccess( AddressBook book) {
    this.book = book;
    // Private, so subclasses cannot override this constructor-time call.
    initialize(book);
  }

  private final void initialize( AddressBook book) {
  }
}
