package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A collection of reminders.
 */
public class ReminderSet {
  // Private fields

  private boolean dirty=false;
  private Vector reminders, listeners;
  private RootAccount rootAccount;

	public void setDirty() {
		this.dirty = true;
	}
	public boolean isDirty() {
		return dirty;
	}
/** Reset dirty flag (meaning data has been saved) */
public void resetDirtyFlags() {
		dirty=false;
	}
/** Add a reminder to this set. */
public synchronized void addReminder(Reminder reminder) {
    if (reminder == null)
      return;
    // A negative id means none has been assigned yet. addNewReminder assigns one and calls back
    // here once with it.
    if (reminder.getId() < 0)
      // Assign an id to the reminder.
      addNewReminder(reminder);
    else {
      reminders.addElement(reminder);
      // Listeners are told first, then auto-commit runs through notifyReminderAdded.
      notifyReminderAdded(reminder);
    }
		dirty = true;
  }
/** Add a new reminder to this set. Assign proper id first. */
public synchronized void addNewReminder(Reminder reminder) {
    // maxId starts at 1, so an empty set gives id 2. Existing ids 3 and 7 give 8.
    long maxId = 1;
    for (Enumeration e = reminders.elements(); e.hasMoreElements();) {
      long id = ((Reminder) (e.nextElement())).getId();
      if (id > maxId)
	maxId = id;
    }
    reminder.setId(maxId + 1);
    addReminder(reminder);
  }
/** Remove a reminder from the reminder set. */
public synchronized void removeReminder(Reminder reminder) {
    // Reminders should be dirty if deleting them
		dirty = true;
    // The listener is notified even if the reminder was not in the set.
    reminders.removeElement(reminder);
    notifyReminderRemoved(reminder);
  }
/** To be called when a reminder has changed. */
public void reminderModified(Reminder r) {
		dirty = true;
    // A reminder without an id is added rather than reported as modified.
    if (r.getId() < 0)
      addNewReminder(r);
    else
      notifyReminderModified(r, true);
  }
/** Check to see if the reminder should be auto committed */
private void checkAutoCommits(Reminder r) {
    // Only transaction reminders with autoCommitDays of 0 or more are committed.
    if (r instanceof TransactionReminder) {
      boolean notify = false;
      TransactionReminder tr = (TransactionReminder) r;
      if (tr.getAutoCommitDays() < 0)
	return;
      Calendar now = Calendar.getInstance();
      // This moves "now" to the start of the day. Up to 10 past-due dates, including today, are
      // committed.
      Vector pastDue = r.getPastDueDates(now);
      Enumeration p = pastDue.elements();
      while (p.hasMoreElements()) {
	Date when = (Date) (p.nextElement());
	commitTxnReminder(when, tr, false);
	notify = true;
      }
      int adays = tr.getAutoCommitDays();
      if (adays >= 0) {
	now.setTime(Util
	    .stripTimeFromDate(new Date(System.currentTimeMillis())));
	now.add(Calendar.DAY_OF_MONTH, 1);
	for (int i = 0; i < adays; i++) {
	  // Each commit acknowledges its date, so dates on or before the last acknowledgement are
	  // skipped.
	  if (!tr.hasBeenAcknowledged(now.getTime()) && tr.occursOnDate(now)) {
	    commitTxnReminder(now.getTime(), tr, false);
	    notify = true;
	  }
	  now.add(Calendar.DAY_OF_MONTH, 1);
	}
      }
      // commit=false stops this notice from running checkAutoCommits on the same reminder again.
      if (notify)
	notifyReminderModified(tr, false);
    }
  }
/**
 * Automatically commit any transactions reminders as specified
 * by the auto-commit days setting.
 */
public synchronized void autoCommitReminders() {
    Enumeration e = reminders.elements();
    while (e.hasMoreElements()) {
      Reminder r = (Reminder) (e.nextElement());
      checkAutoCommits(r);
    }
  }
/**
 * Commit the reminder transaction.
 */
private void commitTxnReminder(Date originalDate, TransactionReminder tr,
      boolean notify) {
    TransactionSet tset = rootAccount.getTransactionSet();
     rootAccount.getCurrencyTable();
    // The template transaction is duplicated. The parent and every split get id -1, so the copy
    // does not keep the template's ids.
    ParentTxn txn = tr.getTransaction().duplicate();
    txn.setTxnId(-1);
    for (int i = 0; i < txn.getSplitCount(); i++) {
      SplitTxn split = txn.getSplit(i);
      split.setTxnId(-1);
    }
    Date date = Util.stripTimeFromDate(originalDate);
    txn.setDate(date.getTime());
    txn.setTaxDate(date.getTime());
    // Reset the rate on the txn
    CurrencyType newType = txn.getAccount().getCurrencyType();
    for (int i = 0; i < txn.getSplitCount(); i++) {
      SplitTxn split = txn.getSplit(i);
      CurrencyType splitType = split.getAccount().getCurrencyType();
      if (splitType != newType) {
				// Splits in another currency get the reciprocal of the raw rate; a raw rate of 0.8
				// gives 1.25. Currency types are compared by reference.
				double grate = 1.0 / CurrencyTable.getRawRate(newType,splitType);
	split.setRate(grate);
      } else {
	split.setRate(1.0);
      }
    }
    tset.addNewTxn(txn);

    // Acknowledge this reminder.
    tr.setAcknowledged(originalDate);
    if (notify)
      reminderModified(tr);
  }
/** notify listeners that a reminder was added. */
private void notifyReminderAdded(Reminder r) {
	  // A listener that throws is ignored, so the other listeners and the auto-commit still run.
	  Enumeration e = listeners.elements();
	  while(e.hasMoreElements()) {
	  	try {
	    		((ReminderListener) (e.nextElement())).reminderAdded(r);
		} catch(Throwable t) { }
    }
    // Auto-commit the reminder if it is a transaction reminder
    // with auto commit flagged.
    checkAutoCommits(r);
  }
/**
 * Notify listeners that a reminder was modified. Takes a boolean
 * to indicate whether the transactions should be committed for the
 * recently modified reminder.
 */
private void notifyReminderModified(Reminder r, boolean commit) {
    for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
    	try {
	    ((ReminderListener) (e.nextElement())).reminderModified(r);
	} catch(Throwable t) {}
    }
    if (commit)
      checkAutoCommits(r);
  }
