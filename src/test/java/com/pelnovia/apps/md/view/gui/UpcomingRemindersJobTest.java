/*
 * Builds due reminders in the running program, opens the upcoming-reminders window by command and
 * reads its rows as date-and-name pairs taken from its link labels. A transaction reminder is
 * recorded by clicking its link and the notification's Record Transaction button; the test checks
 * the register and balance, then acknowledges a weekly note reminder and checks that the overdue
 * rows are gone. The file is saved and read back to check that the balance persists. A second test
 * turns VAT on, records a reminder with every checkbox unticked and expects a single split.
 * daysFromToday, also used by the summary page test, and the date formatter keep the dates
 * relative to today.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.awt.JLinkLabel;

/**
 * pelnovia:showupcomingreminders lists due reminders by date; recording a transaction reminder from
 * its notification puts the transaction in the register, a note reminder is acknowledged.
 */
public class UpcomingRemindersJobTest {

  @Test
  public void dueRemindersAreListedByDateAndARecordedOneLandsInTheRegister() throws Exception {
    RootAccount root = start().getGUI().getCurrentAccount();
    Account checking = find(root, "Checking");
    // Dates as ints, with the day of the month in the last two digits, the form `% 100` relies on
    // below.
    int threeDaysAgo = daysFromToday(-3), yesterday = daysFromToday(-1);
    onEdt(() -> {
      // The transaction's own date is 0; the recorded one is expected to carry the reminder's
      // date, three days ago.
      ParentTxn rent = new ParentTxn(0, 0, 0L, "", checking, "Rent", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
      // One 50000 split to Rent, which later leaves checking at -50000.
      rent.addSplit(new SplitTxn(rent, 50000, 50000, 1.0, find(root, "Rent"), "Rent", -1L, AbstractTxn.STATUS_UNRECONCILED));
      // threeDaysAgo % 100 takes the last two digits of the int date, the day of the month.
      TransactionReminder tr = new TransactionReminder(-1, "Rent", threeDaysAgo, 0, 0, null, 0,
          new int[]{threeDaysAgo % 100}, 0, false, rent);
      tr.setAutoCommitDays(-1);
      root.getReminderSet().addReminder(tr);
      // With 7 passed here, the note recurs: yesterday (-1) plus 7 gives the row six days from
      // today checked below.
      root.getReminderSet().addReminder(new BasicReminder(-1, "Call bank", yesterday, 0, 0, null, 0, null, 7, false, ""));
      return null;
    });

    command("showupcomingreminders");
    ShowUpcomingRemindersWindow win = window(ShowUpcomingRemindersWindow.class);
    List<String> rows = onEdt(() -> rows(win));
    // Rows come sorted by date: the rent three days ago, then yesterday's note, then its next
    // occurrence.
    assertEquals(date(threeDaysAgo) + " Rent", rows.get(0));
    assertEquals(date(yesterday) + " Call bank", rows.get(1));
    assertEquals(date(daysFromToday(6)) + " Call bank", rows.get(2));

    // record the rent from its notification
    onEdt(() -> { clickLink(win, "   Rent"); return null; });
    click(button(TxnReminderNotificationWindow.class, "Record Transaction"));
    TxnSet txns = root.getTransactionSet().getTransactionsForAccount(checking);
    // The account's transaction set is fetched afresh on each pass, up to about 5 s, until the
    // recorded transaction shows up.
    for (int i = 0; i < 50 && txns.getSize() == 0; i++) {
      Thread.sleep(100);
      txns = root.getTransactionSet().getTransactionsForAccount(checking);
    }
    assertEquals(1, txns.getSize());
    AbstractTxn recorded = txns.getTxnAt(0);
    assertEquals(threeDaysAgo, recorded.getDateInt());
    assertEquals("Rent", recorded.getDescription());
    assertEquals(-50000, checking.getBalance());

    // acknowledge the note reminder; both overdue rows are gone
    onEdt(() -> { clickLink(win, "   Call bank"); return null; });
    click(button(BasicReminderNotificationWindow.class, "Acknowledge"));
    // Waits until the rent row is gone, then pauses so the acknowledgement's refresh also lands;
    // the first row left must be the future note occurrence.
    for (int i = 0; i < 50 && onEdt(() -> rows(win)).get(0).startsWith(date(threeDaysAgo)); i++) Thread.sleep(100);
    Thread.sleep(300);
    assertEquals(date(daysFromToday(6)) + " Call bank", onEdt(() -> rows(win)).get(0));

    // Saving and reading back checks that the recorded rent also reaches the stored file.
    Account saved = find(saveAndReadBack(), "Checking");
    assertEquals(-50000, saved.getBalance());
  }

  @Test
  public void aReminderRecordedWithApplyVATUntickedGetsNoVATSplit() throws Exception {
    // Reuses the running program when Main.mainObj is already set, otherwise starts one.
    PelnoviaGUI gui = com.pelnovia.apps.md.controller.Main.mainObj == null ? start().getGUI() : gui();
    RootAccount root = gui.getCurrentAccount();
    gui.getPreferences().setSetting("gen.use_vat", true);
    Account checking = find(root, "Checking"), rentCat = find(root, "Rent");
    int yesterday = daysFromToday(-1);
    onEdt(() -> {
      // The Rent category gets a 20 percent VAT rate and Utilities as its VAT account, so only the
      // unticked boxes account for the missing VAT split.
      rentCat.setParameter("vat_pct", 20.0);
      rentCat.setParameter("vat_acct", find(root, "Utilities").getAccountNum());
      ParentTxn rent = new ParentTxn(0, 0, 0L, "", checking, "Office rent", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
      rent.addSplit(new SplitTxn(rent, 50000, 50000, 1.0, rentCat, "Office rent", -1L, AbstractTxn.STATUS_UNRECONCILED));
      TransactionReminder tr = new TransactionReminder(-1, "Office rent", yesterday, 0, 0, null, 0,
          new int[]{yesterday % 100}, 0, false, rent);
      tr.setAutoCommitDays(-1);
      root.getReminderSet().addReminder(tr);
      return null;
    });

    command("showupcomingreminders");
    ShowUpcomingRemindersWindow win = window(ShowUpcomingRemindersWindow.class);
    onEdt(() -> { clickLink(win, "   Office rent"); return null; });
    TxnReminderNotificationWindow note = window(TxnReminderNotificationWindow.class);
    onEdt(() -> {                                      // untick Apply VAT (the editor's and the window's)
      // Unticks every checkbox in the notification, both Apply VAT boxes among them.
      for (javax.swing.JCheckBox cb : all(note, javax.swing.JCheckBox.class)) cb.setSelected(false);
      return null;
    });
    click(button(TxnReminderNotificationWindow.class, "Record Transaction"));
    ParentTxn recorded = null;
    for (int i = 0; i < 50 && recorded == null; i++) {
      Thread.sleep(100);
      TxnSet txns = root.getTransactionSet().getTransactionsForAccount(checking);
      for (int t = 0; t < txns.getSize(); t++) {
        // Matched by description; if several match, the last one in the set is kept.
        if ("Office rent".equals(txns.getTxnAt(t).getDescription())) recorded = (ParentTxn) txns.getTxnAt(t);
      }
    }
    assertNotNull("recorded", recorded);
    // A single split holding the full 50000: no VAT split was added.
    assertEquals(1, recorded.getSplitCount());
    assertEquals(-50000, recorded.getSplit(0).getAmount());
  }

  /**
   * Calendar.add rolls over month and year ends, so n may be negative or cross a month.
   */
  static int daysFromToday(int n) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, n);
    return Util.convertCalToInt(c);
  }

