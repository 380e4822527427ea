/*
 * Modal dialog for editing a transaction reminder's description, schedule, auto-commit days and
 * template transaction. setFields copies the reminder into the controls during construction. OK
 * validates and then writes everything back, closes the dialog and notifies the reminder set.
 * Cancel closes without writing anything.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class TxnReminderInfoWindow
  extends SecondaryDialog
  implements OKButtonListener
{
  private TransactionReminder reminder;
  private ReminderSet reminderSet;
  
  private ScheduleInfoPanel scheduleInfoPanel;
  private ReminderTxnEditPanel txnPanel;
  private JTextField descField;
  private JComboBox autoCommitDaysChoice;
  private JCheckBox autoCommitCheckbox;
  
  public TxnReminderInfoWindow(PelnoviaGUI mdGUI, Frame parent,
      TransactionReminder r, RootAccount rootAcct) {
    super(mdGUI, parent, mdGUI.getStr("r_txn_editwin"), true);

    reminder = r;
    reminderSet = rootAcct.getReminderSet();
    
    getContentPane().setLayout(new BorderLayout());

    JPanel mainPanel = new JPanel(new GridBagLayout());
    
    scheduleInfoPanel = new ScheduleInfoPanel(mdGUI);
    txnPanel = new ReminderTxnEditPanel(mdGUI, rootAcct, false);
    
    descField = new JTextField();

    autoCommitCheckbox = new JCheckBox(mdGUI.getStr("r_auto_commit_1"));

    // Holds the strings 0 to 365, so an item's index equals its day count, which okButtonPressed
    // relies on through getSelectedIndex.
    String[] choices = new String[366];
    for(int i = 0; i < choices.length; ++i)
      choices[i] = String.valueOf(i);
    autoCommitDaysChoice = new JComboBox(choices);

    JPanel autoCommitPanel = new JPanel(); // will use GUI controls laid out horizontally
    autoCommitPanel.add(autoCommitCheckbox);
    autoCommitPanel.add(autoCommitDaysChoice);
    autoCommitPanel.add(new JLabel(mdGUI.getStr("r_auto_commit_2"),JLabel.LEFT));
    
    int currentY = 0;
    
    mainPanel.add(new JLabel(mdGUI.getResources().getString("r_desc")+": ",JLabel.LEFT),
        AwtUtil.getConstraints(0, currentY, 0, 0, 1, 1, true, true));
    mainPanel.add(descField,
        AwtUtil.getConstraints(1, currentY++, 1, 0, 1, 1, true, true));
    
    mainPanel.add(scheduleInfoPanel,
        AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true, true));

		// Add auto commit panel
    mainPanel.add(autoCommitPanel,
        AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true, true));

    mainPanel.add(txnPanel,
        AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true, true));

    OKButtonPanel okBtnPanel = new OKButtonPanel(mdGUI, this);
    okBtnPanel.setBorder(new EmptyBorder(10,5,0,10));
    mainPanel.add(okBtnPanel,
        AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true, true));
    
    mainPanel.setBorder(new EmptyBorder(5,10,5,10));

    getContentPane().add(mainPanel, BorderLayout.CENTER);

    setFields();
    
    try {
      // Any exception from pack is ignored; the window is then sized to its preferred size plus 40
      // pixels each way and placed relative to parent.
      pack();
    } catch (Exception e) {}
    
    Dimension psz = getPreferredSize();
    AwtUtil.setupWindow(this, psz.width+40, psz.height+40, parent);
  }

  private void setFields() {
    scheduleInfoPanel.setScheduleData(reminder);
    descField.setText(reminder.getDescription());
    
    int autoCommitDays = reminder.getAutoCommitDays();
    // A negative day count means auto-commit is off; in that case the combo box keeps its default
    // selection.
    autoCommitCheckbox.setSelected(autoCommitDays >= 0);
    if(autoCommitDays >= 0)
      autoCommitDaysChoice.setSelectedItem(String.valueOf(autoCommitDays));

    txnPanel.populateFields(reminder.getTransaction(),0);
  }

  private void okButtonPressed() {
    
    // try to save the transaction - if error will report and not save
    if(!txnPanel.saveTransaction(reminder.getTransaction())) return;
    
    String desc = descField.getText().trim();
    
    // desc is never null after trim; only an empty description is rejected, with a warning and
    // focus returned to the field.
    if (desc != null && desc.length() == 0) {
      JOptionPane.showMessageDialog(this, mdGUI.getStr("missing_r_desc"),
          mdGUI.getStr("missing_r_desc_title"), JOptionPane.WARNING_MESSAGE);
      descField.requestFocusInWindow();
      return;
    }
    
    scheduleInfoPanel.getScheduleData(reminder);
    reminder.setDescription(desc);
    if (this.autoCommitCheckbox.isSelected()) {
      reminder.setAutoCommitDays(this.autoCommitDaysChoice.getSelectedIndex());
    }
    else {
      // -1 is stored to mark auto-commit as off, matching the check in setFields.
      reminder.setAutoCommitDays(-1);
    }

    // The dialog closes before the reminder set is told about the change.
    goAwayNow();
    reminderSet.reminderModified(reminder);
  }
  
  public void goneAway() {
    // Passes the close on to the edit panel.
    txnPanel.goneAway();
  }
  
  public void buttonPressed(int buttonNum) {
    // Any button number other than OK or Cancel is ignored.
    if(buttonNum == OKButtonPanel.ANSWER_OK) okButtonPressed();
    else if(buttonNum == OKButtonPanel.ANSWER_CANCEL) goAwayNow();
  }
}
