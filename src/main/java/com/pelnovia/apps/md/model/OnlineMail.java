/*
 * Wraps one table of message fields, reading strings and the date with defaults and writing them
 * back into that table. Each write marks the owning list dirty when a list is set, so the list
 * knows its stored data changed.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

/**
 * One e-mail message exchanged with an online banking service (OFX e-mail message set).
 */
public class OnlineMail {

  private OnlineMailList mailList;
  private final StreamTable info;

  OnlineMail(OnlineMailList mailList, StreamTable info) {
    this.mailList = mailList;
    this.info = info;
  }

  StreamTable getTable() {
    return info;
  }

  /**
   * The list sets itself here when the mail is added, so later edits mark that list dirty.
   */
  void setMailList(OnlineMailList mailList) {
    this.mailList = mailList;
  }

  /**
   * A null value removes the key, so the getter falls back to its default again, for example ""
   * for the subject or null for the mail id.
   */
  private void put(String key, String value) {
    if (value == null) info.remove(key);
    else info.put(key, value);
    if (mailList != null) mailList.setDirty();
  }

  public String getFrom() { return info.getStr("from", ""); }
  public void setFrom(String from) { put("from", from); }

  public String getTo() { return info.getStr("to", ""); }
  public void setTo(String to) { put("to", to); }

  public String getSubject() { return info.getStr("subject", ""); }
  public void setSubject(String subject) { put("subject", subject); }

  public String getMessage() { return info.getStr("message", ""); }
  public void setMessage(String message) { put("message", message); }

  /** The server's id of the message (OFX SRVRTID). */
  public String getMailID() { return info.getStr("mailid", null); }
  public void setMailID(String id) { put("mailid", id); }

  public String getUserID() { return info.getStr("userid", ""); }
  public void setUserID(String userID) { put("userid", userID); }

  /** The time the message was created, in milliseconds. */
  public long getDate() { return info.getLong("date", 0); }
  /**
   * Stores the long directly rather than through put, which takes only strings, and then marks the
   * list dirty the same way.
   */
  public void setDate(long date) {
    info.put("date", date);
    if (mailList != null) mailList.setDirty();
  }

  public String toString() {
    return getSubject();
  }
}
