/*
 * Keeps an ordered set of payment records inside a key-value table. Records are stored as tables
 * in a vector under the "payments" key, and each one gets a single OnlinePayment wrapper that is
 * cached per record. Every structural change sets a dirty flag and immediately calls every
 * registered listener. Payments are created detached and appear in the list only after
 * addNewPayment, which rejects any payment already found by isSameAs.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.util.Hashtable;
import java.util.Vector;

public class OnlinePaymentList {
  private StreamTable paymentsInfo = null;
  private boolean dirty = false;
    
  /**
   * Keeps one wrapper per record so repeated getPayment calls for the same row return the same
   * object.
   */
  private Hashtable cachedPayments; // stores StreamTable->OnlinePayment

  private Vector listeners = null;

  public StreamTable getInfo() { return paymentsInfo; }

  // returns the stored payments vector, creating it if missing
  private synchronized StreamVector getPayments() {
    // If the key is missing or holds something other than a vector, a new empty vector is stored
    // in its place.
    Object pmtO = paymentsInfo.get("payments");
    if(pmtO!=null && pmtO instanceof StreamVector)
      return (StreamVector)pmtO;
    else {
      StreamVector tsv = new StreamVector();
      paymentsInfo.put("payments",tsv);
      return tsv;
    }
  }

  public String getPaymentListSyncToken() {
    return (String)paymentsInfo.get("plsync_token"); }
  public void setPaymentListSyncToken(String token) {
    paymentsInfo.put("plsync_token",token); }

  public int getPaymentCount() { return getPayments().size(); }
  public synchronized OnlinePayment getPaymentByID(String id) {
    if(id==null) return null;
    // Scans from the end, so when several records share an id, the last one is returned.
    for(int i=getPaymentCount()-1; i>=0; i--) {
      OnlinePayment p = getPayment(i);
      if(id.equals(p.getPaymentID())) return p;
    }
    return null;
  }

  public synchronized OnlinePayment getPayment(int index) { 
    StreamVector list = getPayments();

    // Out-of-range indexes, and elements that are not tables, yield null rather than an exception.
    if((index >= list.size()) || (index < 0)) return null;
    Object obj = list.elementAt(index); 

    OnlinePayment out=null;
    if((obj!=null) && (obj instanceof StreamTable)) {
      if(cachedPayments.containsKey(obj)) 
        out = (OnlinePayment)cachedPayments.get(obj);
      else {
        cachedPayments.put(obj, new OnlinePayment(this,(StreamTable)obj));
        out = (OnlinePayment)cachedPayments.get(obj);
      }
    } else {
      out=null;
    }
    return out;
  }

  public synchronized int indexOf(OnlinePayment p) {
    StreamVector list = getPayments();

    for(int i=list.size()-1; i>=0; i--) 
      if(getPayment(i).isSameAs(p)) return i;
    return -1;
  }

  public synchronized void removePayment(int index) {
    StreamVector list = getPayments();

    // Invalid indexes are ignored and do not mark the list dirty. The cache entry is dropped first
    // so the record's wrapper is not kept after removal.
    if(index>=0 && index<list.size()) {
      Object obj = list.elementAt(index);
      if(cachedPayments.containsKey(obj)) cachedPayments.remove(obj);
      list.removeElementAt(index);
      setDirty(); 
    }
  } 
    
  public synchronized boolean removePayment(OnlinePayment p) {
    getPayments();
    int index = indexOf(p);
    if(index>=0) { removePayment(index); return true; }
    else return false;
  } 
    
  public synchronized void clearAllPayments() {
    StreamVector list = getPayments();
    // Marks the list dirty and notifies listeners even when it was already empty.
    list.removeAllElements();
    cachedPayments.clear(); 
    setDirty(); 
  } 

  public synchronized OnlinePayment newPayment() {
    // The payment points at this list but is not in it until addNewPayment is called.
    return new OnlinePayment(this, new StreamTable());
  } 
    
  /**
   * A new payment to the given payee (payee list id, payee id, name and address copied from it);
   * not yet added to the list.
   */
  public synchronized OnlinePayment newPayment(OnlinePayee payee) {
    OnlinePayment p = newPayment();
    p.setPayeeListID(payee.getPayeeListID());
    p.setPayeeID(payee.getPayeeID());
    p.setPayeeName(payee.getPayeeName());
    p.setAddr1(payee.getAddr1());
    p.setAddr2(payee.getAddr2());
    p.setAddr3(payee.getAddr3());
    p.setCity(payee.getCity());
    p.setState(payee.getState());
    p.setPostalCode(payee.getPostalCode());
    p.setCountry(payee.getCountry());
    p.setPhone(payee.getPhone());
    return p;
  }

  /**
   * Removes the payments that were processed or cancelled and were due more than 30 days ago.
   */
  public synchronized void clearOldPayments() {
    // OLD_PAYMENT_AGE is 30×24×60×60×1000 = 2,592,000,000 ms, so the cutoff is exactly 30 days
    // before now.
    long cutoff = System.currentTimeMillis() - OLD_PAYMENT_AGE;
    // Iterating backwards keeps the indexes not yet visited valid after removePayment shifts later
    // elements down.
    for(int i=getPaymentCount()-1; i>=0; i--) {
      OnlinePayment p = getPayment(i);
      if(p==null) continue;
      String status = p.getPaymentStatus();
      // A processed or cancelled payment with no due date reads as 0, which is below the cutoff,
      // so it is removed too.
      if(("PROCESSEDON".equals(status) || "CANCELEDON".equals(status)) && p.getDateDue() < cutoff) {
        removePayment(i);
      }
    }
  }

  private static final long OLD_PAYMENT_AGE = 30L * 24 * 60 * 60 * 1000;

  public synchronized void addNewPayment(OnlinePayment p) { 
    StreamVector list = getPayments();
    // Duplicates are detected by isSameAs, which compares id and list; a duplicate is skipped, and
    // a warning is printed only in debug mode.
    if(indexOf(p)<0) {
      p.setPaymentList(this);
      list.addElement(p.getTable());
      cachedPayments.put(p.getTable(),p);
      setDirty();
    } else {
      if(Main.DEBUG) {
        System.err.println("Warning: tried to add online payment to "+
                           "list more than once!");
        System.err.println("payment: "+p);
        System.err.println(" list: "+getPayments());
      }
    }
  }

  void notifyOnlineListeners() { 
    // Listeners run synchronously on the calling thread, in registration order, while the caller
    // still holds this list's lock.
    for(int i=0; ((listeners!=null) && (i<listeners.size())); i++) 
      ((OnlinePaymentListener)listeners.elementAt(i)).onlinePaymentsModified(
        OnlinePaymentList.this); 
  } 

  public synchronized void addListener(OnlinePaymentListener l) {
    if(listeners==null) listeners = new Vector();
    listeners.addElement(l); }

  public void removeListener(OnlinePaymentListener l) {
    if(listeners!=null) listeners.removeElement(l); }

  /**
   * Every mutation passes through here, so listeners hear of each change immediately;
   * resetDirtyFlags clears the flag without notifying.
   */
  void setDirty() {
    dirty = true;
  notifyOnlineListeners(); }

  boolean isDirty() { return dirty; }
  void resetDirtyFlags() { dirty = false; }

  /**
   * The given table is used directly, not copied, so changes made here appear in the caller's
   * table.
   */
  public OnlinePaymentList(StreamTable paymentsInfo) {
    this.paymentsInfo = paymentsInfo;
    this.cachedPayments = new Hashtable();
  }
}
