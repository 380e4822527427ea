/*
 * Modal dialog listing overdue reminders, followed by each reminder due on the next 180 days
 * starting tomorrow. Each row shows the date and the reminder text, plus the unsigned amount for
 * transaction reminders. refresh rebuilds the whole list, both at construction and whenever the
 * reminder set reports an addition, removal or change. goneAway unregisters the listener. Clicking
 * any label of a row opens the notification window for that reminder's occurrence, flagged as
 * first when it is the earliest row shown for that reminder.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.DateReminderPair;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderListener;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.util.CustomDateFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ShowUpcomingRemindersWindow extends SecondaryDialog implements ActionListener, ReminderListener, JLinkListener {

    private RootAccount rootAccount;
    private ReminderSet reminderSet;
    private PelnoviaGUI mdGUI;
    private CustomDateFormat dateFormat;

    // constants for formatting
    private UserPreferences prefs;
    private Border listItemBorder;

    // gui items
    private JButton doneButton;
    /**
     * The three labels of a row share one ReminderLinkItem, so clicking any of them opens the same
     * occurrence.
     */
    private JPanel reminderList;

    // how many days to peek ahead..
    private final static int upcomingdays = 180;

    /**
     * refresh overwrites this with the preferred decimal character before formatting amounts.
     */
    private char dec = '.';

    public JLinkLabel label1 = null;
    public JLinkLabel label2 = null;
    public JLinkLabel label3 = null;

    public ShowUpcomingRemindersWindow(Frame parent, RootAccount rootAccount, PelnoviaGUI mdGUI) {
        super(mdGUI, parent, mdGUI.getStr("upcoming_items"), true);
        this.rootAccount = rootAccount;
        this.mdGUI = mdGUI;
        reminderSet = rootAccount.getReminderSet();
        prefs = mdGUI.getMain().getPreferences();
        dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
        prefs.getDecimalChar();

        // some constants for formatting
        listItemBorder = new EmptyBorder(GridC.TOP_FIELD_INSET, GridC.LEFT_FIELD_INSET, GridC.BOTTOM_FIELD_INSET, GridC.RIGHT_FIELD_INSET); //insets are top, left, bottom, right

        // start building the panel
        JPanel mainPanel = new JPanel(new GridBagLayout());

        // get the reminders...
        reminderList = new JPanel(new GridBagLayout());

        // set the background color
        reminderList.setBackground(Color.white);

        // just add the done button
        doneButton = new JButton(mdGUI.getStr("done"));

        // This must come after prefs, dateFormat, listItemBorder and reminderList are set, because
        // refresh reads all four.
        refresh();

        // wrap the panel...
        JScrollPane rlist = new JScrollPane(reminderList);
        rlist.getVerticalScrollBar().setUnitIncrement(25);

        mainPanel.add(rlist, GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
        mainPanel.add(doneButton, GridC.getc(0, 1).east().insets(12, 20, 20, 20));
        getContentPane().add(mainPanel);

        // register listeners for display changes.
        rootAccount.getReminderSet().addReminderListener(this);
        doneButton.addActionListener(this);
        getRootPane().setDefaultButton(doneButton);

        //use our own stored preferences for this dialog
        setRememberSizeLocationKeys("gui.upcoming_size", "gui.upcoming_location", new Dimension(450, 600));
    }


    /**
     * Clears the panel and re-adds every row, sharing upcomingCount and currentRow across the
     * overdue and upcoming passes.
     */
    private void refresh() {
        // empty out the current list...
        reminderList.removeAll();

        // okay iterate through the reminders
        Calendar cal = Calendar.getInstance();
        // cal starts at today and serves as the cut-off for getOverdueItems.
        Util.stripTimeFromCal(cal);
        int upcomingCount = 0;
        int currentRow = 0;

        dec = prefs.getDecimalChar();
        ReminderLinkItem linkItem;
        // This holds each reminder met so far. The first row for a reminder gets isFirst true and
        // every later row false, across both passes.
        Hashtable reminderTable = new Hashtable();

        // overdue items first
        Vector overDueItems = rootAccount.getReminderSet().getOverdueItems(cal);
        for (int i = 0; i < overDueItems.size(); i++) {
            DateReminderPair dr = (DateReminderPair)overDueItems.elementAt(i);
            if (!reminderTable.containsKey(dr.reminder)) {
                linkItem = new ReminderLinkItem(dr.date, dr.reminder, true);
                reminderTable.put(dr.reminder, linkItem);
            } else {
                linkItem = new ReminderLinkItem(dr.date, dr.reminder, false);
            }
            label1 = new JLinkLabel(dateFormat.format(dr.date), linkItem, SwingConstants.LEFT);
            label1.addLinkListener(this);
            label1.setBorder(listItemBorder);
            label1.setDrawUnderline(false);

            label2 = new JLinkLabel("   "+dr.reminder.toString(), linkItem, SwingConstants.LEFT);
            label2.addLinkListener(this);
            label2.setBorder(listItemBorder);
            label2.setDrawUnderline(false);

            label3 = null;

            // Stripes follow the shared counter. For example, with five overdue rows the counts 0,
            // 2 and 4 are shaded, and the first upcoming row (count 5) is not.
            if (upcomingCount % 2 == 0) {
                label1.setOpaque(true);
                label1.setBackground(mdGUI.getColors().homePageAltBG);
                label2.setOpaque(true);
                label2.setBackground(mdGUI.getColors().homePageAltBG);
            }

            // check to see if it's a transaction reminder.
            if (dr.reminder instanceof TransactionReminder) {
                AbstractTxn tr = ((TransactionReminder) dr.reminder).getTransaction();
                CurrencyType tcr = tr.getAccount().getCurrencyType();
                label3 = new JLinkLabel("  "+tcr.formatFancy(Math.abs(tr.getValue()), dec), linkItem, SwingConstants.RIGHT);
                label3.addLinkListener(this);
                label3.setBorder(listItemBorder);
                label3.setDrawUnderline(false);

                if (upcomingCount % 2 == 0) {
                    label3.setOpaque(true);
                    label3.setBackground(mdGUI.getColors().homePageAltBG);
                }
            }

            // add the labels to the panel...
            reminderList.add(label1, AwtUtil.getConstraints(0, currentRow, 0, 0, 1, 1, true, false));
            // The description's constraint uses 2 instead of 1 when no amount label follows,
            // filling the row's remaining column.
            reminderList.add(label2, AwtUtil.getConstraints(1, currentRow, 1, 0, label3 == null ? 2 : 1, 1, true, false));
            if (label3 != null) {
                reminderList.add(label3, AwtUtil.getConstraints(2, currentRow, 1, 0, 1, 1, true, false));
            }
            currentRow++;

            upcomingCount++;
            // The loop stops after the 301st overdue row. Because the count is now above 300, the
            // upcoming loop's condition then adds nothing.
            if (upcomingCount > 300) {
                break;
            }
        }

        // start with the next day
        cal.add(Calendar.DATE, 1);

        for (int i = 0; i < upcomingdays && upcomingCount <= 300; i++) {
            // One lookup per day, for up to 180 consecutive days.
            Vector rvect = rootAccount.getReminderSet().getRemindersOnDay(cal);
            // now we have the reminders...let's process them...
            for (int j = 0; j < rvect.size(); j++) {
                Reminder r = (Reminder) rvect.elementAt(j);
                if (!reminderTable.containsKey(r)) {
                    // cal.getTime() gives the date of this occurrence, and that date goes to the
                    // notification window.
                    linkItem = new ReminderLinkItem(cal.getTime(), r, true);
                    reminderTable.put(r, linkItem);
                } else {
                    linkItem = new ReminderLinkItem(cal.getTime(), r, false);
                }

                label1 = new JLinkLabel(dateFormat.format(cal.getTime()), linkItem, SwingConstants.LEFT);
                label1.addLinkListener(this);
                label1.setBorder(listItemBorder);
                label1.setDrawUnderline(false);

                label2 = new JLinkLabel("   "+r.toString(), linkItem, SwingConstants.LEFT);
                label2.addLinkListener(this);
                label2.setBorder(listItemBorder);
                label2.setDrawUnderline(false);

                if (upcomingCount % 2 == 0) {
                    label1.setOpaque(true);
                    label1.setBackground(mdGUI.getColors().homePageAltBG);
                    label2.setOpaque(true);
                    label2.setBackground(mdGUI.getColors().homePageAltBG);
                }

                // check to see if it's a transaction reminder.
                label3 = null;
                if (r instanceof TransactionReminder) {
                    AbstractTxn tr = ((TransactionReminder) r).getTransaction();
                    CurrencyType tcr = tr.getAccount().getCurrencyType();
                    label3 = new JLinkLabel("  "+tcr.formatFancy(Math.abs(tr.getValue()), dec), linkItem, SwingConstants.RIGHT);
                    label3.addLinkListener(this);
                    label3.setBorder(listItemBorder);
                    label3.setDrawUnderline(false);

                    if (upcomingCount % 2 == 0) {
                        label3.setOpaque(true);
                        label3.setBackground(mdGUI.getColors().homePageAltBG);
                    }
                }

                // add the labels to the panel...
                reminderList.add(label1, AwtUtil.getConstraints(0, currentRow, 0, 0, 1, 1, true, false));
                reminderList.add(label2, AwtUtil.getConstraints(1, currentRow, 1, 0, label3 == null ? 2 : 1, 1, true, false));
                if (label3 != null) {
                    reminderList.add(label3, AwtUtil.getConstraints(2, currentRow, 1, 0, 1, 1, true, false));
                }
                currentRow++;

                upcomingCount++;
                // This break ends the current day's reminders; the outer loop condition then
                // skips the following days.
                if (upcomingCount > 300) {
                    break;
                }
            }

            // peek the next day...
            cal.add(Calendar.DATE, 1);
        }

        // finally visualize...
        reminderList.add(new JLabel(" "), AwtUtil.getConstraints(0, currentRow+1, 1, 1, 3, 1, true, true));

        // The panel is validated so that the rebuilt rows are laid out.
        reminderList.validate();
    }

    // reminderRemoved()
	/**
	 * Called when a reminder is removed
	 */
    public void reminderRemoved(Reminder r) {
        refresh();
    }

    // reminderAdded()
	/**
	 * Called when a reminder is added
	 */
    public void reminderAdded(Reminder r) {
        refresh();
    }

    // reminderModified()
	/**
	 * Called when a reminder is modified
	 */
    public void reminderModified(Reminder r) {
        refresh();
    }

    // goneAway()
    /**
     * Called when the window is closed.
     */
    public void goneAway() {
        // Stops the reminder-change callbacks that this constructor registered.
        rootAccount.getReminderSet().removeReminderListener(this);
    }

    public void linkActivated(Object link, InputEvent evt) {
        if (link instanceof ReminderLinkItem) {
            ReminderLinkItem linkItem = (ReminderLinkItem) link;
            if (linkItem.reminder instanceof TransactionReminder) {
                TransactionReminder tr = (TransactionReminder) linkItem.reminder;
                // Loan transaction reminders open the loan window, and other transaction reminders
                // open the plain transaction window. Both receive the occurrence date and the
                // first-occurrence flag.
                if (((TransactionReminder) linkItem.reminder).isLoanReminder()) {
                    LoanTxnReminderNotificationWindow lwin = new LoanTxnReminderNotificationWindow(mdGUI, (Frame) null, rootAccount, tr, linkItem.date, linkItem.isFirstOccurrance);
                    lwin.setVisible(true);
                } else {
                    TxnReminderNotificationWindow win = new TxnReminderNotificationWindow(mdGUI, (Frame) null, rootAccount, (TransactionReminder) linkItem.reminder, linkItem.date, linkItem.isFirstOccurrance);
                    win.setVisible(true);
                }
            } else if (linkItem.reminder instanceof BasicReminder) {
                // Basic reminders are always opened with true in this position, whatever
                // isFirstOccurrance says.
                BasicReminderNotificationWindow win = new BasicReminderNotificationWindow(mdGUI, rootAccount, (BasicReminder) linkItem.reminder, linkItem.date, true, (Frame) null);
                win.setVisible(true);
            }
        }
    }

    // actionPerformed()
    /**
     * Called when an action is performed
     */
    public void actionPerformed(ActionEvent evt) {
        // Done only hides the dialog, and other event sources are ignored.
        if (evt.getSource() == doneButton) {
            // close the window
            setVisible(false);
        }
    }

    /**
     * Holds one displayed occurrence: its date, the reminder, and whether it is the first row
     * shown for that reminder.
     */
    private class ReminderLinkItem {
        Date date;
        Reminder reminder;
        boolean isFirstOccurrance;

        public ReminderLinkItem(Date d, Reminder r, boolean isFirst) {
            date = d;
            reminder = r;
            isFirstOccurrance = isFirst;
        }
    }

}
