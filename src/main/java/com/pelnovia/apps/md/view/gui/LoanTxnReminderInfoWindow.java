/*
 * Edits a loan transaction reminder. The constructor builds a description field, a schedule panel,
 * an auto-commit checkbox with a day count, a transaction panel and OK and Cancel buttons, then
 * setFields copies the reminder's current values into them. On OK the transaction panel saves
 * first, and if it reports failure the dialog stays open and no other reminder field is written.
 * Otherwise the schedule, description and auto-commit days are written back, the reminder is
 * marked as a loan, the dialog closes and the reminder set is told that the reminder changed.
 * Cancel closes without writing anything.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class LoanTxnReminderInfoWindow
  extends SecondaryDialog
  implements OKButtonListener
{
  private TransactionReminder reminder;
  private ReminderSet reminderSet;
  private RootAccount rootAccount;
  private LoanAccount account;

  // panels for the gui
  private ScheduleInfoPanel scheduleInfoPanel;
  private LoanReminderTxnEditPanel txnPanel;

  // fields within main panel
  private JTextField descField;
  private JComboBox autoCommitDaysChoice;
  private JCheckBox autoCommitCheckbox;

  public LoanTxnReminderInfoWindow(PelnoviaGUI mdGUI, Frame parent,
                                   TransactionReminder tr,
                                   RootAccount rootAcct,
                                   LoanAccount loanAccount)
  {
    super(mdGUI, parent, mdGUI.getStr("r_txn_editwin"), true);
    this.reminder = tr;
    this.rootAccount = rootAcct;
    this.reminderSet = rootAcct.getReminderSet();
    this.account = loanAccount;

    getContentPane().setLayout(new BorderLayout());
    JPanel mainPanel = new JPanel(new GridBagLayout());

    this.scheduleInfoPanel = new ScheduleInfoPanel(mdGUI);
    this.txnPanel = new LoanReminderTxnEditPanel(mdGUI, rootAcct,
                                                 this.account, false);

    this.descField = new JTextField();
    this.autoCommitCheckbox =
        new JCheckBox(mdGUI.getStr("r_auto_commit_1"));

    // Offers "0" to "365". Each item's index equals its day count, so okButtonPressed stores
    // getSelectedIndex directly.
    String[] choices = new String[366];
    for (int i = 0; i < choices.length; i++) {
      choices[i] = String.valueOf(i);
    }
    this.autoCommitDaysChoice = new JComboBox(choices);
    JPanel autoCommitPanel = new JPanel();
    autoCommitPanel.add(autoCommitCheckbox);
    autoCommitPanel.add(this.autoCommitDaysChoice);
    autoCommitPanel.add(new JLabel(mdGUI.getStr("r_auto_commit_2"),
                                   SwingConstants.LEFT));

    int currentY = 0;
    // add a row for the description field
    mainPanel.add(new JLabel(
        mdGUI.getResources().getString("r_desc") + ": ",
        SwingConstants.LEFT),
                  AwtUtil.getConstraints(0, currentY, 0, 0, 1, 1, true, true));
    mainPanel.add(descField,
                  AwtUtil.getConstraints(1, currentY++, 1, 0, 1, 1, true,
                                         true));

    // add a row for the schedule panel
    mainPanel.add(scheduleInfoPanel,
                  AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true,
                                         true));

    // add a row for the auto commit panel
    mainPanel.add(autoCommitPanel,
                  AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true,
                                         true));
    // add a row for the transaction panel
    mainPanel.add(txnPanel,
                  AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true,
                                         true));

    OKButtonPanel okBtnPanel = new OKButtonPanel(mdGUI, this);
    okBtnPanel.setBorder(new EmptyBorder(10, 5, 0, 10));
    mainPanel.add(okBtnPanel,
                  AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true,
                                         true));

    mainPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // This runs before pack, so the preferred size is computed with the reminder's data in the
    // fields.
    setFields();

    // Any exception from pack is ignored, and setup continues with whatever preferred size the
    // dialog reports.
    try {
      this.pack();
    } catch (Exception e) {
    }

    Dimension psz = this.getPreferredSize();
    // Adds 40 pixels to both the width and the height of the packed size.
    AwtUtil.setupWindow(this, psz.width + 40, psz.height + 40, parent);
  }

  private void setFields()
  {
    scheduleInfoPanel.setScheduleData(reminder);
    descField.setText(reminder.getDescription());
    int autoCommitDays = reminder.getAutoCommitDays();
    // A negative day count means auto-commit is off. When it is off, the day choice keeps its
    // first item, "0".
    autoCommitCheckbox.setSelected(autoCommitDays >= 0);
    if (autoCommitDays >= 0) {
      autoCommitDaysChoice.setSelectedItem(String.valueOf(autoCommitDays));
    }
    txnPanel.populateFields(reminder.getTransaction(), new Date(0));
  }

  private void okButtonPressed()
  {
    // When the transaction panel refuses to save, the method returns before the schedule,
    // description and auto-commit settings are written.
    if (!txnPanel.saveTransaction(reminder.getTransaction())) {
      return;
    }
    scheduleInfoPanel.getScheduleData(reminder);
    reminder.setDescription(descField.getText());
    if (autoCommitCheckbox.isSelected()) {
      reminder.setAutoCommitDays(autoCommitDaysChoice.getSelectedIndex());
    } else {
      // −1 turns auto-commit off, matching the ">= 0" test in setFields.
      reminder.setAutoCommitDays(-1);
    }
    reminder.setLoan(true);

    // The dialog is closed before the reminder set is notified of the change.
    this.goAwayNow();
    this.reminderSet.reminderModified(reminder);
  }

  public void goneAway()
  {
    txnPanel.goneAway();
  }

  /**
   * Any button number other than OK or Cancel is ignored.
   */
  public void buttonPressed(int buttonNum)
  {
    // 0 is the OK button, 2 is the cancel button
    if (buttonNum == OKButtonPanel.ANSWER_OK) {
      this.okButtonPressed();
    } else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
      this.goAwayNow();
    }
  }
}
