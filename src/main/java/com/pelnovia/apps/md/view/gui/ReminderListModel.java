/*
 * Backs a Swing list with the reminders of a ReminderSet, kept in ascending order of description.
 * The constructor copies every reminder, sorts the copy with a quicksort and registers the model
 * as a listener on the set. After that, add, remove and modify callbacks from the set update the
 * vector one reminder at a time, and each insertion or removal fires a list event. Edits made
 * through recordModifiedReminder and recordDeletedReminder go to the set; the displayed list
 * changes only through those callbacks. goneAway detaches the model from the set.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderListener;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractListModel;

public class ReminderListModel extends AbstractListModel implements ReminderListener {
	
	private ReminderSet reminderSet;
	private RootAccount rootAccount;

	/**
	 * Reminder objects in ascending description order; every list index refers to this vector.
	 */
	private Vector currentReminders;

	public ReminderListModel(ReminderSet reminderSet) {
		this.reminderSet = reminderSet;
		
		//* set up reminder list and sort:
		currentReminders = new Vector();
		Enumeration en = reminderSet.getAllReminders();
		while(en.hasMoreElements()) {
			currentReminders.addElement(en.nextElement());
		}
		// Registered before sorting, so later set changes reach this model through the callbacks
		// below.
		reminderSet.addReminderListener(this);
				
		sortReminders();
		fireContentsChanged(this, 0, currentReminders.size()-1);
	}

	/**
	 * Sorts the whole vector in place and then reports every row as changed.
	 */
	public synchronized void sortReminders() {
		synchronized (this) {
			sortReminders(currentReminders);
		}
		fireContentsChanged(this, 0, currentReminders.size()-1);
	}

	/**
	 * Returns the length of the list.
	 */
	public int getSize() {
		return currentReminders.size();
	}

	/**
	 * Must be called when the model is discarded; otherwise the set keeps this listener and keeps
	 * sending it events.
	 */
	public void goneAway() {
		reminderSet.removeReminderListener(this);
	}  
	
	/**
	 * Only forwards to the set; the local vector is untouched here.
	 */
	public void recordModifiedReminder(Reminder r) {
		reminderSet.reminderModified(r);
	}
	
	public void recordDeletedReminder(Reminder r) {
		reminderSet.removeReminder(r);
	}  

	/** reminder has been removed from the Reminder model, so remove it from the display too */
	public synchronized void reminderRemoved(Reminder r) {
		// indexOf matches by equals; a reminder not in the list is ignored.
		int index = currentReminders.indexOf(r);
		if(index >=0) {
			removeReminderAt(index);
		}
	}

	/** reminder has been added to the Reminder model, so add it to the display, re-sort, etc. */
	public synchronized void reminderAdded(Reminder r) {
		insertReminder(r, -1);
	}

	/** reminder has been modified, so deal with its new potential sort position etc */
	public void reminderModified(Reminder r) {
		// Yields -1 for a reminder not yet shown, in which case insertReminder adds it as new.
		int index = currentReminders.indexOf(r);

		insertReminder(r, index);
	}

	/**
	 * A negative index adds r in sorted position. Otherwise r is moved only if it is now out of
	 * order with its neighbours; a modified reminder still in order fires no event here.
	 */
	private void insertReminder(Reminder r, int currentIndex) {
		if(currentIndex < 0) {
			insertSortedReminder(r);
			fireContentsChanged(this, 0, currentReminders.size());
		} else {
			if(!isReminderSorted(currentIndex, r)) {
				removeReminderAt(currentIndex); //* remove from the wrong index
				insertSortedReminder(r); //* re-add in the new location
			}
		}
		
		return;
	}

	private synchronized void insertSortedReminder(Reminder r) {

		// Scans from the end for the last description not greater than r's and inserts after it,
		// so r goes after equal descriptions. Example: [A, C, E] with D: E is greater, C is not,
		// so D goes to index 2, giving [A, C, D, E].
		for (int i = currentReminders.size() - 1; i >= 0; i--) {
			Reminder compRem = (Reminder) currentReminders.elementAt(i);
			if(compRem.getDescription().compareTo(r.getDescription()) <= 0) {

			//*end of the line:
				insertReminderAt(r, i+1);
				return;
			}
		}
		// Reached when every description is greater than r's, or when the list is empty.
		insertReminderAt(r, 0);
	}

	private void insertReminderAt(Reminder r, int i) {
		currentReminders.insertElementAt(r, i);
		fireIntervalAdded(this, i, i);
	}

	/**
	 * Checks r only against its immediate neighbours; index 0 has no previous element and the last
	 * index has no next. Example: in [A, B, C], renaming B to Z fails the next check because C
	 * sorts before Z.
	 */
	private boolean isReminderSorted(int index, Reminder r) {
		//*beware of the sucky edge cases:
		boolean isSorted = true;
		
		if(index > 0) {
			Reminder prev = (Reminder) currentReminders.elementAt(index - 1);
			if(prev.getDescription().compareTo(r.getDescription()) > 0) {
				return false;
			}
		}
		
		if(index < currentReminders.size() - 1) {
			Reminder next = (Reminder) currentReminders.elementAt(index + 1);
			if(next.getDescription().compareTo(r.getDescription()) < 0) {
				return false;
			}
		}
		
		return true;
	}

	private void removeReminderAt(int index) {
		currentReminders.removeElementAt(index);
		fireIntervalRemoved(this, index, index);
	}

	public static void sortReminders(Vector reminders) {
		quicksortAscending(reminders, 0, reminders.size()-1);
	}

	/**
	 * Recurses on [first, pivot index - 1] and [pivot index, last], which is the split that
	 * partitionAscending returns.
	 */
	private static void quicksortAscending(Vector reminders, int first, int last) {
	    int piv_index;

		if (first < last) {
			piv_index = partitionAscending(reminders, first, last);
			quicksortAscending(reminders, first, piv_index - 1);
			quicksortAscending(reminders, piv_index, last);
		}
	}

	private static int partitionAscending(Vector reminders, int first, int last) {
		int i, j;
		Reminder pivot, temp;

		// Middle element as pivot. Trace [C, A, B]: pivot A, i stops at 0 and j at 1, swap gives
		// [A, C, B], return 1. Then [C, B] with pivot C swaps to [B, C].
		pivot = (Reminder) reminders.elementAt((first + last) / 2);
		i = first;
		j = last;
		while (i <= j) {
			while (((Reminder) reminders.elementAt(i)).getDescription().compareTo(pivot.getDescription()) < 0)
				i++;
			while (((Reminder) reminders.elementAt(j)).getDescription().compareTo(pivot.getDescription()) > 0)
				j--;
			if (i <= j) {
				temp = (Reminder) reminders.elementAt(i);
				reminders.setElementAt(reminders.elementAt(j), i);
				reminders.setElementAt(temp, j);
				i++;
				j--;
			}
		}
		// i is the first index of the right-hand part.
		return i;
	}
	/**
	 * Same count as getSize.
	 */
	public int getRowCount() {
		return currentReminders.size();
	}

	public Object getElementAt(int txnNum) {
		return currentReminders.elementAt(txnNum);
	}
	  
	
	
}
