/*
 * Runs the currency jobs in order against one started program, sharing the GUI, root account and
 * currency table through static fields set once before the tests. Name-ascending order makes the
 * letter prefixes the run order, and each test relies on what the earlier ones left. Test a
 * creates ZZD at 2 USD, b imports its history, c and d use its rate, and e deletes after d has put
 * ZZD to use. Windows are opened with later() and appear asynchronously, so helpers poll on the
 * event thread until a component or model value exists.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;

/**
 * Tools > Currencies (new, exchange rate and its history, import of a rate history, delete), Tools >
 * Translate Currencies, and the rate at work in a transfer between accounts of two currencies, from
 * the program's start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CurrencyJobsTest {
  /**
   * Set once in startProgram and read by every test, since each test builds on the data the
   * previous ones left.
   */
  private static PelnoviaGUI gui;
  private static RootAccount root;
  private static CurrencyTable table;

  @BeforeClass
  public static void startProgram() throws Exception {
    gui = start().getGUI();
    root = gui.getCurrentAccount();
    table = root.getCurrencyTable();
  }

  @Test
  public void a_newCurrencyThenItsRateAndHistory() throws Exception {
    // Opened through later() so the test thread goes on and can find and drive the window once it
    // shows.
    later(() -> gui.editCurrencies(frame()));
    EditCurrencyWindow win = window(EditCurrencyWindow.class);
    click(button(EditCurrencyWindow.class, "New..."));
    CurrInfoPanel info = panel(CurrInfoPanel.class);
    onEdt(() -> {
      // The first text field takes the ID string that is later looked up as ZZD.
      first(info, JTextField.class, null).setText("ZZD");
      all(info, JTextField.class).get(1).setText("Zed Dollar");   // the name field
      return null;
    });
    click(button(JDialog.class, "OK"));
    // The OK may be handled after click returns, so the table is polled until ZZD exists, for up
    // to about 10 seconds.
    CurrencyType zzd = waitFor(() -> table.getCurrencyByIDString("ZZD"));
    assertEquals("Zed Dollar", zzd.getName());

    // Edit... on a currency other than the base opens its rate history: 1 ZZD = 2.00 USD, kept as today's rate
    onEdt(() -> { first(win, JList.class, null).setSelectedValue(zzd, true); return null; });
    click(button(EditCurrencyWindow.class, "Edit..."));
    CurrHistoryWindow hist = window(CurrHistoryWindow.class);
    onEdt(() -> { first(hist, JRateField.class, null).setText("2"); return null; });
    click(historyButton(hist, "New"));
    click(button(CurrHistoryWindow.class, "Done"));
    while (onEdt(hist::isShowing)) Thread.sleep(50);
    // A rate of 2 USD per ZZD is kept as its inverse, 1 / 2 = 0.5, and New has made exactly one
    // snapshot holding that same value.
    assertEquals(0.5, zzd.getUserRate(), 1e-9);
    assertEquals(1, zzd.getSnapshotCount());
    assertEquals(0.5, zzd.getSnapshot(0).getUserRate(), 1e-9);
    click(button(EditCurrencyWindow.class, "Done"));
    while (onEdt(win::isShowing)) Thread.sleep(50);
  }

  @Test
  public void b_importRateHistoryFromAFile() throws Exception {
    CurrencyType zzd = table.getCurrencyByIDString("ZZD");
    File csv = new File(home, "zzd.csv");
    // Two closes a month apart; each is expected back as its inverse, 1 / 1.60 = 0.625 and 1 /
    // 2.50 = 0.4.
    Files.write(csv.toPath(), "Date,Close\n2026-01-05,1.60\n2026-02-02,2.50\n".getBytes());
    later(() -> gui.editCurrencies(frame()));
    EditCurrencyWindow win = window(EditCurrencyWindow.class);
    onEdt(() -> { first(win, JList.class, null).setSelectedValue(zzd, true); return null; });
    click(button(EditCurrencyWindow.class, "Edit..."));
    CurrHistoryWindow hist = window(CurrHistoryWindow.class);
    click(button(CurrHistoryWindow.class, "Import..."));
    ImportCurrHistoryWindow imp = window(ImportCurrHistoryWindow.class);
    onEdt(() -> { radio(imp, "Import From File").setSelected(true); return null; });
    click(button(ImportCurrHistoryWindow.class, "Import"));
    FileDialog fd = window(FileDialog.class);
    // Fills in and hides the AWT FileDialog on the event thread, as a user's choice would; the
    // import then reads the file named by its directory and file.
    onEdt(() -> { fd.setDirectory(csv.getParent()); fd.setFile(csv.getName()); fd.setVisible(false); return null; });
    click(button(JDialog.class, "OK"));                       // "2 records imported"
    while (onEdt(imp::isShowing)) Thread.sleep(50);
    click(button(CurrHistoryWindow.class, "Done"));
    while (onEdt(hist::isShowing)) Thread.sleep(50);
    click(button(EditCurrencyWindow.class, "Done"));
    while (onEdt(win::isShowing)) Thread.sleep(50);

    // 20260110 lies after the first row only, so it takes the 1.60 close; 20260215 lies after both
    // rows, so it takes the 2.50 close.
    assertEquals(1 / 1.60, zzd.getUserRateByDateInt(20260110), 1e-9);
    assertEquals(1 / 2.50, zzd.getUserRateByDateInt(20260215), 1e-9);
  }

  @Test
  public void c_translateCurrenciesConvertsAtTheTablesRates() throws Exception {
    CurrencyType zzd = table.getCurrencyByIDString("ZZD");
    later(() -> gui.translateCurrencies(frame()));
    TranslateCurrencyWindow win = window(TranslateCurrencyWindow.class);
    String shown = onEdt(() -> {
      JCurrencyField from = first(win, JCurrencyField.class, null);
      from.setText("100");
      // setText fires no key event, so one KEY_RELEASED is dispatched as if the user had typed the
      // last 0.
      from.dispatchEvent(new java.awt.event.KeyEvent(from, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_0, '0'));
      java.util.List<JLabel> labels = labels(win);
      // Each currency's row is read with label i as its name and label i + 2 as its converted
      // amount; the loop stops two short so that i + 2 stays in range.
      for (int i = 0; i < labels.size() - 2; i++) {
        if (labels.get(i).getText().equals(zzd.toString())) return labels.get(i + 2).getText().trim();
      }
      return null;
    });
    // 100 typed in the base currency is 10000 in cents; at 0.5 that gives 5000, and the shown text
    // must equal that amount formatted with '.' as the decimal point.
    assertEquals(zzd.formatSemiFancy(CurrencyTable.convertValue(10000, table.getBaseType(), zzd), '.'), shown);
    assertEquals(CurrencyTable.convertValue(10000, table.getBaseType(), zzd), Math.round(10000 * zzd.getUserRate()));
    onEdt(() -> { win.dispose(); return null; });
  }

  /** A loan's principal (1,000.00 USD) transferred into a ZZD bank account arrives at the table's rate. */
  @Test
  public void d_crossCurrencyTransferUsesTheRate() throws Exception {
    CurrencyType zzd = table.getCurrencyByIDString("ZZD");
    Account zed = onEdt(() -> {
      // The ZZD bank account is made directly in the model on the event thread; from here on ZZD
      // is in use, which test e relies on.
      Account a = Account.makeAccount(Account.ACCOUNT_TYPE_BANK, "Zed Bank", zzd, root);
      root.addSubAccount(a);
      return a;
    });
    later(() -> gui.createAccount(root, frame()));
    click(button(CreateAccountWizard.class, "Loan"));
    click(button(CreateAccountWizard.class, "Next >"));
    // A fixed pause so that the wizard's next page is built before its fields are looked up.
    Thread.sleep(500);
    CreateAccountWizard wiz = window(CreateAccountWizard.class);
    onEdt(() -> {
      first(wiz, JTextField.class, null).setText("Zed Loan");
      // 100000 cents is the 1,000.00 USD principal.
      first(wiz, JCurrencyField.class, null).setValue(100000);
      return null;
    });
    click(button(CreateAccountWizard.class, "OK"));
    click(button(JDialog.class, "Yes"));                 // record the principal as a transfer
    TransferWindow tw = window(TransferWindow.class);
    // Chooses the ZZD account as the other side of the transfer.
    onEdt(() -> { first(tw, com.pelnovia.apps.md.view.gui.txnreg.AccountSelector.class, null).setSelectedAccount(zed); return null; });
    click(button(TransferWindow.class, "OK"));
    while (onEdt(tw::isShowing)) Thread.sleep(50);
    click(button(JDialog.class, "No"));                  // no payment reminder
    while (onEdt(wiz::isShowing)) Thread.sleep(100);

    assertEquals(50000, zed.getBalance());   // 1,000.00 USD at 1 ZZD = 2 USD: 500.00 ZZD
    // The loan holds the full principal, in USD, as a negative balance.
    assertEquals(-100000, find(root, "Zed Loan").getBalance());
  }

  @Test
  public void e_deleteRefusesACurrencyInUseAndRemovesAnUnusedOne() throws Exception {
    CurrencyType zzd = table.getCurrencyByIDString("ZZD");
    CurrencyType chf = table.getCurrencyByIDString("CHF");
    later(() -> gui.editCurrencies(frame()));
    EditCurrencyWindow win = window(EditCurrencyWindow.class);
    onEdt(() -> { first(win, JList.class, null).setSelectedValue(zzd, true); return null; });
    click(button(EditCurrencyWindow.class, "Delete"));
    // ZZD now backs the Zed Bank account, so the delete is refused; the pause lets the notice
    // close before the table is checked.
    click(button(JDialog.class, "OK"));                  // "used by an account"
    Thread.sleep(300);
    assertNotNull(table.getCurrencyByIDString("ZZD"));
    onEdt(() -> { first(win, JList.class, null).setSelectedValue(chf, true); return null; });
    click(button(EditCurrencyWindow.class, "Delete"));
    // CHF backs no account, so it is removed; waitFor returns on the first non-null value, so TRUE
    // stands for the currency being gone.
    waitFor(() -> table.getCurrencyByIDString("CHF") == null ? Boolean.TRUE : null);
    click(button(EditCurrencyWindow.class, "Done"));
    // Reading the saved file back shows that both the delete and the 0.5 rate survive a save.
    RootAccount saved = saveAndReadBack();
    assertNull(saved.getCurrencyTable().getCurrencyByIDString("CHF"));
    assertEquals(0.5, saved.getCurrencyTable().getCurrencyByIDString("ZZD").getUserRate(), 1e-9);
  }

  // --- finding things ---

  private static <T> T waitFor(java.util.concurrent.Callable<T> c) throws Exception {
    // Polls on the event thread up to 100 times at 100 ms, about 10 seconds, and returns the first
    // non-null value; null means not yet.
    for (int i = 0; i < 100; i++) {
      T t = onEdt(c);
      if (t != null) return t;
      Thread.sleep(100);
    }
    throw new AssertionError("timed out");
  }

  private static <T extends java.awt.Component> T panel(Class<T> type) throws Exception {
    return waitFor(() -> {
      // Searches every showing window, since the panel may sit in a dialog of its own rather than
      // in a known window.
      for (Window w : Window.getWindows()) if (w.isShowing()) { T t = first(w, type, null); if (t != null) return t; }
      return null;
    });
  }

  /** The history table's button (an MDAction button), not the stock-split button of the same text. */
  private static AbstractButton historyButton(java.awt.Container c, String text) throws Exception {
    return onEdt(() -> {
      for (AbstractButton b : all(c, AbstractButton.class)) if (text.equals(b.getText()) && b.getAction() != null) return b;
      return null;
    });
  }

  private static JRadioButton radio(java.awt.Container c, String text) {
    // Returns null when no radio button has this text; the caller uses it only inside an onEdt
    // block.
    for (JRadioButton b : all(c, JRadioButton.class)) if (text.equals(b.getText())) return b;
    return null;
  }

  private static java.util.List<JLabel> labels(java.awt.Container c) { return all(c, JLabel.class); }

  private static MainFrame frame() {
    // The InterruptedException is rethrown unchecked so that frame() can be called inside lambdas
    // that declare no checked exceptions.
    try { return mainFrame(); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }
}
