/*
 * Shows a dialog that pairs a month calendar with a list of reminders from the root account's
 * reminder set, plus buttons to add, edit, remove and print. Button clicks arrive in
 * actionPerformed, which dispatches to public static add, edit and delete helpers that take their
 * window, GUI and reminder set as arguments and keep no state of this dialog. The constructor
 * registers the calendar as a listener on the shared set, and goneAway must unregister it and
 * release the list model. Printing goes through MDPrinter, which calls back into this class's
 * MDPrintable methods.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.ResizingTextArea;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * A calendar window, which can list and manage reminders.
 */

public class EditRemindersWindow extends SecondaryDialog
        implements ActionListener, MDPrintable {
    private RootAccount rootAccount;
    /**
     * Read once from rootAccount at construction, so the list model, the calendar listener and
     * deletions from this window all work on the same set.
     */
    private ReminderSet reminderSet;

    private PelnoviaGUI mdGUI;

    private MonthView calendar;
    /**
     * Raw list whose selected values are cast to Reminder by the edit and delete paths.
     */
    private JList reminderList;

    private JButton   doneButton, printButton, addBasicReminderButton,
            addTxnReminderButton, delReminderButton,
            editReminderButton;

    /**
     * Built over reminderSet in the constructor and released in goneAway.
     */
    private ReminderListModel reminderListModel;

    public EditRemindersWindow(Frame parent, RootAccount rootAccount,
                               PelnoviaGUI mdGUI) {
        super(mdGUI, parent, mdGUI.getStr("edit_reminders_win_title"), false);
        this.rootAccount = rootAccount;
        this.mdGUI = mdGUI;

        this.reminderSet = rootAccount.getReminderSet();

        JPanel mainPanel = new JPanel(new GridBagLayout());
        getContentPane().add(mainPanel);

        setBackground(mdGUI.getColors().homePageBG);
        setForeground(mdGUI.getColors().homePageFG);

        // The calendar reads the same set; it is registered for change notices further down the
        // constructor.
        this.calendar = new MonthView(mdGUI, reminderSet);
        new CalendarMouseListener(mdGUI, calendar, rootAccount);
        // A non-null tooltip text registers the calendar with Swing's tooltip manager; the single
        // space keeps the value non-empty.
        calendar.setToolTipText(" ");

        // initialize the List
        reminderListModel = new ReminderListModel(reminderSet);
        this.reminderList = new JList<>(reminderListModel);

        // create all the Buttons
        this.addBasicReminderButton = new JButton(mdGUI.getStr("r_add_basic"));
        this.addTxnReminderButton = new JButton(mdGUI.getStr("r_add_txn"));
        this.delReminderButton    = new JButton(mdGUI.getStr("r_remove"));
        this.editReminderButton   = new JButton(mdGUI.getStr("r_edit"));
        this.doneButton           = new JButton(mdGUI.getStr("done"));
        this.printButton          = new JButton(mdGUI.getStr("print_cal"));

        // Post-incremented on each add, so the eight components land in rows 0 to 7, with the
        // blank labels in rows 2 and 5 separating the add, edit/remove and print/done groups.
        int currentY = 0;

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setBorder(new EmptyBorder(0, 10, 10, 10));
        buttonPanel.add(this.addBasicReminderButton,
                AwtUtil.getConstraints(0, currentY++, (float) 0.0,
                  (float) 0.0, 1, 1, true, true));
        buttonPanel.add(this.addTxnReminderButton,
                AwtUtil.getConstraints(
                    0, currentY++, (float) 0.0, (float) 0.0, 1, 1, true, true));
        buttonPanel.add(new JLabel(" "),
                AwtUtil.getConstraints(
                    0, currentY++, (float) 0.0, (float) 0.0, 1, 1, false, false));
        buttonPanel.add(this.editReminderButton,
                AwtUtil.getConstraints(
                    0, currentY++, (float) 0.0, (float) 0.0, 1, 1, true, false));
        buttonPanel.add(this.delReminderButton,
                AwtUtil.getConstraints(
                    0, currentY++, (float) 0.0, (float) 0.0, 1, 1, true, false));
        buttonPanel.add(new JLabel(" "),
                AwtUtil.getConstraints(
                    0, currentY++, (float) 0.0, (float) 0.0, 1, 1, false, false));
        buttonPanel.add(this.printButton,
                AwtUtil.getConstraints(
                    0, currentY++, (float) 0.0, (float) 0.0, 1, 1, true, false));
        buttonPanel.add(this.doneButton,
                AwtUtil.getConstraints(
                    0, currentY++, (float) 0.0, (float) 0.0, 1, 1, true, false));

        // Outer grid: the calendar sits in column 0, spans ten rows and takes all horizontal
        // weight; the reminder list at column 1, row 0 takes vertical growth; the buttons below it
        // in row 1 keep their natural height.
        JPanel p = new JPanel(new GridBagLayout());

        JPanel cp = new JPanel(new BorderLayout());
        cp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
        cp.add(this.calendar);

        JScrollPane rlist = new JScrollPane(this.reminderList);
        JPanel rlistPanel = new JPanel(new GridBagLayout());
        rlistPanel.add(rlist, AwtUtil.getConstraints(
                0, 0, (float) 1.0, (float) 1.0, 1, 1, true, true));
        rlistPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        p.add(cp, AwtUtil.getConstraints(0, 0, (float) 1.0,
             (float) 1.0, 1, 10, true, true));
        p.add(rlistPanel, AwtUtil.getConstraints(1, 0, (float) 0.0,
             (float) 1.0, 1, 1, true, true));
        p.add(buttonPanel, AwtUtil.getConstraints(1, 1, (float) 0.0,
             (float) 0.0, 1, 1, true, true));

        getContentPane().add(p, BorderLayout.CENTER);

        this.doneButton.addActionListener(this);
        this.addBasicReminderButton.addActionListener(this);
        this.addTxnReminderButton.addActionListener(this);
        this.delReminderButton.addActionListener(this);
        this.editReminderButton.addActionListener(this);
        this.printButton.addActionListener(this);

        // A double-click on a list row opens the editor for the selected reminder, like the Edit
        // button; single clicks only change the selection.
        MouseListener mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editReminder();
                }
            }
        };
        this.reminderList.addMouseListener(mouseListener);


        // Paired with removeReminderListener in goneAway; without that removal the shared set
        // keeps a reference to this calendar after the window closes.
        reminderSet.addReminderListener(calendar);

        // don't let window close on its own; all closing has to go through
        // the "Done" button
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        enableEvents(201L);

        // update the position of the window
        AwtUtil.setupWindow(this, 700, 500, parent);
    }

    /**
     * Undoes the constructor's registrations: releases the list model and detaches the calendar
     * from the reminder set.
     */
    public void goneAway() {
        this.reminderListModel.goneAway();
        reminderSet.removeReminderListener(calendar);
    }

    /**
     * Opens the basic-reminder editor on a fresh, empty reminder dated today at 12:00 local time;
     * this method adds nothing to set itself, it only hands set to the editor.
     */
    public static void addBasicReminder(
            PelnoviaGUI mdGui, Frame parent, ReminderSet set) {

        // Only hour and minute are set, so seconds and milliseconds keep the current clock's
        // values.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);

        // create a new (blank) reminder
        BasicReminder newReminder =
            new BasicReminder(-1, "", cal.getTime().getTime(),
                0, -1, null, 0, null, 0, false, "");

        BasicReminderInfoWindow riw =
                new BasicReminderInfoWindow(mdGui, newReminder, set, parent);
        riw.setVisible(true);
    }

    /**
     * Builds an empty, unreconciled ParentTxn, wraps it in a transaction reminder dated by
     * Util.getStrippedDate and opens the transaction-reminder editor on it; the root comes from
     * mdGui's current account rather than from a parameter.
     */
    public static void addTxnReminder(PelnoviaGUI mdGui, Frame parent) {
        RootAccount root = mdGui.getCurrentAccount();

        ParentTxn blankTxn =
                new ParentTxn(0, 0, 0, "", null, "", "", -1, AbstractTxn.STATUS_UNRECONCILED);

        TransactionReminder newReminder = new TransactionReminder(
            -1, "", Util.getStrippedDate(), 0, -1, null, 0, null, 0, false, blankTxn);

        TxnReminderInfoWindow riw =
                new TxnReminderInfoWindow(mdGui, parent, newReminder, root);
        riw.setVisible(true);
    }

    /**
     * Guards editReminder against re-entry: a second request while one is still inside the call
     * beeps and returns instead of opening another editor.
     */
    private boolean editing = false;

    /**
     * Edits the list's current selection and then repaints the list so changed entries show; the
     * repaint is skipped when the static method reports that nothing was selected, and the finally
     * clears the guard even if the editor throws.
     */
    private void editReminder() {
        if (editing) {
            mdGUI.beep();
            return;
        }
        editing = true;
        try {
            Reminder r = (Reminder) this.reminderList.getSelectedValue();
            if (editReminder(this, mdGUI, r)) {
                return;
            }
            this.reminderList.repaint();
        } finally {
            editing = false;
        }
    }

    /**
     * Chooses an editor by the reminder's runtime class (loan transaction reminder, other
     * transaction reminder, or basic reminder), each parented to the frame of source. Returns true
     * only when r is null and nothing could be edited; otherwise it returns false, including for
     * an unrecognised class, which is only logged with a beep.
     */
    public static boolean editReminder(Window source,
                                       PelnoviaGUI mdGui, Reminder r) {
        if (r == null) {
            // the button or menu-item must have been enabled by mistake
            System.err.println("No reminder selected");
            // Any exception from beeping is ignored, so the method still returns normally.
            try {
                source.getToolkit().beep();
            }
            catch(Exception e) {
            }
            return true;  // can't EDIT anything
        }

        RootAccount rootAccount;
        // Root and set come from the GUI's current account rather than from a window, so any
        // caller can use this method.
        rootAccount = mdGui.getCurrentAccount();
        final ReminderSet reminderSet = rootAccount.getReminderSet();

        if (r instanceof TransactionReminder) {
            TransactionReminder tr = (TransactionReminder) r;
            // A loan editor needs the loan account, taken from the first split of the reminder's
            // transaction; the cast requires split 0 to belong to a LoanAccount.
            if (tr.isLoanReminder()) {
                // edit a loan transaction reminder
                LoanTxnReminderInfoWindow lwin =
                        new LoanTxnReminderInfoWindow(
                                mdGui, AwtUtil.getFrame(source),
                                (TransactionReminder) r, rootAccount,
                                (LoanAccount)tr.getTransaction().getSplit(0).getAccount());
                lwin.setVisible(true);
            }
            else {
                // edit a normal transaction reminder
                TxnReminderInfoWindow win =
                        new TxnReminderInfoWindow(mdGui, AwtUtil.getFrame(source),
                        (TransactionReminder) r, rootAccount);
                win.setVisible(true);
            }
        }
        else if (r instanceof BasicReminder) {
            BasicReminderInfoWindow win =
                    new BasicReminderInfoWindow(mdGui,
                            (BasicReminder) r, reminderSet, AwtUtil.getFrame(source));
            win.setVisible(true);
        }
        else {
            System.err.println("Unknown reminder class: " + r.getClass());
            try {
                source.getToolkit().beep();
            }
            catch(Exception ex) {
            }
        }
        return false;
    }

    /**
     * Deletes the list's current selection from this window's reminder set; a null selection only
     * beeps inside the static method.
     */
    private void delReminder() {
        Reminder r = (Reminder) this.reminderList.getSelectedValue();
        delReminder(this, mdGUI, r, this.reminderSet);
    }

    /**
     * Asks for confirmation while showing the reminder's description, then removes it from set.
     * For a loan transaction reminder it also calls setReminder(false) on the LoanAccount found at
     * split 0 of its transaction.
     */
    public static void delReminder(
            Window source, PelnoviaGUI mdGui, Reminder r, ReminderSet set) {
        if (r == null) {
            try {
                source.getToolkit().beep();
            }
            catch(Exception e) {
            }
            return;
        }

        // Message layout: the question, a blank line, the description indented five spaces, then
        // another blank line.
        StringBuffer message = new StringBuffer(mdGui.getStr("del_reminder_ques"));
        message.append(ResizingTextArea.NEWLINE);
        message.append(ResizingTextArea.NEWLINE);
        message.append("     ");
        message.append(r.getDescription());
        message.append(ResizingTextArea.NEWLINE);
        message.append(ResizingTextArea.NEWLINE);

        // Nothing is changed when the user declines.
        if (mdGui.askQuestion(message.toString())) {
            set.removeReminder(r);
            // type 0 is a transaction reminder
            if (r.getReminderType() == 0) {
                TransactionReminder tr = (TransactionReminder)r;
                if (tr.isLoanReminder()) {
                    LoanAccount lac = (LoanAccount)
                            tr.getTransaction().getSplit(0).getAccount();
                    lac.setReminder(false);
                }
            }
        }
    }

    public boolean usesWholePage() { // implements MDPrintable
        return false;
    }

    public boolean isLandscape() { // implements MDPrintable
        return true;
    }

    public String getTitle() { // implements MDPrintable
        return mdGUI.getStr("cal");
    }

    /**
     * Draws the whole calendar into the page size given, truncated to int; pageNum and
     * printDensity are not used, so every call draws the same content.
     */
    public boolean printPage(Graphics g, int pageNum, // implements MDPrintable
                             double pageWidth,
                             double pageHeight,
                             int printDensity) {
        this.calendar.printCalendar(g, new Dimension((int) pageWidth, (int) pageHeight));
        return false;
    }

    public String getSettingsKey() {
        return "calendar";
    }

    /**
     * Creates a printer bound to the GUI and hands it this dialog as the MDPrintable, parented to
     * the dialog's frame.
     */
    private void printCalendar() {
        MDPrinter printer = MDPrinter.createPrinter(mdGUI);
        printer.print(this, AwtUtil.getFrame(this));
    }

    /**
     * Routes events by comparing the event source with each button by identity; a source that
     * matches none of them does nothing.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == this.doneButton) {
            goAway();
        } else if (evt.getSource() == this.printButton) {
            printCalendar();
        } else if (evt.getSource() == this.addBasicReminderButton) {
            addBasicReminder(mdGUI, AwtUtil.getFrame(this), reminderSet);
        } else if (evt.getSource() == this.addTxnReminderButton) {
            addTxnReminder(mdGUI, AwtUtil.getFrame(this));
        } else if (evt.getSource() == this.delReminderButton) {
            delReminder();
        } else if (evt.getSource() == this.editReminderButton) {
            editReminder();
        } else if (evt.getSource() == this.reminderList) {
            editReminder();
        }
    }
}
