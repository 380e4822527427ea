/*
 * Lets the user edit a transaction reminder in a dialog. The editable parts are its description,
 * its schedule, its auto-commit delay and its template transaction. The constructor builds the
 * rows, and setFields copies the reminder's current values into them. OK validates first: it saves
 * the transaction panel, checks the description is not blank, and confirms deletion of any
 * deferred one-off transactions. It then writes everything back to the reminder inside an undoable
 * change, closes, and triggers auto-commit. Cancel just closes.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class TxnReminderInfoWindow
  extends SecondaryDialog
  implements OKButtonListener {
  private Reminder reminder;
  private ReminderSet reminderSet;

  // stuff in the gui
  private ScheduleInfoPanel scheduleInfoPanel;
  private ReminderTxnEditPanel txnPanel;
  private JTextField descField;
  private JComboBox autoCommitDaysChoice;
  private JCheckBox autoCommitCheckbox;

  public TxnReminderInfoWindow(PelnoviaGUI mdGUI, Frame parent,Reminder r,AccountBook book) {
    super(mdGUI, parent, mdGUI.getStr("r_txn_editwin"), true);
    this.reminder = r;
    this.reminderSet = book.getReminders();
    
    // build the gui
    getContentPane().setLayout(new BorderLayout());
    JPanel mainPanel = new JPanel(new GridBagLayout());

    scheduleInfoPanel = new ScheduleInfoPanel(mdGUI);
    txnPanel = new ReminderTxnEditPanel(mdGUI, book, false);
    descField = new JTextField();

    autoCommitCheckbox = new JCheckBox(mdGUI.getStr("r_auto_commit_1"));
    // Holds 366 entries, "0" through "365", so a selected index equals its day count. For example,
    // index 7 is "7". okButtonPressed relies on this when it reads getSelectedIndex as the number
    // of days.
    String choices[] = new String[366];
    for (int i=0; i<choices.length; i++) {
      choices[i] = String.valueOf(i);
    }
    autoCommitDaysChoice = new JComboBox<>(choices);
    JPanel autoCommitPanel = new JPanel();
    autoCommitPanel.add(autoCommitCheckbox);
    autoCommitPanel.add(autoCommitDaysChoice);
    autoCommitPanel.add(new JLabel(mdGUI.getStr("r_auto_commit_2"), JLabel.LEFT));

    // Each row increments the row counter, so the optional one-offs label fits in before the OK
    // panel without leaving a gap.
    int currentY= 0;

    mainPanel.add(new JLabel(mdGUI.getResources().getString("r_desc")+": ", JLabel.LEFT), AwtUtil.getConstraints(0,currentY,0,0,1,1,true,true));
    mainPanel.add(descField, AwtUtil.getConstraints(1,currentY++,1,0,1,1,true,true));
    mainPanel.add(scheduleInfoPanel, AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true,true));
    mainPanel.add(autoCommitPanel, AwtUtil.getConstraints(0,currentY++, 1, 0, 2,1,true, true));
    mainPanel.add(txnPanel, AwtUtil.getConstraints(0,currentY++, 1, 0, 2,1,true,true));

    // The one-offs label is shown only when the reminder has deferred dates.
    String oneOffs = oneOffsText();
    if (oneOffs != null) {
      JLabel oneOffsLabel = new JLabel(oneOffs, JLabel.LEFT);
      oneOffsLabel.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createCompoundBorder(
          new EmptyBorder(10, 0, 0, 0),
          new LineBorder(mdGUI.getColors().headerBorder, 1)),
          new EmptyBorder(4, 8, 4, 8))
          );
      mainPanel.add(oneOffsLabel, AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true, true));
    }

    OKButtonPanel okBtnPanel = new OKButtonPanel(mdGUI, this);
    okBtnPanel.setBorder(new EmptyBorder(10,5,0,10));
    mainPanel.add(okBtnPanel, AwtUtil.getConstraints(0,currentY++,1,0,2,1,true,true));

    mainPanel.setBorder(new EmptyBorder(5,10,5,10));
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    setFields();
    try {
      pack();
    }catch(Exception ex) {}

    Dimension psz  = getPreferredSize();
    // The window is sized 40 pixels wider and taller than the packed preferred size.
    AwtUtil.setupWindow(this,psz.width+40,psz.height+40,parent);
  }

  private void setFields() {
    this.scheduleInfoPanel.setScheduleData(this.reminder);
    this.descField.setText(this.reminder.getDescription());

    final int autoCommitDays = this.reminder.getAutoCommitDays();
    // A negative day count means auto-commit is off. In that case the checkbox is cleared and the
    // combo box stays at its default.
    this.autoCommitCheckbox.setSelected(autoCommitDays >= 0);
    if (autoCommitDays >= 0) {
      this.autoCommitDaysChoice.setSelectedItem(String.valueOf(autoCommitDays));
    }

    txnPanel.populateFields((ParentTxn) this.reminder.getTransaction(), 0);
  }

  // validate the fields and, when valid, save the results to the reminder
  private void okButtonPressed() {
    // The transaction panel is saved before anything else. A null result stops the OK action
    // before the reminder is touched.
    AbstractTxn savedTxn = this.txnPanel.saveTransactionWithModifier(null, null);
    if (savedTxn == null) {
      return;
    }
    String desc = descField.getText().trim();
    if ((desc != null) && (desc.length() == 0))
    {
      JOptionPane.showMessageDialog(this, this.mdGUI.getStr("missing_r_desc"), this.mdGUI.getStr("missing_r_desc_title"), JOptionPane.WARNING_MESSAGE);
      this.descField.requestFocusInWindow();
      return;
    }

    // If the user declines, nothing has been modified yet, so the reminder stays exactly as it
    // was.
    if (!confirmDeleteOneOffs()) {
      return;
    }

    UndoableChange change = new UndoableChange();
    // Only reminders that have been synced start a tracked modification. finishModification and
    // recordChange still run for every OK.
    if (reminder.hasBeenSynced()) {
      change.beginModification(reminder);
    }

    scheduleInfoPanel.getScheduleData(reminder);
    reminder.setDescription(desc);

    // set the auto commit stuff
    if (autoCommitCheckbox.isSelected()) {
      int days = autoCommitDaysChoice.getSelectedIndex();
      reminder.setAutoCommitDays(days);
    } else {
      // -1 is the off value that setFields later reads back as an unchecked box.
      reminder.setAutoCommitDays(-1);
    }

    // this may be different depending on what the user has done to the transaction
    reminder.setTransaction((ParentTxn)savedTxn.getParentTxn());

    // clear all one-offs, the user has confirmed their removal
    for (int date : reminder.getDeferredDates()) {
      // Every deferred one-off is cleared, which matches the list of dates the user just
      // confirmed.
      reminder.setDeferredTxnInfo(date,null);
    }

    // The dialog closes before the change is finished and recorded. invokeLater runs auto-commit
    // after the current event, once the reminder holds its new schedule.
    goAwayNow();
    change.finishModification(reminder);
    reminder.getBook().getUndoManager().recordChange(change);
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        mdGUI.autocommitReminders();
      }
    });
  }

  private String oneOffsText()
  {
    List<String> pairs = new ArrayList<String>();
    for (int date : this.reminder.getDeferredDates()) {
      ParentTxn txn = this.reminder.getDeferredTxnInfo(date);
      // Each entry is the short date followed by the absolute amount in the account's currency.
      pairs.add(this.mdGUI.getPreferences().getShortDateFormatter().format(txn.getDateInt()) + " " + txn.getAccount().getCurrencyType().formatFancy(Math.abs(txn.getValue()), this.mdGUI.getPreferences().getDecimalChar()));
    }

    if (pairs.isEmpty()) {
      return null;
    }
    // Shows at most three entries. For example, five deferred dates give the first three joined by
    // ", " followed by " ...".
    String msg = String.join(", ", pairs.subList(0, Math.min(3, pairs.size())));
    if (pairs.size() > 3) {
      msg = msg + " ...";
    }
    return this.mdGUI.strings().r_t_one_offs_x.replace("{x}", msg);
  }

  private boolean confirmDeleteOneOffs()
  {
    List<String> dates = new ArrayList<String>();
    for (int date : this.reminder.getDeferredDates()) {
      dates.add(this.mdGUI.getPreferences().getShortDateFormatter().format(this.reminder.getDeferredTxnInfo(date).getDateInt()));
    }

    if (dates.isEmpty()) {
      return true;
    }

    // Unlike the label, this message lists every deferred date, not just the first three.
    String message = this.mdGUI.strings().r_t_delete_one_offs_x.replace("{x}", String.join(", ", dates));
    return JOptionPane.showConfirmDialog(this, message, this.mdGUI.strings().r_txn_editwin, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
  }


  @Override
  public void goneAway() {
    txnPanel.goneAway();
  }

  public void buttonPressed(int buttonID) {
    // Only IDs 0 (OK) and 2 (cancel) are handled. Any other ID is ignored.
    if (buttonID==0) { // OK
      okButtonPressed();
    } else if (buttonID==2) { // cancel
      goAwayNow();
    }
  }

}