  /**
   * MM/dd/yyyy, the form rows expects in the window's date links.
   */
  private static String date(int d) {
    return new SimpleDateFormat("MM/dd/yyyy").format(Util.convertIntDateToLong(d));
  }

  /** The rows of the window: "date name" per reminder occurrence, top to bottom. */
  private static List<String> rows(Container c) {
    List<JLinkLabel> links = new ArrayList<>();
    collect(c, links);
    List<String> rows = new ArrayList<>();
    // Each date-shaped link is paired with the link that follows it; the i + 1 bound drops a date
    // link that comes last.
    for (int i = 0; i + 1 < links.size(); i++) {
      if (links.get(i).getText().matches("\\d\\d/\\d\\d/\\d{4}")) {
        rows.add(links.get(i).getText() + " " + links.get(i + 1).getText().trim());
      }
    }
    return rows;
  }

  private static void collect(Component c, List<JLinkLabel> out) {
    if (c instanceof JLinkLabel) out.add((JLinkLabel) c);
    if (c instanceof Container) for (Component ch : ((Container) c).getComponents()) collect(ch, out);
  }

  private static void clickLink(Container c, String text) {
    List<JLinkLabel> links = new ArrayList<>();
    collect(c, links);
    for (JLinkLabel l : links) {
      if (text.equals(l.getText())) {
        // A press then a release at (2, 2) with one click; only the first link whose text matches
        // exactly is clicked.
        l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
        l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false));
        return;
      }
    }
    // Reached only when no link has exactly this text.
    fail("no link " + text);
  }
}
