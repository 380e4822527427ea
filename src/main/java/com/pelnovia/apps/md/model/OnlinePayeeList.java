/*
 * Exposes a list of payees kept inside a StreamTable, stored under "payees" as a StreamVector of
 * per-payee tables, as OnlinePayee objects. Each object is cached against its table so repeated
 * lookups return the same object. Adding, removing or clearing payees marks the list dirty and
 * calls every registered listener right away, on the calling thread. The sync token is kept in the
 * same backing table.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.util.Hashtable;
import java.util.Vector;

public class OnlinePayeeList {

  private StreamTable payeesInfo = null;

  private boolean dirty = false;

  public StreamTable getInfo() {
    return payeesInfo;
  }


  private Vector listeners = null;
  private Hashtable cachedPayees = null;

  /**
   * If "payees" is missing or not a StreamVector, an empty vector is stored in its place, so
   * callers always get a non-null vector.
   */
  private synchronized StreamVector getPayees() {
    Object theser = payeesInfo.get("payees");
    if (theser == null || !(theser instanceof StreamVector)) {
      StreamVector newser = new StreamVector();
      payeesInfo.put("payees", newser);
      return newser;
    }
    else {
      return (StreamVector) theser;
    }
  }


  public String getPayeeListSyncToken() {
    return (String) payeesInfo.get("plsync_token");
  }

  public void setPayeeListSyncToken(String tok) {
    payeesInfo.put("plsync_token", tok);
  }


  /**
   * Gets the number of payees.
   *
   * @return The number of payees.
   */
  public int getPayeeCount() {
    return getPayees().size();
  }


  /**
   * Gets the payee with the given list ID, or null if there is none.
   */
  public synchronized OnlinePayee getPayeeByListID(String listid) {
    if (listid == null) {
      return null;
    }
    // The scan runs from the end, so if two payees share a list ID the one with the higher index
    // is returned.
    for (int ii = getPayeeCount() - 1; ii >= 0; ii--) {
      OnlinePayee op = getPayee(ii);
      if (listid.equals(op.getPayeeListID())) {
        return op;
      }
    }
    return null;
  }


  /**
   * Gets the OnlinePayee at a given index.
   *
   * @return The payee at the index, or null on error
   */
  public synchronized OnlinePayee getPayee(int index) {
    Vector pay = getPayees();
    if (index >= pay.size() || index < 0) {
      return null;
    }
    Object oblk = pay.elementAt(index);
    if (oblk == null || !(oblk instanceof StreamTable)) {
      return null;
    }
    else {
      // Reusing the cached object means edits made through one returned payee are seen by every
      // later caller of the same index.
      if (cachedPayees.containsKey(oblk)) {
        return (OnlinePayee) cachedPayees.get(oblk);
      }
      else {
        cachedPayees.put(oblk, new OnlinePayee(this, (StreamTable) oblk));
        return (OnlinePayee) cachedPayees.get(oblk);
      }
    }
  }


  public synchronized int indexOf(OnlinePayee op) {
    // Matching goes through isSameAs (same object, or equal list ID in the same list), so a
    // separate copy with the same list ID is found too, at the highest matching index.
    for (int ii = getPayees().size() - 1; ii >= 0; ii--) {
      OnlinePayee oper = getPayee(ii);
      if (oper.isSameAs(op)) {
        return ii;
      }
    }
    return -1;
  }


  public synchronized void removePayee(int index) {
    Vector payees = getPayees();
    if (index >= 0 && index < payees.size()) {
      // The cache entry is dropped along with the table, so the cache does not hold objects for
      // tables that are no longer in the list.
      Object lk = payees.elementAt(index);
      if (cachedPayees.containsKey(lk)) {
        cachedPayees.remove(lk);
      }
      payees.removeElementAt(index);
      setDirty();
    }
  }


  /**
   * Removes the specified payee
   */
  public synchronized boolean removePayee(OnlinePayee op) {
    getPayees();
    int index = indexOf(op);
    if (index >= 0) {
      removePayee(index);
      return true;
    }
    return false;
  }


  public synchronized void clearAllPayees() {
    getPayees().removeAllElements();
    cachedPayees.clear();
    setDirty();
  }


  public synchronized OnlinePayee newPayee() {
    // The new payee belongs to this list but is not stored in it until addNewPayee is called.
    return new OnlinePayee(this, new StreamTable());
  }

  public synchronized void addNewPayee(OnlinePayee payee) {
    StreamVector pay = getPayees();
    // A payee without a list ID only matches itself, so several fresh payees can all be added.
    if (indexOf(payee) >= 0) {
      if (Main.DEBUG) {
        System.err.println("Warning: tried to add online payee to list more than once!");
        System.err.println(new StringBuffer("payee: ").append(payee).toString());
        System.err.println(new StringBuffer(" list: ").append(getPayees()).toString());
      }
      return;
    }
    // Pointing the payee at this list first makes later isSameAs checks against list members
    // compare equal lists.
    payee.setPayeeList(this);
    pay.addElement(payee.getTable());
    // The caller's own object is cached, so getPayee returns that same instance for this table.
    cachedPayees.put(payee.getTable(), payee);
    setDirty();
  }


  void notifyOnlineListeners() {
    for (int ii = 0; listeners != null && ii < listeners.size(); ii++) {
      OnlinePayeeListener bl = (OnlinePayeeListener) listeners.elementAt(ii);
      bl.onlinePayeesModified(this);
    }
  }

  public synchronized void addListener(OnlinePayeeListener bl) {
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(bl);
  }

  public void removeListener(OnlinePayeeListener bl) {
    if (listeners != null) {
      listeners.removeElement(bl);
    }
  }

  void setDirty() {
    this.dirty = true;
    notifyOnlineListeners();
  }

  boolean isDirty() {
    return dirty;
  }

  /**
   * Only clears the flag; listeners are not told.
   */
  void resetDirtyFlags() {
    this.dirty = false;
  }


  /**
   * Creates a payee list backed by the given table.
   *
   * @param pi The table holding the payee list data.
   */
  public OnlinePayeeList(StreamTable pi) {
    // The given table is kept, not copied, so every change here is written straight into it.
    payeesInfo = pi;
    cachedPayees = new Hashtable();
  }
}
