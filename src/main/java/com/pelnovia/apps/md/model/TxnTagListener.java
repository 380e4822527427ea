/*
 * Callbacks TxnTagSet makes when a tag is added, renamed or removed.
 */
package com.pelnovia.apps.md.model;

public interface TxnTagListener {
  void tagRemoved(TxnTag tag);
  
  void tagAdded(TxnTag tag);
  
  void tagModified(TxnTag tag);
}