/**
 * Notify listeners that a reminder was removed.
 */
private void notifyReminderRemoved(Reminder r) {
    for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
    	try {
	    ((ReminderListener) (e.nextElement())).reminderRemoved(r);
	} catch(Throwable t) {}
    }
  }
/** Set of reminders on a particular day. */
public Vector getRemindersOnDay(Calendar cal) {
    // Acknowledged reminders are left out, unlike in getEventsInDay.
    Vector v = new Vector();
    Date today = Util.stripTimeFromDate(cal.getTime());
    for (Enumeration e = getAllReminders(); e.hasMoreElements();) {
      Reminder r = (Reminder) (e.nextElement());
      if (r.occursOnDate(cal))
	if (!r.hasBeenAcknowledged(today))
	  v.addElement(r);
    }
    return v;
  }
/**
 * Check all reminders on or before the specified date, 
 * and return a vector of those that are overdue.
 */
public Vector getOverdueItems(Calendar now) {
    Vector v = new Vector();
    for (Enumeration e = getAllReminders(); e.hasMoreElements();) {
      Reminder reminder = (Reminder) (e.nextElement());
      // This moves "now" to the start of its day. Each reminder contributes at most 10 dates.
      Vector pastDue = reminder.getPastDueDates(now);
      for (Enumeration e2 = pastDue.elements(); e2.hasMoreElements();) {
	Date date = (Date) (e2.nextElement());
	v.addElement(new DateReminderPair(date, reminder));
      }
    }
    sortDateReminders(v);
    return v;
  }
/** Register a listener. */
public void addReminderListener(ReminderListener l) {
    listeners.addElement(l);
  }
/** Remove a listener. */
public void removeReminderListener(ReminderListener l) {
    listeners.removeElement(l);
  }
/** Get the reminder in the list at the specified index. */
public Reminder getReminder(int i) {
		return (Reminder) (reminders.elementAt(i));
	}
/** Get an enumeration of all reminders */
	public Enumeration getAllReminders() {
		return reminders.elements();
	}
/** Get copy of all reminders as a vector */
	public Vector getAllRemindersVect() {
		Vector v = new Vector();
		// Only the vector is copied. The reminders are shared.
		for(int i=0;i<reminders.size();i++) v.addElement(reminders.elementAt(i));
		return v;
	}
/** Get the number of reminders in the set. */
	public long getReminderCount() {
		return reminders.size();
	}
/** Sort a vector of date reminder pairs first by date, and then alphabetically by reminder description. */
	public static void sortDateReminders(Vector v) {
		// An empty vector gives hi = -1, and nothing is done.
		quicksortDateReminders(v, 0, v.size() - 1);
	}
  /**
   * Hoare-style partition. p is the first index of the upper part, so the ranges are [lo, p-1] and
   * [p, hi].
   */
  private static void quicksortDateReminders(Vector v, int lo, int hi) {
    if (lo < hi) {
      int p = partitionDateReminders(v, lo, hi);
      quicksortDateReminders(v, lo, p - 1);
      quicksortDateReminders(v, p, hi);
    }
  }
private static int partitionDateReminders(Vector v, int lo, int hi) {
    int i = lo;
    int j = hi;
    // The middle element is the pivot. Ties on date are ordered by description with case-sensitive
    // String.compareTo.
    DateReminderPair p = (DateReminderPair) (v.elementAt((lo + hi) / 2));
    while (i <= j) {
      while (((DateReminderPair) (v.elementAt(i))).date.getTime() < p.date
	  .getTime()
	  || (((DateReminderPair) (v.elementAt(i))).date.getTime() == p.date
	      .getTime() && ((DateReminderPair) (v.elementAt(i))).reminder
	      .getDescription().compareTo(p.reminder.getDescription()) < 0))
	i++;
      while (((DateReminderPair) (v.elementAt(j))).date.getTime() > p.date
	  .getTime()
	  || (((DateReminderPair) (v.elementAt(j))).date.getTime() == p.date
	      .getTime() && ((DateReminderPair) (v.elementAt(j))).reminder
	      .getDescription().compareTo(p.reminder.getDescription()) > 0))
	j--;
      if (i <= j) {
	DateReminderPair temp = (DateReminderPair) (v.elementAt(i));
	v.setElementAt(v.elementAt(j), i);
	v.setElementAt(temp, j);
	i++;
	j--;
      }
    }
    return i;

  }
/** Return all events in a particular day */
	public Vector getEventsInDay(Calendar date) {
		Vector eventsV = new Vector();
		for(Enumeration e=this.getAllReminders();	e.hasMoreElements();) {
			Reminder r = (Reminder) e.nextElement(); 
			// Acknowledged reminders are included.
			if (r.occursOnDate(date)) eventsV.addElement(r);
		}	
		return eventsV;
	}
/** Create a new reminder set for the specified root account. */
public ReminderSet(RootAccount rootAccount) {
    this.rootAccount = rootAccount;
    reminders = new Vector();
    listeners = new Vector();
  }
}
