/*
 * Builds and shows a right-click popup menu for a day in a month calendar view. The menu offers to
 * create a transaction or basic reminder on that day and, for each reminder falling on it, to edit
 * it or record its next occurrence. The constructor registers the listener on the calendar, so
 * creating an instance is enough to activate it. mousePressed reads the clicked date, fills the
 * menu from the root account's reminder set and shows it at the click point. The two inner action
 * classes each hold one reminder and open windows against the same GUI, calendar frame and root
 * account.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The right-click listener for the calendar.
 */

public class CalendarMouseListener extends MouseAdapter {
  private PelnoviaGUI mdGUI;
  private RootAccount rootAccount;

  private MonthView calendar;
  /**
   * Lets the anonymous action subclasses below reach the listener's fields, since inside them this
   * refers to the action.
   */
  private CalendarMouseListener thisView = this;

  public CalendarMouseListener(PelnoviaGUI mdGUI, MonthView cal, RootAccount rootAccount) {
    this.mdGUI = mdGUI;
    this.calendar = cal;
    this.rootAccount = rootAccount;

    calendar.addMouseListener(this);
  }

  public void mousePressed(MouseEvent evt) {
    // The right-button check opens the menu on press even on platforms where isPopupTrigger is
    // only true on release; any other button press is ignored.
    if (calendar == null || !(evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)))
      return;

    final int date = calendar.getDateUnderPoint(evt.getPoint());
    // A non-positive date is treated as a click outside any day, so no menu is shown.
    if (date <= 0)
      return;


    JPopupMenu menu = new JPopupMenu();
    // The same short-format string fills the {date} placeholder in both creation item labels.
    String dateStr = mdGUI.getPreferences().getShortDateFormatter().format(date);

    menu.add(new MDAction((PelnoviaGUI)null,
                          StringUtils.replaceAll(thisView.mdGUI.getStr("new_txn_reminder_on_date"), "{date}", dateStr),
                          (ActionListener)null) {
      public void actionPerformed(ActionEvent evt) {
        // The new reminder is only passed to the info window; nothing here adds it to the reminder
        // set.
        ParentTxn txn = new ParentTxn(0, 0, 0, "", null, "", "", -1, AbstractTxn.STATUS_UNRECONCILED);
        TransactionReminder reminder = new TransactionReminder(-1, "", date, 0, 0, null, 0, null, 0, false, txn);
        TxnReminderInfoWindow reminderWin;
        reminderWin = new TxnReminderInfoWindow(thisView.mdGUI,
                                                AwtUtil.getFrame(calendar),
                                                reminder,
                                                rootAccount);
        reminderWin.setVisible(true);
      }
    });
    menu.add(new MDAction((PelnoviaGUI)null,
                          StringUtils.replaceAll(thisView.mdGUI.getStr("new_basic_reminder_on_date"), "{date}", dateStr),
                          (ActionListener)null) {
      public void actionPerformed(ActionEvent evt) {
        ReminderSet rs = rootAccount.getReminderSet();
        ParentTxn txn = new ParentTxn(0,0, 0, "", null, "", "", -1, AbstractTxn.STATUS_UNRECONCILED);
        // Unlike the transaction case, the basic reminder window also receives the reminder set.
        BasicReminder reminder = new BasicReminder(-1, "", date, 0, -1, null, 0, null, 0, false, "");
        BasicReminderInfoWindow reminderWin;
        reminderWin = new BasicReminderInfoWindow(thisView.mdGUI,
                                                  reminder,
                                                  rs,
                                                  AwtUtil.getFrame(calendar));
        reminderWin.setVisible(true);
      }
    });

    ReminderSet reminders = rootAccount.getReminderSet();
    // Look for any reminders that need to be notified on this day.
    Calendar cal = Calendar.getInstance();
    Util.setCalendarDate(cal, date);

    int forwardOccurranceWindow = Util.incrementDate(date, 0, 1, 3); // limits how far ahead the "next occurrence" is looked for

