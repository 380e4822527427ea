package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An object to contain and deal with Pelnovia's online access settings.
 */
public class OnlineInfo {

  private Vector listeners = null;
  private StreamTable info = null;
  // keyed by the service table itself (identity): the table changes as the service is used
  private java.util.Map cachedServices = null;

  private boolean dirty = false;

  public StreamTable getInfo() {
    return info;
  }

  public void setInfo(StreamTable info) {
    this.info = info;
    setDirty();
  }

  /**
   * Returns the "services" vector stored in the info table. If the key is missing or holds
   * something other than a StreamVector, a new empty vector is stored in its place, so any
   * non-vector value is dropped and later additions are saved in the table.
   */
  private synchronized StreamVector getServices() {
    Object theser = info.get("services");
    if (theser == null || !(theser instanceof StreamVector)) {
      StreamVector newser = new StreamVector();
      info.put("services", newser);
      return newser;
    }
    else {
      return (StreamVector) theser;
    }
  }


  /**
   * Gets the number of (configured) services.
   *
   * @return The number of services.
   */
  public int getServiceCount() {
    return getServices().size();
  }


  /**
   * Gets the OnlineService at a given index.
   *
   * @return The OnlineService at the index, or null on error
   */
  public synchronized OnlineService getService(int index) {
    Vector ser = getServices();
    if (index >= ser.size() || index < 0) {
      return null;
    }
    // Elements that are null or not a StreamTable are treated like an out-of-range index and give
    // null.
    Object srvr = ser.elementAt(index);
    if (srvr == null || !(srvr instanceof StreamTable)) {
      return null;
    }
    else {
      // Wrappers are cached per backing table, so repeated calls for the same entry return the
      // same OnlineService object.
      if (cachedServices.containsKey(srvr)) {
        return (OnlineService) cachedServices.get(srvr);
      }
      else {
        cachedServices.put(srvr, new OnlineService(this, (StreamTable) srvr));
        return (OnlineService) cachedServices.get(srvr);
      }
    }
  }


  /**
   * Gets whether this OnlineInfo contains a given service
   *
   * @return true if the service is here, false if not
   */
  public synchronized boolean containsService(OnlineService serv) {
    Vector ser = getServices();
    for (int ii = 0; ser != null && ii < ser.size(); ii++) {
      OnlineService ser2 = getService(ii);
      if (ser2.isSameAs(serv)) {
        return true;
      }
    }
    return false;
  }


  /**
   * Gets an OnlineService by its ID, as a String.  Use of this lookup requires that individual services have unique IDs
   * assigned to them.
   *
   * @return The OnlineService matching that ID, or null if there is no such one
   */
  public synchronized OnlineService getServiceById(String id) {
    // id must not be null. Surrounding whitespace is ignored, and a blank id returns null without
    // a search.
    id = id.trim();
    if (id.length() <= 0) {
      return null;
    }
    int ct = getServiceCount();
    for (int ii = 0; ii < ct; ii++) {
      OnlineService ser = getService(ii);
      if (ser.isSameAs(id)) {
        return ser;
      }
    }
    return null;
  }


  /**
   * Removes the service at a given index.
   *
   * @param index The index of the service to remove.
   */
  public synchronized void removeService(int index) {
    Vector ser = getServices();
    // An out-of-range index does nothing and does not mark the info dirty or notify listeners.
    if (index >= 0 && index < ser.size()) {
      ser.removeElementAt(index);
      setDirty();
    }
  }


  public synchronized void addService(OnlineService serv) {
    // Adding a service that is already present is a no-op.
    if (containsService(serv)) {
      return;
    }
    getServices().addElement(serv.getTable());
    // The caller's object is cached so that getService later returns this same instance for its
    // table.
    cachedServices.put(serv.getTable(), serv);
    serv.setOnlineInfo(this);
    setDirty();
  }

  void notifyOnlineListeners() {
    // Listeners run on the calling thread in the order they were added.
    for (int ii = 0; listeners != null && ii < listeners.size(); ii++) {
      OnlineInfoListener lis = (OnlineInfoListener) listeners.elementAt(ii);
      lis.onlineInfoModified(this);
    }
  }

  public synchronized void addListener(OnlineInfoListener lis) {
    if (listeners == null) {
      listeners = new Vector();
    }
    // Duplicates are not checked, so a listener added twice is notified twice.
    listeners.addElement(lis);
  }

  public void removeListener(OnlineInfoListener lis) {
    if (listeners != null) {
      listeners.removeElement(lis);
    }
  }

  /**
   * Every change goes through here, so each mutation marks the info dirty and notifies all
   * listeners at once.
   */
  void setDirty() {
    this.dirty = true;
    notifyOnlineListeners();
  }

  boolean isDirty() {
    return dirty;
  }

  void resetDirtyFlags() {
    // Clears the flag without notifying listeners.
    this.dirty = false;
  }

  public OnlineInfo() {
    // Starts empty; the services vector is created on first access.
    this.info = new StreamTable();
    cachedServices = new java.util.IdentityHashMap();
  }
}
