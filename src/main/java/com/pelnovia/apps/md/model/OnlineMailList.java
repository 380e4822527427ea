package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The e-mail messages exchanged with an online banking service, kept (like the payee list) in a
 * table stored with the service.
 */
public class OnlineMailList {

  private StreamTable mailInfo = null;

  private boolean dirty = false;

  private Hashtable cachedMails = null;

  public StreamTable getInfo() {
    return mailInfo;
  }

  /**
   * Returns the "mails" vector stored in the table, creating it when missing.
   */
  private synchronized StreamVector getMails() {
    Object theser = mailInfo.get("mails");
    if (theser == null || !(theser instanceof StreamVector)) {
      StreamVector newser = new StreamVector();
      mailInfo.put("mails", newser);
      return newser;
    }
    return (StreamVector) theser;
  }

  public int getMailCount() {
    return getMails().size();
  }

  /**
   * Gets the message at a given index, or null on error.
   */
  public synchronized OnlineMail getMail(int index) {
    Vector mails = getMails();
    if (index >= mails.size() || index < 0) {
      return null;
    }
    Object oblk = mails.elementAt(index);
    if (oblk == null || !(oblk instanceof StreamTable)) {
      return null;
    }
    OnlineMail mail = (OnlineMail) cachedMails.get(oblk);
    if (mail == null) {
      mail = new OnlineMail(this, (StreamTable) oblk);
      cachedMails.put(oblk, mail);
    }
    return mail;
  }

  /**
   * Gets the message with the given server id, or null if there is none.
   */
  public synchronized OnlineMail getMailByID(String id) {
    if (id == null) {
      return null;
    }
    for (int ii = getMailCount() - 1; ii >= 0; ii--) {
      OnlineMail mail = getMail(ii);
      if (mail != null && id.equals(mail.getMailID())) {
        return mail;
      }
    }
    return null;
  }

  private synchronized int indexOf(OnlineMail mail) {
    for (int ii = getMails().size() - 1; ii >= 0; ii--) {
      if (getMails().elementAt(ii) == mail.getTable()) {
        return ii;
      }
    }
    return -1;
  }

  public synchronized void removeMail(int index) {
    Vector mails = getMails();
    if (index >= 0 && index < mails.size()) {
      cachedMails.remove(mails.elementAt(index));
      mails.removeElementAt(index);
      setDirty();
    }
  }

  public synchronized void clearAllMails() {
    getMails().removeAllElements();
    cachedMails.clear();
    setDirty();
  }

  /**
   * The new message is not yet in the list; addNewMail must be called to store it.
   */
  public synchronized OnlineMail newMail() {
    return new OnlineMail(this, new StreamTable());
  }

  public synchronized void addNewMail(OnlineMail mail) {
    if (indexOf(mail) >= 0) {
      System.err.println("Warning: tried to add online mail to list more than once!");
      return;
    }
    mail.setMailList(this);
    getMails().addElement(mail.getTable());
    cachedMails.put(mail.getTable(), mail);
    setDirty();
  }

  void setDirty() {
    this.dirty = true;
  }

  boolean isDirty() {
    return dirty;
  }

  void resetDirtyFlags() {
    this.dirty = false;
  }

  /**
   * Creates a mail list backed by the given table.
   */
  public OnlineMailList(StreamTable mi) {
    mailInfo = mi;
    cachedMails = new Hashtable();
  }
}