    // getEventsInDay may return null or an empty vector, in which case the menu holds only the two
    // creation items.
    Vector vect = reminders.getEventsInDay(cal);
    if (vect != null && vect.size() > 0) {
      Iterator iter = vect.iterator();
      while (iter.hasNext()) {
        Reminder r = (Reminder)iter.next();
        // Only a positive result adds the record item below, so a reminder with no occurrence
        // inside the window gets just its header and edit item.
        int nextOccurance = r.getNextOccurance(forwardOccurranceWindow);

        // Each reminder gets its own block: a separator, a disabled item showing its description
        // as a header, then its indented actions.
        menu.addSeparator();
        JMenuItem reminderHeader = new JMenuItem(r.getDescription());
        reminderHeader.setEnabled(false);
        menu.add(reminderHeader);

        menu.add(new EditReminderAction(r));

        if (nextOccurance > 0) {
          menu.add(new ShowNotificationAction(r, nextOccurance, date));
        }
      }
    }
    // Consuming the event lets other listeners that check isConsumed skip this click.
    evt.consume();
 
    menu.show(calendar, evt.getX(), evt.getY());
  }



  /**
   * Opens the notification window that matches the reminder's concrete type, passing the next
   * occurrence converted from the int date form to a long.
   */
  private class ShowNotificationAction extends AbstractAction {
    private Reminder r;
    private int nextOccurrance;
    private int dateOfOccurance;

    ShowNotificationAction(Reminder r, int nextOccurrance, int date) {
      super();
      this.r = r;
      this.nextOccurrance = nextOccurrance;
      this.dateOfOccurance = date;
      String str = mdGUI.getStr("record_next_occurrence");
      str = StringUtils.replaceAll(str,
                                   "{date}",
                                   mdGUI.getPreferences().getShortDateFormatter().format(nextOccurrance));
      // The two leading spaces indent the item under the disabled reminder header.
      putValue(NAME, "  " + str);
    }

    public void actionPerformed(ActionEvent evt) {
      // Loan transaction reminders, other transaction reminders and basic reminders each get their
      // own window; a reminder of any other type makes the action do nothing.
      if (r instanceof TransactionReminder) {
        TransactionReminder tr = (TransactionReminder)r;
        if (tr.isLoanReminder()) {
          LoanTxnReminderNotificationWindow lwin;
          lwin = new LoanTxnReminderNotificationWindow(mdGUI,
                                                       AwtUtil.getFrame(calendar),
                                                       rootAccount,
                                                       tr,
                                                       Util.convertIntDateToLong(nextOccurrance),
                                                       true);
          lwin.setVisible(true);
        }
        else {
          TxnReminderNotificationWindow win;
          win = new TxnReminderNotificationWindow(mdGUI,
                                                  AwtUtil.getFrame(calendar),
                                                  rootAccount,
                                                  (TransactionReminder)r,
                                                  Util.convertIntDateToLong(nextOccurrance),
                                                  true);
          win.setVisible(true);
        }
      }
      else if (r instanceof BasicReminder) {
        BasicReminderNotificationWindow win;
        win = new BasicReminderNotificationWindow(mdGUI,
                                                  rootAccount,
                                                  (BasicReminder)r,
                                                  Util.convertIntDateToLong(nextOccurrance),
                                                  true,
                                                  AwtUtil.getFrame(calendar));
        win.setVisible(true);
      }
    }
  }

  /**
   * Opens the shared reminder editor for one reminder, parented to the window that contains the
   * calendar.
   */
  private class EditReminderAction extends AbstractAction {
    private Reminder r;
    
    EditReminderAction(Reminder r) {
      super();
      this.r = r;
      putValue(NAME, "  " + mdGUI.getStr("edit"));
    }

    public void actionPerformed(ActionEvent evt) {
      EditRemindersWindow.editReminder(AwtUtil.getWindow(calendar),
                                       mdGUI,
                                       r);
    }
  }

}
