/*
 * A named transaction tag whose identity is its ID: equality, hashing and ordering use only the
 * ID, while the name can change. Renames go back to the owning TxnTagSet, which stores and
 * announces them, and searchStr wraps the ID in '|' for substring matching against a transaction's
 * tag string.
 */
package com.pelnovia.apps.md.model;

public class TxnTag implements Comparable {
    public static final String TAG_PARAM_PREFIX = "md.txntag.";

    private TxnTagSet tagSet;
    private String name = "";
    private final String id;
    final String searchStr;
  
  TxnTag(TxnTagSet tagSet, String id, String name) {
    if (tagSet == null || name == null || id == null)
      throw new NullPointerException(); 
    this.tagSet = tagSet;
    this.name = name;
    this.id = id;
    this.searchStr = "|" + id + "|";
  }
  
  public String getName() {
    return this.name;
  }
  
  public String getID() {
    return this.id;
  }
  
  @Override
  public String toString() {
    return getName();
  }
  
  public void setName(String newName) {
    if (newName == null)
      newName = ""; 
    if (newName.equals(this.name))
      return; 
    this.name = newName;
    this.tagSet.tagWasModified(this);
  }
  
  @Override
  public int hashCode() {
    return this.id.hashCode();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof TxnTag))
      return false; 
    return ((TxnTag)obj).getID().equals(this.id);
  }
  
  /**
   * Compares the other tag's ID to this one, so sorting with it gives descending ID order.
   */
  @Override
  public int compareTo(Object obj) {
    if (obj == null || !(obj instanceof TxnTag))
      return -1; 
    return ((TxnTag)obj).getID().compareTo(this.id);
  }
}
