/*
 * Drives the running program through its windows to import and export data, then checks the
 * accounts, balances and files that result. All tests share one started program and its root
 * account, set up once, and run in method-name order because later tests use what earlier ones
 * made: test a's QIF import creates "My Bank" and "My Savings", which the export, OFX and OFC
 * tests then read or add to. Helpers copy bundled files into home, click menu items, answer the
 * AWT file dialog and fill ExportWindow. Values are read back through onEdt, while the test thread
 * sleeps in polling loops until windows close or balances move.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.swing.JDialog;
import javax.swing.JRadioButton;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;

/** File > Import and File > Export, as a new user does them from the program's start (Xvfb). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImportExportJobsTest {
  private static PelnoviaGUI gui;
  private static RootAccount root;

  @BeforeClass
  public static void startProgram() throws Exception {
    // the plain AWT file dialog, whose name field and OK button a test can reach
    System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    // Runs once for the whole class, so every test sees the accounts and transactions left by the
    // tests before it.
    gui = start().getGUI();
    root = gui.getCurrentAccount();
  }

  /**
   * Copies the classpath resource /importexport/name to a file of the same name in home,
   * overwriting any earlier copy, so the program can open it like a file the user picked; a
   * missing resource gives a null stream, which Files.copy rejects with an exception.
   */
  static File resource(String name) throws Exception {
    File f = new File(home, name);
    try (java.io.InputStream in = ImportExportJobsTest.class.getResourceAsStream("/importexport/" + name)) {
      Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return f;
  }

  @Test
  public void a_qifFromAnotherProgramMakesAccountsCategoriesSplitsAndOneTransfer() throws Exception {
    File qif = resource("two-accounts.qif");
    MainFrame main = mainFrame();
    // The menu opens the file dialog first, and the import window appears only after a file has
    // been chosen, so the dialog is answered before the window is looked for.
    clickMenu(main, main.mainMenu.fileImportMDAction);   // File > Import...
    answerFileDialog(qif);
    ImportWindow win = window(ImportWindow.class);
    onEdt(() -> {
      // The radio buttons are found by their shown labels, looked up through getStr, so the lookup
      // follows the program's language.
      first(win, JRadioButton.class, gui.getStr("new_account")).setSelected(true);
      first(win, JRadioButton.class, gui.getStr("import_from_program")).setSelected(true);
      ((javax.swing.JComboBox<?>) field(win, "dateFormatChoice")).setSelectedIndex(0);   // MMDDYY
      return null;
    });
    click(button(ImportWindow.class, gui.getStr("ok")));
    while (onEdt(win::isShowing)) Thread.sleep(100);

    Account bank = find(root, "My Bank"), savings = find(root, "My Savings");
    assertNotNull(bank);
    assertNotNull(savings);
    assertEquals(Account.ACCOUNT_TYPE_BANK, savings.getAccountType());
    // Amounts are in cents: 100000 - 10000 - 20000 = 70000, the same value the register must show
    // below, and the 20000 taken out matches the savings balance.
    assertEquals(100000 - 10000 - 20000, bank.getBalance());
    assertEquals(20000, savings.getBalance());
    Account food = find(root, "Food");
    assertEquals(Account.ACCOUNT_TYPE_EXPENSE, food.getAccountType());
    TxnSet bankTxns = root.getTransactionSet().getTransactionsForAccount(bank);
    assertEquals(3, bankTxns.getSize());
    ParentTxn shop = null;
    for (java.util.Enumeration<?> e = bankTxns.getAllTxns(); e.hasMoreElements();) {
      AbstractTxn t = (AbstractTxn) e.nextElement();
      // Only the entry "Big Store" is a ParentTxn with splits; shop stays null if the import did
      // not create it, and the assert below then fails.
      if (t instanceof ParentTxn && "Big Store".equals(t.getDescription())) shop = (ParentTxn) t;
    }
    assertNotNull(shop);
    assertEquals(2, shop.getSplitCount());
    assertEquals(20260106, shop.getDateInt());
    MainFrame frame = mainFrame();
    onEdt(() -> frame.selectAccount(bank));
    com.pelnovia.apps.md.view.gui.txnreg.TxnRegister reg = null;
    // Selecting an account builds its register later, so this polls up to 50 times at 100 ms,
    // about 5 s; reg stays null if no register appears.
    for (int i = 0; i < 50 && (reg = onEdt(() -> first(frame, com.pelnovia.apps.md.view.gui.txnreg.TxnRegister.class, null))) == null; i++) Thread.sleep(100);
    // Copied into a variable that is never reassigned so the lambdas below can use it.
    com.pelnovia.apps.md.view.gui.txnreg.TxnRegister r = reg;
    // Gives the register time to load its rows before they are counted.
    Thread.sleep(300);
    assertEquals("the register shows the three imported transactions", 3, (int) onEdt(() -> r.getTxnModel().getSize()));
    assertEquals(70000, (long) onEdt(r::getTxnValue));
    // The savings balance must survive a save and a fresh read of the file.
    RootAccount saved = saveAndReadBack();
    assertEquals(20000, find(saved, "My Savings").getBalance());
  }

  @Test
  public void b_exportWindowWritesEachFormatWithItsDateRangeAndAccount() throws Exception {
    Account bank = find(root, "My Bank");
    // Format 0 is read back as QIF below; the range 20260106 to 20260107 keeps the shop and the
    // transfer and drops the Employer entry, which lies outside it.
    File qif = export(0, bank, 20260106, 20260107, "out.qif");
    String q = new String(Files.readAllBytes(qif.toPath()), "UTF-8");
    assertTrue(q, q.contains("Big Store") && q.contains("To savings"));
    assertFalse("outside the date range", q.contains("Employer"));
    RootAccount back = newRoot();
    new com.pelnovia.apps.md.controller.io.QIFDataReader(back, qif, back.getCurrencyTable().getBaseType(),
        true, false, (byte) 1, gui.getMain().getResources()).readTransactions(null);
    Account bankBack = find(back, "My Bank");
    assertNotNull(q, bankBack);
    // Read into a fresh root, the bank holds only the two in-range debits: -10000 - 20000 =
    // -30000.
    assertEquals(-30000, bankBack.getBalance());

    // tab-delimited: the account filter keeps the account list to the chosen account (the
    // writer's rule: transactions are filtered by date only)
    File tab = export(1, find(root, "My Savings"), 20260107, 20260107, "out.txt");
    String all = new String(Files.readAllBytes(tab.toPath()), "UTF-8");
    assertTrue(all, all.contains("\tMy Savings\tBANK\t") && all.contains("01/07/2026\t"));
    assertFalse(all, all.contains("\tMy Bank\tBANK\t") || all.contains("Big Store"));

    // a transaction recorded in the register with no tags holds its tag list as a null value
    // (RegParentTxnEditor: TxnTagSet.setTagsForTxn with no tags)
    onEdt(() -> { TxnTagSet.setTagsForTxn((AbstractTxn) root.getTransactionSet().getAllTransactions().nextElement(), new TxnTag[0]); return null; });
    // Formats 2, 3 and 4 get no account and a from of 0, so neither filter is set; 2 is named .xml
    // and the others .md, and each file is read back with FileUtils.readAccountsFromStream.
    for (int fmt : new int[] {2, 3, 4}) {
      File f = export(fmt, null, 0, 0, "out" + fmt + (fmt == 2 ? ".xml" : ".md"));
      RootAccount r;
      try (java.io.InputStream in = new java.io.FileInputStream(f)) {
        r = com.pelnovia.apps.md.controller.io.FileUtils.readAccountsFromStream(in, null);
      }
      // Both balances are those left by test a: 20000 in savings, 70000 in the bank.
      assertEquals("format " + fmt, 20000, find(r, "My Savings").getBalance());
      assertEquals("format " + fmt, 70000, find(r, "My Bank").getBalance());
    }
  }

  @Test
  public void c_ofxStatementGoesIntoTheChosenAccountOnceOnly() throws Exception {
    // The same statement is imported twice; the expected balance is the same in both rounds
    // (before - 4250 + 30000 = before + 25750), so the second import must add nothing.
    Account bank = find(root, "My Bank");
    long before = bank.getBalance();
    File ofx = resource("statement.ofx");
    for (int round = 0; round < 2; round++) {
      // Started without waiting, because the import stops at the account dialog that this thread
      // has to answer.
      later(() -> gui.importFile(ofx));
      // the program asks which account number 55501234 is; the second time it offers the last choice
      JDialog ask = window(JDialog.class);
      com.pelnovia.apps.md.view.gui.txnreg.AccountSelector sel =
          first(ask, com.pelnovia.apps.md.view.gui.txnreg.AccountSelector.class, null);
      if (round == 0) onEdt(() -> { sel.setSelectedAccount(bank); return null; });
      else assertSame(bank, onEdt(sel::getSelectedAccount));
      click(button(JDialog.class, gui.getStr("ok")));
      while (onEdt(ask::isShowing)) Thread.sleep(100);
      // Waits up to 10 s for the balance to move; in round 1 it moves at once, while in round 1's
      // repeat it never moves and the loop runs its full time.
      for (int i = 0; i < 100 && bank.getBalance() == before; i++) Thread.sleep(100);
      Thread.sleep(500);
      assertEquals("round " + round, before - 4250 + 30000, bank.getBalance());
    }
    boolean cafe = false;
    for (java.util.Enumeration<?> e = root.getTransactionSet().getTransactionsForAccount(bank).getAllTxns(); e.hasMoreElements();) {
      AbstractTxn t = (AbstractTxn) e.nextElement();
      // -4250 is a 42.50 debit posted on 12 January; the flag stays true once any matching
      // transaction is seen.
      cafe |= "Corner Cafe".equals(t.getDescription()) && t.getDateInt() == 20260112 && t.getValue() == -4250;
    }
    assertTrue("the statement's debit is in the register", cafe);
  }

  @Test
  public void d_ofcStatementGoesIntoTheChosenAccount() throws Exception {
    Account savings = find(root, "My Savings");
    long before = savings.getBalance();
    // The OFC statement adds 50.00, 5000 in cents.
    importPrompt(resource("statement.ofc"), savings);
    for (int i = 0; i < 100 && savings.getBalance() == before; i++) Thread.sleep(100);
    assertEquals(before + 5000, savings.getBalance());
  }

  @Test
  public void d_ofcStatementWrittenOnOneLineGoesIntoTheChosenAccount() throws Exception {
    Account savings = find(root, "My Savings");
    long before = savings.getBalance();
    // a bank that writes the whole OFC body on one line, with 100 transactions of 1.00 to 100.00
    StringBuilder sb = new StringBuilder("<OFC><DTSERVER>20260125<ACCTSTMT><ACCTFROM><BANKID>021000021<ACCTID>55509999"
        + "<ACCTTYPE>1</ACCTFROM><STMTRS><DTSTART>20260121<DTEND>20260125<LEDGER>5300.00");
    // The amounts 1.00 to 100.00 add up to 5050.00, 505000 in cents, the rise checked below; each
    // FITID L-1 to L-100 is distinct.
    for (int i = 1; i <= 100; i++) {
      sb.append("<STMTTRN><TRNTYPE>1<DTPOSTED>20260124<TRNAMT>").append(i).append(".00<FITID>L-").append(i)
        .append("<MEMO>Interest paid ").append(i).append("</STMTTRN>");
    }
    sb.append("</STMTRS></ACCTSTMT></OFC>");
    File ofc = new File(home, "oneline.ofc");
    // Written in Cp1252, a single-byte Windows encoding; the text is plain ASCII either way.
    Files.write(ofc.toPath(), sb.toString().getBytes("Cp1252"));
    importPrompt(ofc, savings);
    // Polls for the exact total, since the import can apply its transactions over several steps.
    for (int i = 0; i < 100 && savings.getBalance() != before + 505000; i++) Thread.sleep(100);
    assertEquals(before + 505000, savings.getBalance());
  }

  /**
   * Opens the file through the importprompt command with the URL-encoded path, waits for the
   * account question, picks the account and presses OK. If the dialog holds no AccountSelector it
   * is closed before the assert fails, so no window is left open for later tests.
   */
  private static void importPrompt(File file, Account into) throws Exception {
    // as a file handed to the program by the system arrives: pelnovia:importprompt?file=...
    command("importprompt?file=" + com.pelnovia.apps.md.controller.URLUtil.encode(file.getAbsolutePath()));
    JDialog ask = window(JDialog.class);
    com.pelnovia.apps.md.view.gui.txnreg.AccountSelector sel =
        first(ask, com.pelnovia.apps.md.view.gui.txnreg.AccountSelector.class, null);
    if (sel == null) onEdt(() -> { ask.dispose(); return null; });   // the program's error message instead
    assertNotNull("the program reads the statement and asks for its account", sel);
    onEdt(() -> { sel.setSelectedAccount(into); return null; });
    click(button(JDialog.class, gui.getStr("ok")));
    while (onEdt(ask::isShowing)) Thread.sleep(100);
  }

  @Test
  public void e_priceHistoryFileSetsTheRateOfEachDateAndSkipsTheBadLine() throws Exception {
    com.pelnovia.apps.md.model.CurrencyType eur = root.getCurrencyTable().getCurrencyByIDString("EUR");
    File csv = resource("eur-history.csv");
    // The count is taken before the import, so the check below counts only new snapshots.
    int snaps = eur.getSnapshotCount();
    MainFrame frame = mainFrame();
    // as the price history window's Import button opens it
    later(() -> new ImportCurrHistoryWindow(eur, frame, root, gui).setVisible(true));
    ImportCurrHistoryWindow win = window(ImportCurrHistoryWindow.class);
    onEdt(() -> { first(win, JRadioButton.class, gui.getStr("import_hist_from_file")).setSelected(true); return null; });
    click(button(ImportCurrHistoryWindow.class, gui.getStr("import")));
    answerFileDialog(csv);
    // The import reports its result in a message, which must be closed before the window closes.
    assertNotNull("a message", optionPane());
    click(button(JDialog.class, gui.getStr("ok")));
    while (onEdt(win::isShowing)) Thread.sleep(100);
    assertEquals(0.8, eur.getUserRateByDateInt(20260105), 1e-9);
    assertEquals(0.625, eur.getUserRateByDateInt(20260106), 1e-9);
    // The file gives two dated lines and one without a date, so the count rises by exactly 2.
    assertEquals("the line without a date is skipped", snaps + 2, eur.getSnapshotCount());
  }

  @Test
  public void f_qifExportKeepsTheStartBalanceOfAnAccount() throws Exception {
    // A separate root, not the program's, holds one bank account whose only balance is its 500.00
    // start balance, 50000 in cents.
    RootAccount mine = newRoot();
    Account cash = Account.makeAccount(Account.ACCOUNT_TYPE_BANK, "Cash Box", mine.getCurrencyType(), mine);
    cash.setStartBalance(50000);
    mine.addSubAccount(cash);
    File qif = new File(home, "start-balance.qif");
    gui.getMain().exportAllAccountsIntoQIF(mine, qif, mine.getCurrencyType(), null);
    RootAccount back = newRoot();
    new com.pelnovia.apps.md.controller.io.QIFDataReader(back, qif, back.getCurrencyTable().getBaseType(),
        true, false, (byte) 1, gui.getMain().getResources()).readTransactions(null);
    // The message is the whole exported text, so a failure shows what the QIF file held.
    assertEquals(new String(Files.readAllBytes(qif.toPath()), "UTF-8"), 50000, find(back, "Cash Box").getBalance());
  }

  /**
   * Builds an empty root with the default currency table named by the default_currency resource;
   * it is not attached to the program's window.
   */
  static RootAccount newRoot() {
    com.pelnovia.apps.md.model.CurrencyTable t =
        com.pelnovia.apps.md.model.CurrencyTable.createDefaultTable(gui.getStr("default_currency"));
    return new RootAccount(t.getBaseType(), t);
  }

  /** File > Export: picks the format, account and dates in ExportWindow, then names the file. */
  static File export(int format, Account only, int from, int to, String name) throws Exception {
    File out = new File(home, name);
    MainFrame frame = mainFrame();
    clickMenu(frame, frame.mainMenu.fileExportAction);   // File > Export...
    ExportWindow win = window(ExportWindow.class);
    onEdt(() -> {
      ((javax.swing.JComboBox<?>) field(win, "formatChoice")).setSelectedIndex(format);
      if (only != null) ((com.pelnovia.apps.md.view.gui.txnreg.AccountSelector) field(win, "accountChoice")).setSelectedAccount(only);
      if (from > 0) {
        DateRangeChooser d = field(win, "dateRanger");
        d.setStartDate(from);
        d.setEndDate(to);
      }
      return null;
    });
    click(button(ExportWindow.class, gui.getStr("ok")));
    answerFileDialog(out);
    while (onEdt(win::isShowing)) Thread.sleep(100);
    return out;
  }

  /** Answers the open file dialog with f, as a user who picks that file and presses OK. */
  static void answerFileDialog(File f) throws Exception {
    for (int i = 0; i < 100; i++) {
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        if (!(w instanceof java.awt.FileDialog) || !w.isShowing()) continue;
        java.awt.FileDialog fd = (java.awt.FileDialog) w;
        Thread.sleep(300);
        onEdt(() -> {
          fd.setVisible(false);
          fd.setDirectory(f.getParent() + File.separator);
          fd.setFile(f.getName());
          return null;
        });
        return;
      }
      Thread.sleep(100);
    }
    fail("no file dialog");
  }

  /** Clicks the item of the frame's menu bar that carries the action. */
  static void clickMenu(MainFrame frame, javax.swing.Action action) throws Exception {
    javax.swing.JMenuItem item = onEdt(() -> {
      javax.swing.JMenuBar bar = frame.getJMenuBar();
      for (int m = 0; m < bar.getMenuCount(); m++) {
        javax.swing.JMenu menu = bar.getMenu(m);
        for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
          javax.swing.JMenuItem it = menu.getItem(i);
          if (it != null && it.getAction() == action) return it;
        }
      }
      return null;
    });
    assertNotNull("menu item", item);
    click(item);
  }
}

