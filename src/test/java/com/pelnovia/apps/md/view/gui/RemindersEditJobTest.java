/*
 * Drives the reminders window opened by the editreminders command. It creates a weekly note
 * reminder and edits its description, checking that the same Reminder object changes. It then
 * creates a monthly transaction reminder and deletes both. Each OK or delete click runs later on
 * the event thread, so the test polls the root's reminder set before asserting. Save-and-read-back
 * checks confirm what reaches the data file.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.util.Calendar;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.view.gui.txnreg.RegTxnEditor;
import com.pelnovia.apps.md.view.gui.txnreg.TxnAcctField;
import com.pelnovia.apps.md.view.gui.txnreg.TxnAmtField;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.model.RootAccount;

/**
 * Tools > reminders: a note reminder with a weekly rule is created and edited, a transaction
 * reminder with a monthly rule is created, and both are deleted in the reminders window.
 */
public class RemindersEditJobTest {

  @Test
  public void noteAndTransactionRemindersAreCreatedEditedAndDeleted() throws Exception {
    RootAccount root = start().getGUI().getCurrentAccount();
    // Goes through showURL as a link would, later on the event thread.
    command("editreminders");
    EditRemindersWindow win = window(EditRemindersWindow.class);

    // create: description, weekly on Mondays
    click(button(EditRemindersWindow.class, "New General Reminder"));
    BasicReminderInfoWindow info = window(BasicReminderInfoWindow.class);
    onEdt(() -> {
      first(info, JTextField.class, null).setText("Water the plants");
      JTabbedPane tabs = first(info, JTabbedPane.class, null);
      // Tab 1 holds the weekly day boxes that the Mon check box belongs to.
      tabs.setSelectedIndex(1);
      checkBox(info, "Mon").setSelected(true);
      return null;
    });
    click(button(BasicReminderInfoWindow.class, "OK"));
    // Waits up to 5 s (50 × 100 ms) for the reminder to be added.
    for (int i = 0; i < 50 && root.getReminderSet().getReminderCount() == 0; i++) Thread.sleep(100);
    assertEquals(1, root.getReminderSet().getReminderCount());
    Reminder r = root.getReminderSet().getReminder(0);
    assertEquals("Water the plants", r.getDescription());
    assertArrayEquals(new int[]{Calendar.MONDAY}, r.getRepeatWeeklyDays());
    Calendar monday = Calendar.getInstance();
    // Moves a week ahead, then on to the next Monday, so the date is 7 to 13 days out. From a
    // Tuesday, +7 gives a Tuesday and +6 more gives a Monday 13 days away. From a Monday it stops
    // after the first 7 days.
    monday.add(Calendar.DAY_OF_MONTH, 7);
    while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DAY_OF_MONTH, 1);
    assertTrue(r.occursOnDate(monday));

    // edit: the description changes, the rule stays; the saved file holds it
    JList list = first(win, JList.class, null);
    // Index 0 is the only reminder in the list.
    onEdt(() -> { list.setSelectedIndex(0); return null; });
    click(button(EditRemindersWindow.class, "Edit Reminder"));
    BasicReminderInfoWindow edit = window(BasicReminderInfoWindow.class);
    onEdt(() -> { first(edit, JTextField.class, null).setText("Water the garden"); return null; });
    click(button(BasicReminderInfoWindow.class, "OK"));
    // Editing changes the existing Reminder, so the test polls r itself.
    for (int i = 0; i < 50 && !"Water the garden".equals(r.getDescription()); i++) Thread.sleep(100);
    assertEquals("Water the garden", r.getDescription());
    Reminder saved = saveAndReadBack().getReminderSet().getReminder(0);
    assertEquals("Water the garden", saved.getDescription());
    assertArrayEquals(new int[]{Calendar.MONDAY}, saved.getRepeatWeeklyDays());

    // a transaction reminder: 40.00 to Telephone from Checking on the 15th of each month
    click(button(EditRemindersWindow.class, "New Transaction Reminder"));
    TxnReminderInfoWindow txnInfo = window(TxnReminderInfoWindow.class);
    Account telephone = find(root, "Telephone");
    onEdt(() -> {
      first(txnInfo, JTextField.class, null).setText("Phone bill");
      // Tab 2 holds the monthly day boxes, such as 15th.
      first(txnInfo, JTabbedPane.class, null).setSelectedIndex(2);
      checkBox(txnInfo, "15th").setSelected(true);
      RegTxnEditor ed = first(first(txnInfo, TxnRegister.class, null), RegTxnEditor.class, null);   // the line under the register
      // In the editor line, column 2 is the category field and column 4 is the amount.
      ed.setPayee("Phone company");
      ((TxnAcctField) ed.getEditorField(0, 2)).setSelectedAccount(telephone);
      ((TxnAmtField) ed.getEditorField(0, 4)).setAmount(telephone.getCurrencyType(), 4000);
      return null;
    });
    click(button(TxnReminderInfoWindow.class, "OK"));
    for (int i = 0; i < 50 && root.getReminderSet().getReminderCount() < 2; i++) Thread.sleep(100);
    TransactionReminder phone = null;
    // Picks the TransactionReminder by type, because the order of reminders in the set is not
    // assumed.
    for (int i = 0; i < root.getReminderSet().getReminderCount(); i++) {
      if (root.getReminderSet().getReminder(i) instanceof TransactionReminder) phone = (TransactionReminder) root.getReminderSet().getReminder(i);
    }
    assertNotNull(phone);
    assertEquals("Phone bill", phone.getDescription());
    assertArrayEquals(new int[]{15}, phone.getRepeatMonthly());
    ParentTxn t = phone.getTransaction();
    // The account was never set in the editor; the test expects the register's account, Checking.
    assertEquals("Checking", t.getAccount().getAccountName());
    assertEquals("Phone company", t.getDescription());
    assertEquals(1, t.getSplitCount());
    assertSame(telephone, t.getSplit(0).getAccount());
    assertEquals(4000, t.getSplit(0).getValue());

    // delete both, answering Yes
    for (Reminder gone : new Reminder[]{r, phone}) {
      // Selects the reminder by value, without scrolling, so its list position does not matter.
      onEdt(() -> { list.setSelectedValue(gone, false); return null; });
      click(button(EditRemindersWindow.class, "Delete Reminder"));
      // Answers the delete confirmation.
      click(button(null, "Yes"));
      // The count before this delete; the loop waits up to 5 s for it to change, and the extra
      // sleep lets the window settle before the next delete.
      long left = root.getReminderSet().getReminderCount();
      for (int i = 0; i < 50 && root.getReminderSet().getReminderCount() == left; i++) Thread.sleep(100);
      Thread.sleep(200);
    }
    assertEquals(0, root.getReminderSet().getReminderCount());
    assertEquals(0, saveAndReadBack().getReminderSet().getReminderCount());
  }

  /**
   * Finds a check box by exact text, depth first. It returns null if none exists, which would make
   * the setSelected calls above fail on the event thread.
   */
  private static JCheckBox checkBox(java.awt.Component c, String text) {
    if (c instanceof JCheckBox && text.equals(((JCheckBox) c).getText())) return (JCheckBox) c;
    if (c instanceof java.awt.Container) {
      for (java.awt.Component child : ((java.awt.Container) c).getComponents()) {
        JCheckBox b = checkBox(child, text);
        if (b != null) return b;
      }
    }
    return null;
  }
}
