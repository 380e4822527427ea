/*
 * Steps through the File menu jobs on one started program in name order, each test building on the
 * books and files the earlier ones left. Test a saves, b copies the book as Copy, c reopens the
 * first book, d archives its oldest transactions, e encrypts it, f deletes it, and g opens Copy
 * from the startup window's list. Most checks read the written files back through FileUtils rather
 * than trusting the model. Every wait polls a condition on the event thread, and menu items are
 * found by their visible text.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.security.SecretKeyCallback;

/**
 * The data file jobs of the File menu, one after the other on the file a new user creates at the
 * start: save (its key), Save As, File > Open, Archive, Passwords (encryption), Delete File, and
 * the StartupWindow's list of books shown after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataFileJobsTest {
  private static PelnoviaGUI gui;
  /**
   * The folder that holds the new user's books, under the driver's home.
   */
  private static File docs;

  @BeforeClass
  public static void startAsANewUser() throws Exception {
    gui = start().getGUI();
    docs = new File(ProgramDriver.home, ".pelnovia/Documents");
  }

  @Test
  public void a_saveKeyWritesTheFileAndADatedBackup() throws Exception {
    RootAccount root = Main.mainObj.getCurrentAccount();
    Account chk = find(root, "Checking");
    onEdt(() -> {
      // 1234 and -50000 give -48766, the Checking balance that tests c and g expect; the older
      // date gives test d a transaction to archive.
      add(root, chk, find(root, "Groceries"), "Grocer", 1234).setDateInt(20200115);
      add(root, chk, find(root, "Salary"), "Employer", -50000);
      return null;
    });
    assertTrue(root.isUnsavedData());
    MainFrame frame = mainFrame();
    // Looks up the action bound to the accelerator in the root pane's maps and fires it with
    // notifyAction, the same route a real key press takes.
    KeyStroke ctrlS = KeyStroke.getKeyStroke(KeyEvent.VK_S, PelnoviaGUI.ACCELERATOR_MASK);
    Action save = frame.getRootPane().getActionMap()
      .get(frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(ctrlS));
    assertNotNull("no action on Ctrl-S", save);
    KeyEvent press = new KeyEvent(frame.getRootPane(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
      PelnoviaGUI.ACCELERATOR_MASK, KeyEvent.VK_S, 's');
    // notifyAction returns true only when it found an enabled action and ran it.
    assertTrue(onEdt(() -> SwingUtilities.notifyAction(save, ctrlS, press, frame.getRootPane(), press.getModifiers())));
    waitFor(() -> !root.isUnsavedData());

    File data = new File(docs, "Personal Finances.pelnovia/Personal Finances.mdinternal");
    RootAccount read = FileUtils.readAccountsFromFile(data, null);
    // The file is read back and must hold four transactions for the two adds above.
    assertEquals(4, read.getTransactionSet().getTxnsForAllAccounts().size());
    assertEquals(chk.getBalance(), find(read, "Checking").getBalance());
    // Saving also leaves a backup beside the data file whose name starts with the data file's name
    // and a '-'; exactly one must exist after the first save.
    String[] backups = data.getParentFile().list((d, n) -> n.startsWith("Personal Finances.mdinternal-"));
    assertEquals(1, backups.length);
  }

  @Test
  public void b_saveAsCopiesTheBookAndOpensTheCopy() throws Exception {
    long balance = find(Main.mainObj.getCurrentAccount(), "Checking").getBalance();
    menu(gui.getStr("save_as..."));
    AccountBookSaveDialog dialog = window(AccountBookSaveDialog.class);
    onEdt(() -> { first(dialog, JTextField.class, null).setText("Copy"); return null; });
    click(button(AccountBookSaveDialog.class, gui.getStr("create")));
    // Save As is finished once the open book's name reads Copy, which shows that the copy, not the
    // original, is now open.
    waitFor(() -> "Copy".equals(String.valueOf(Main.mainObj.getCurrentAccountBook())));

    assertTrue(new File(docs, "Copy.pelnovia/Copy.mdinternal").isFile());
    assertEquals(balance, find(Main.mainObj.getCurrentAccount(), "Checking").getBalance());
  }

  @Test
  public void c_openSubmenuReopensTheFirstBook() throws Exception {
    // The Open submenu lists books by name, so inMenu finds the item at any depth.
    menu("Personal Finances");
    waitFor(() -> "Personal Finances".equals(String.valueOf(Main.mainObj.getCurrentAccountBook())));
    RootAccount root = Main.mainObj.getCurrentAccount();
    assertEquals(4, root.getTransactionSet().getTxnsForAllAccounts().size());
    // 1234 - 50000 = -48766, the same balance as before Save As.
    assertEquals(-48766, find(root, "Checking").getBalance());
  }

  @Test
  public void d_archiveMovesOldTransactionsOutAndKeepsTheBalance() throws Exception {
    RootAccount root = Main.mainObj.getCurrentAccount();
    long balance = find(root, "Checking").getBalance();
    File archive = new File(ProgramDriver.home, "old.md");
    menu(gui.getStr("archive..."));
    ArchiveWindow aw = window(ArchiveWindow.class);
    onEdt(() -> {
      for (JTextField f : all(aw, JTextField.class)) {
        // Only the field that shows the default archive file name is pointed at the file under
        // home; the other text fields keep their values.
        if (gui.getStr("default_archive_file").equals(f.getText())) f.setText(archive.getPath());
      }
      for (JCheckBox box : all(aw, JCheckBox.class)) box.setSelected(false); // all, not only cleared; remove them
      return null;
    });
    click(button(ArchiveWindow.class, gui.getStr("ok")));
    // Archiving is finished when two of the four transactions are left.
    waitFor(() -> root.getTransactionSet().getTxnsForAllAccounts().size() == 2);

    Account chk = find(root, "Checking");
    assertEquals(balance, chk.getBalance());
    // The archived 1234 moves into the start balance, so the balance itself stays the same.
    assertEquals(1234, chk.getStartBalance());
    RootAccount archived = FileUtils.readAccountsFromFile(archive, null);
    assertEquals(2, archived.getTransactionSet().getTxnsForAllAccounts().size());
    // The archive holds the transaction that test a dated earlier.
    assertEquals(20200115, ((AbstractTxn) archived.getTransactionSet().getTxnsForAllAccounts().get(0)).getDateInt());
  }

  @Test
  public void e_passwordsEncryptTheFileOnlyItsPassphraseOpens() throws Exception {
    RootAccount root = Main.mainObj.getCurrentAccount();
    menu(gui.getStr("encryption..."));
    EncryptInfoWin win = window(EncryptInfoWin.class);
    onEdt(() -> {
      // The first check box turns encryption on, and every password field gets the same passphrase
      // so that the entry and its confirmation agree.
      all(win, JCheckBox.class).get(0).setSelected(true);
      for (JPasswordField f : all(win, JPasswordField.class)) f.setText("open sesame");
      return null;
    });
    click(button(EncryptInfoWin.class, gui.getStr("ok")));
    waitFor(() -> root.getEncryptionKey() != null);
    // Saved again so that the new key is used on disk.
    onEdt(() -> Main.mainObj.saveCurrentAccount());

    File data = root.getDataFile();
    byte[] head = new byte[9];
    try (FileInputStream in = new FileInputStream(data)) { assertEquals(9, in.read(head)); }
    // The first nine bytes must read, as UTF-8, as the header text of an encrypted file.
    assertEquals("mdkv1/enc", new String(head, "UTF8"));
    try {
      FileUtils.readAccountsFromFile(data, passphrase("open says me"));
      fail("a wrong passphrase opened the file");
    } catch (MDException e) {
      // The failure must carry code 1004; any other MDException fails the test.
      assertEquals(1004, e.getCode());
    }
    RootAccount read = FileUtils.readAccountsFromFile(data, passphrase("open sesame"));
    assertEquals(find(root, "Checking").getBalance(), find(read, "Checking").getBalance());
  }

  @Test
  public void f_deleteFileRemovesTheOpenBook() throws Exception {
    menu(gui.getStr("delete_book..."));
    ConfirmDeleteDialog dialog = window(ConfirmDeleteDialog.class);
    // The delete goes ahead only once the confirmation word, taken from the program's own strings,
    // has been typed.
    onEdt(() -> { first(dialog, JTextField.class, null).setText(gui.getStr("confirm_yes")); return null; });
    click(button(ConfirmDeleteDialog.class, gui.getStr("ok")));
    waitFor(() -> !dialog.isShowing());
    click(button(null, gui.getStr("ok"))); // the "deleted" notice
    waitFor(() -> Main.mainObj.getCurrentAccountBook() == null);
    assertFalse(new File(docs, "Personal Finances.pelnovia").exists());
    // Copy, made in test b, must still be there.
    assertTrue(new File(docs, "Copy.pelnovia").exists());
  }

  @Test
  public void g_startupWindowListOpensABook() throws Exception {
    StartupWindow start = window(StartupWindow.class);
    javax.swing.JList<?> books = first(start, javax.swing.JList.class, null);
    // With Personal Finances deleted, Copy heads the list.
    assertEquals("Copy", String.valueOf(onEdt(() -> books.getModel().getElementAt(0))));
    onEdt(() -> { // the user double-clicks the book
      java.awt.Rectangle cell = books.getCellBounds(0, 0);
      // Two press, release and click runs, with click counts 1 and 2, make a double-click; the
      // CLICKED events carry no button-down mask because AWT sends them after the release.
      for (int count = 1; count <= 2; count++) {
        for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
          books.dispatchEvent(new MouseEvent(books, id, System.currentTimeMillis(),
            id == MouseEvent.MOUSE_CLICKED ? 0 : InputEvent.BUTTON1_DOWN_MASK, cell.x + 5, cell.y + 5, count, false,
            MouseEvent.BUTTON1));
        }
      }
      return null;
    });
    waitFor(() -> "Copy".equals(String.valueOf(Main.mainObj.getCurrentAccountBook())));
    // Copy kept the balance it had when test b made it.
    assertEquals(-48766, find(Main.mainObj.getCurrentAccount(), "Checking").getBalance());
  }

  private static SecretKeyCallback passphrase(String p) {
    return new SecretKeyCallback() {
      // Both overloads return the same bytes, whatever hint or file they are given.
      public byte[] getPassphrase(String hint) { return p.getBytes(); }
      public byte[] getPassphrase(String file, String hint) { return p.getBytes(); }
    };
  }

  /** Clicks the item of the main window's menu bar (at any depth) with this text. */
  private static void menu(String text) throws Exception {
    // Tries each top-level menu of the bar in turn and clicks the first match; the assert stops
    // the test instead of clicking null.
    MainFrame frame = mainFrame();
    JMenuItem item = onEdt(() -> {
      for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
        JMenuItem found = inMenu(frame.getJMenuBar().getMenu(i), text);
        if (found != null) return found;
      }
      return null;
    });
    assertNotNull("no menu item " + text, item);
    click(item);
  }

  private static JMenuItem inMenu(JMenu menu, String text) {
    // Walks submenus depth-first, so when two items share a text the first one in menu order wins.
    for (Component c : menu.getMenuComponents()) {
      if (c instanceof JMenu) {
        JMenuItem found = inMenu((JMenu) c, text);
        if (found != null) return found;
      } else if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
        return (JMenuItem) c;
      }
    }
    return null;
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls up to 200 times at 100 ms, about 20 seconds, evaluating the condition on the event
    // thread; fail() ends the test if the condition never holds.
    for (int i = 0; i < 200; i++) {
      if (onEdt(condition)) return;
      Thread.sleep(100);
    }
    fail("timed out");
  }
}
