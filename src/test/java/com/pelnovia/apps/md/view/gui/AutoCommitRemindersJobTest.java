/*
 * Starts the program, adds two transaction reminders due yesterday to the open file and sets only
 * the salary one to commit itself. It then saves, opens the file again, and checks that the
 * reopened file holds just the salary transaction in Checking, dated on the reminder's date. The
 * reminder changes are made on the event thread; the save and the reopen go through Main.mainObj,
 * which then holds the newly opened RootAccount.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TxnSet;

/** Opening a file commits the due transaction reminders that are set to commit themselves (RootAccount.autoCommitReminders). */
public class AutoCommitRemindersJobTest {

  @Test
  public void openingAFileCommitsDueAutoCommitRemindersOnly() throws Exception {
    RootAccount root = start().getGUI().getCurrentAccount();
    Account checking = find(root, "Checking");
    int yesterday = UpcomingRemindersJobTest.daysFromToday(-1);
    onEdt(() -> {
      root.getReminderSet().addReminder(reminder(root, checking, "Salary", "Salary", -300000, yesterday));
      root.getReminderSet().addReminder(reminder(root, checking, "Phone bill", "Telephone", 4000, yesterday));
      // the salary became due since the file was last open, and is set to commit itself
      ((TransactionReminder) root.getReminderSet().getReminder(0)).setAutoCommitDays(0);
      return null;
    });
    // No transaction exists before saving, so anything found later was committed while opening.
    assertEquals(0, root.getTransactionSet().getTransactionsForAccount(checking).getSize());
    assertTrue(onEdt(() -> Main.mainObj.saveCurrentAccount()));

    File book = new File(home, ".pelnovia/Documents/Personal Finances.pelnovia");
    assertTrue(onEdt(() -> Main.mainObj.openAccountBook(book)));
    RootAccount opened = Main.mainObj.getCurrentAccount();
    // A new RootAccount shows that what follows comes from the file as opened, not from the tree
    // in memory.
    assertNotSame(root, opened);
    Account openedChecking = find(opened, "Checking");
    TxnSet txns = opened.getTransactionSet().getTransactionsForAccount(openedChecking);
    assertEquals(1, txns.getSize());
    assertEquals("Salary", txns.getTxnAt(0).getDescription());
    assertEquals(yesterday, txns.getTxnAt(0).getDateInt());
    // The −300000 salary split leaves Checking at +3000.00; the phone bill was not committed.
    assertEquals(300000, openedChecking.getBalance());
  }

  /**
   * The template transaction is dated 0 and has one split to the named category; the repeat day is
   * the day of month, for example 20261214 % 100 = 14.
   */
  private static TransactionReminder reminder(RootAccount root, Account acct, String payee, String category,
                                              long value, int date) {
    ParentTxn t = new ParentTxn(0, 0, 0L, "", acct, payee, "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    t.addSplit(new SplitTxn(t, value, value, 1.0, find(root, category), payee, -1L, AbstractTxn.STATUS_UNRECONCILED));
    TransactionReminder r = new TransactionReminder(-1, payee, date, 0, 0, null, 0, new int[]{date % 100}, 0, false, t);
    // Every reminder made here starts at −1; the test changes only the salary's value.
    r.setAutoCommitDays(-1);
    return r;
  }
}
