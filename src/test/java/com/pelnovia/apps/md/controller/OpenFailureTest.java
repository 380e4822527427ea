/*
 * Writes three books to disk once, then starts the program on its own thread. The tests then act
 * on that one running program in name order, so each starts where the previous one left off. The
 * a_ test answers the passphrase prompt for the book opened at start; the b_ and c_ tests open the
 * other books from the File menu's Open submenu. Swing state is read through onEdt, and the waits
 * poll it on the event thread every 100 ms.
 */
package com.pelnovia.apps.md.controller;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PasswordDialog;
import com.pelnovia.apps.md.view.gui.ProgramDriver;
import com.pelnovia.apps.md.view.gui.RestoreBackupWindow;

/**
 * Opening a data file that can't simply be read (Main.readFileCheckBackups): an encrypted file
 * refuses a wrong passphrase and asks again; a corrupt file offers its backups to restore from; a
 * newer autosave is offered in place of its file.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpenFailureTest {
  /**
   * The Documents folder under the temporary home, kept so the tests can compare each book's data
   * file with it.
   */
  private static File docs;

  @BeforeClass
  public static void booksOnDisk() throws Exception {
    // The program looks for its config and Documents under user.home, so a temporary home gives it
    // exactly the books written here.
    File home = Files.createTempDirectory("pelnovia-home").toFile();
    System.setProperty("user.home", home.getPath());
    docs = new File(home, ".pelnovia/Documents");
    // "Enc": encrypted, the book the program reopens at its start
    RootAccount enc = book(1);
    // The key is set before the write, so the file on disk is encrypted with it.
    enc.setEncryptionKey("open sesame".getBytes("UTF8"));
    write(enc, new File(docs, "Enc.pelnovia/Enc.mdinternal"));
    // "Broken": its data file is garbage, yesterday's backup beside it is good
    File broken = new File(docs, "Broken.pelnovia/Broken.mdinternal");
    write(book(2), broken);
    // The good copy becomes a backup named after the data file plus a dash and a date; the data
    // file is then overwritten with plain text.
    assertTrue(broken.renameTo(new File(broken.getParent(), broken.getName() + "-2020-01-01")));
    try (FileOutputStream out = new FileOutputStream(broken)) {
      out.write("no data file at all, just some text".getBytes("UTF8"));
    }
    // "Auto": an autosave newer than its data file (the program stopped between the two writes)
    File auto = new File(docs, "Auto.pelnovia/Auto.mdinternal");
    write(book(1), auto);
    File next = new File(auto.getParent(), "next");
    write(book(3), next);
    // The autosave holds book(3) and is named by FileUtils.getAutoSaveFileName, so the program
    // finds it beside Auto.mdinternal.
    assertTrue(next.renameTo(new File(auto.getParent(), FileUtils.getAutoSaveFileName(auto.getName()))));
    // Setting the data file one minute back makes the autosave the newer of the two, which is what
    // makes the program ask the question in the c_ test.
    assertTrue(auto.setLastModified(System.currentTimeMillis() - 60000));
    // config.dict names Enc as the current book, so Enc opens at start and its passphrase prompt
    // is what the a_ test meets first.
    try (FileOutputStream out = new FileOutputStream(new File(home, ".pelnovia/config.dict"))) {
      out.write("{\n  \"current_accountbook\" = \"Enc\"\n}\n".getBytes("UTF8"));
    }
    ProgramDriver.home = home;
    // Main.main runs on its own thread so this setup returns and the tests can drive the windows
    // from the test thread.
    new Thread(() -> Main.main(new String[0])).start();
  }

  @Test
  public void a_wrongPassphraseIsRefusedAndAskedAgain() throws Exception {
    enterPassphrase("open says me");
    // The error message is found as any showing window, other than the password dialog, that has
    // an OK button.
    click(okButtonOutside(PasswordDialog.class)); // "The password you have entered is invalid"
    // After the right passphrase come the licence and registration dialogs, because this home has
    // no preferences yet.
    enterPassphrase("open sesame");
    click(button(null, "I Accept"));
    click(button(null, "No Thanks"));
    window(MainFrame.class);
    RootAccount root = Main.mainObj.getCurrentAccount();
    assertEquals("Enc", String.valueOf(Main.mainObj.getCurrentAccountBook()));
    assertEquals(2, root.getTransactionSet().getTxnsForAllAccounts().size());
    // The key held in memory must equal the bytes the file was written with.
    assertArrayEquals("open sesame".getBytes("UTF8"), root.getEncryptionKey());
  }

  @Test
  public void b_corruptFileOffersItsBackup() throws Exception {
    // Opening Broken cannot read its data file, so the restore window must appear instead of the
    // book.
    click(openMenuItem("Broken"));
    RestoreBackupWindow restore = window(RestoreBackupWindow.class);
    JTable table = first(restore, JTable.class, null);
    // Exactly one row: the single backup written in setup.
    assertEquals(1, (int) onEdt(table::getRowCount));
    // Press, release and click are dispatched straight to the table on the event thread, 5 pixels
    // inside the first cell, as a real click would send them.
    onEdt(() -> { // the user clicks the backup's row
      java.awt.Rectangle cell = table.getCellRect(0, 0, true);
      for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
        table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), 0,
          cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
      }
      return null;
    });
    click(button(RestoreBackupWindow.class, "Confirm"));
    // The book may open after the click returns, so the test polls until Broken is the current
    // book.
    waitFor(() -> "Broken".equals(String.valueOf(Main.mainObj.getCurrentAccountBook())));
    RootAccount root = Main.mainObj.getCurrentAccount();
    // 4 entries means book(2), so the data came from the backup and not from the text in the data
    // file.
    assertEquals(4, root.getTransactionSet().getTxnsForAllAccounts().size());
    // The restored book keeps the broken file's path, so a save writes over it.
    assertEquals(new File(docs, "Broken.pelnovia/Broken.mdinternal"), root.getDataFile());
    assertTrue("restored data is saved over the broken file", root.isUnsavedData());
  }

  @Test
  public void c_newerAutosaveIsOfferedInstead() throws Exception {
    click(openMenuItem("Auto"));
    AbstractButton yes = button(null, "Yes"); // "Your autosave file is newer than your data file..."
    Thread.sleep(300); // let the question settle: a JOptionPane clears its answer when it is first shown
    click(yes);
    waitFor(() -> "Auto".equals(String.valueOf(Main.mainObj.getCurrentAccountBook())));
    RootAccount root = Main.mainObj.getCurrentAccount();
    // 6 entries means book(3): the content comes from the autosave, but the data file is still
    // Auto.mdinternal.
    assertEquals(6, root.getTransactionSet().getTxnsForAllAccounts().size());
    assertEquals(new File(docs, "Auto.pelnovia/Auto.mdinternal"), root.getDataFile());
    assertTrue(root.isUnsavedData());
  }

  /** A file with the standard accounts and n transactions in Checking. */
  private static RootAccount book(int n) {
    // default_home.accts supplies the standard accounts, including the Checking and Groceries
    // accounts looked up by name below.
    RootAccount root = new RootAccount(CurrencyTable.createDefaultTable("USD"),
      "/com/pelnovia/apps/md/view/resources/default_home.accts");
    for (int i = 0; i < n; i++) {
      add(root, find(root, "Checking"), find(root, "Groceries"), "Grocer " + i, 1000 + i);
    }
    return root;
  }

  private static void write(RootAccount root, File file) throws Exception {
    // The book's own folder may not exist yet, and the write needs it.
    file.getParentFile().mkdirs();
    FileUtils.writeAccountsToFile(root, file, FileUtils.FORMAT_MDNATIVE, null);
  }

  /**
   * Waits for the dialog, types on the event thread and clicks OK, then waits until it is hidden,
   * so the next step cannot find this same dialog again.
   */
  private static void enterPassphrase(String p) throws Exception {
    PasswordDialog dialog = window(PasswordDialog.class);
    onEdt(() -> { first(dialog, JPasswordField.class, null).setText(p); return null; });
    click(button(PasswordDialog.class, "OK"));
    waitFor(() -> !dialog.isShowing());
  }

  /**
   * Polls up to 300 times, 100 ms apart (about 30 seconds). The return after fail is never
   * reached, but Java requires one.
   */
  private static AbstractButton okButtonOutside(Class<?> type) throws Exception {
    for (int i = 0; i < 300; i++) {
      for (Window w : Window.getWindows()) {
        if (!w.isShowing() || type.isInstance(w)) continue;
        AbstractButton b = first(w, AbstractButton.class, "OK");
        if (b != null) return b;
      }
      Thread.sleep(100);
    }
    fail("no message");
    return null;
  }

  /**
   * Searches the first menu of the menu bar for any submenu item labelled with the book's name, on
   * the event thread because menus are Swing state.
   */
  private static JMenuItem openMenuItem(String book) throws Exception {
    MainFrame frame = window(MainFrame.class);
    return onEdt(() -> {
      javax.swing.JMenu file = frame.getJMenuBar().getMenu(0);
      for (java.awt.Component c : file.getMenuComponents()) {
        if (c instanceof javax.swing.JMenu) {
          for (java.awt.Component item : ((javax.swing.JMenu) c).getMenuComponents()) {
            if (item instanceof JMenuItem && book.equals(((JMenuItem) item).getText())) return (JMenuItem) item;
          }
        }
      }
      fail("no " + book + " in the Open submenu");
      return null;
    });
  }

  /**
   * Checks the condition on the event thread up to 200 times, 100 ms apart, about 20 seconds in
   * all.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 200; i++) {
      if (onEdt(condition)) return;
      Thread.sleep(100);
    }
    fail("timed out");
  }
}
