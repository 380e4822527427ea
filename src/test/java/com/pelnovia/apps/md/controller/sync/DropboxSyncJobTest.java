/*
 * Drives the running program through File > syncing... with the Dropbox folder set by a system
 * property, and watches the files the syncer leaves in the per-file sync folder. The four tests
 * share the program started in the first and run in name order. Each starts from the state the one
 * before leaves: syncing on with a password, then a password change, a failed state write, and
 * sync settings stored in the file. Most waits are loops of 100 ms steps that poll for a file or a
 * value.
 */
package com.pelnovia.apps.md.controller.sync;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.view.gui.MainFrame;

/**
 * File > syncing...: a data file synced through the Dropbox folder (stand-in: -Dpelnovia.dropbox.dir).
 * Its new transactions reach the folder's state file; a transaction log that another device leaves
 * there comes into its register. A changed encryption password encrypts the next state file.
 * A file opened brings back its own sync settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DropboxSyncJobTest {

  @Test
  public void newTransactionsGoBothWaysThroughTheDropboxFolder() throws Exception {
    File dropboxDir = Files.createTempDirectory("dropbox").toFile();
    // The property is set before start, so the syncer uses this temp folder.
    System.setProperty("pelnovia.dropbox.dir", dropboxDir.getPath());
    MainFrame frame = start();
    RootAccount root = gui().getCurrentAccount();
    Account checking = root.getAccountByName("Checking");
    Account cat = root.getAccountByName("Groceries");
    assertNotNull(checking);
    assertNotNull(cat);
    // File > syncing... > Enable, with an encryption password
    pick(frame, frame.mainMenu.fileSyncingAction);
    // Enabling asks for an encryption password, which typePassword fills in.
    click(button(SyncSettingsWindow.class, "Enable"));
    typePassword("sesame");
    button(SyncSettingsWindow.class, "Disable");

    // the first poll pushes the state file
    File folder = syncFolder(root);
    File state = new File(folder, DropboxDocumentSyncer.BASE_STATE_FILENAME);
    // The state file appears only after the first poll; up to 10 seconds are allowed.
    for (int i = 0; i < 100 && !state.exists(); i++) Thread.sleep(100);
    assertTrue(state.exists());
    assertTrue(new File(folder, "mdsyncinfo.txt").exists());
    // Kept so the later push can be detected by a changed modification time.
    long firstPush = state.lastModified();

    // a transaction recorded here after syncing is on
    onEdt(() -> {
      ParentTxn p = new ParentTxn(20260110, 20260110, 0L, "", checking, "Desk Store", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
      p.addSplit(new SplitTxn(p, -1234, -1234, 1.0, cat, "Desk Store", -1L, AbstractTxn.STATUS_UNRECONCILED));
      root.getTransactionSet().addNewTxn(p);
      return null;
    });

    // another device leaves a transaction log; the next poll (Disable, Enable) applies it and
    // pushes the state again
    String log = "add.txn:id=phone-1&acct=" + checking.getAccountNum() + "&dt=20260111&desc="
        + URLEncoder.encode("Phone Cafe", "UTF8") + "&0.acct=" + cat.getAccountNum()
        + "&0.pamt=-4.50&0.samt=4.50\n";
    // Written encrypted with the same password the syncer was given, the way another device would
    // leave it.
    try (FileOutputStream out = new FileOutputStream(new File(folder, "phone-1.txn"))) {
      out.write(new MDSyncCipher("sesame", true).encryptBytes(log.getBytes("UTF8")));
    }
    // More than a second passes, so the next push gets a modification time distinct from the first
    // even at one-second file time resolution.
    Thread.sleep(1100);
    // Disabling and enabling again brings on the next poll.
    click(button(SyncSettingsWindow.class, "Disable"));
    click(button(SyncSettingsWindow.class, "Enable"));
    AbstractTxn got = null;
    for (int i = 0; i < 100 && got == null; i++) {
      Thread.sleep(100);
      got = onEdt(() -> {
        Enumeration<AbstractTxn> en = root.getTransactionSet().getAllTransactions();
        while (en.hasMoreElements()) {
          AbstractTxn t = en.nextElement();
          if (t instanceof ParentTxn && "Phone Cafe".equals(t.getDescription())) return t;
        }
        return null;
      });
    }
    assertNotNull("the other device's transaction", got);
    assertSame(checking, got.getAccount());
    // The pamt of -4.50 becomes -450 cents on the split.
    assertEquals(-450, ((ParentTxn) got).getSplit(0).getParentAmount());
    for (int i = 0; i < 50 && new File(folder, "phone-1.txn").exists(); i++) Thread.sleep(100);
    assertFalse("an applied log is removed", new File(folder, "phone-1.txn").exists());

    // Waits for a push after the first one, seen as a new modification time.
    for (int i = 0; i < 100 && state.lastModified() == firstPush; i++) Thread.sleep(100);
    MDSyncCipher cipher = new MDSyncCipher("sesame", true);
    String text = new String(cipher.decryptBytes(Files.readAllBytes(state.toPath())), "UTF8");
    // The state is URL-encoded text, so spaces appear as +; both this copy's and the other
    // device's transactions must be in it.
    assertTrue("the state file carries this copy's new transaction: " + text, text.contains("desc=Desk+Store"));
    assertTrue(text.contains("desc=Phone+Cafe"));
  }

  @Test
  public void passwordChangeEncryptsTheNextStateFile() throws Exception {
    // after the test above: syncing is on with the password "sesame"
    RootAccount root = gui().getCurrentAccount();
    File state = new File(syncFolder(root), DropboxDocumentSyncer.BASE_STATE_FILENAME);
    long before = state.lastModified();
    // The same one-second gap as above, so the push after the change can be seen.
    Thread.sleep(1100);
    click(button(SyncSettingsWindow.class, "Change Encryption Password"));
    typePassword("rose-7");
    for (int i = 0; i < 100 && state.lastModified() == before; i++) Thread.sleep(100);
    byte[] pushed = Files.readAllBytes(state.toPath());
    // The state pushed after the change must decrypt with the new password and still hold the
    // earlier transactions.
    assertTrue(new String(new MDSyncCipher("rose-7", true).decryptBytes(pushed), "UTF8").contains("desc=Phone+Cafe"));
  }

  @Test
  public void stateWriteThatFailsIsPushedOnTheNextPollAndLeavesNoTempFile() throws Exception {
    RootAccount root = gui().getCurrentAccount();
    File state = new File(syncFolder(root), DropboxDocumentSyncer.BASE_STATE_FILENAME);
    DropboxDocumentSyncer syncer = ((SyncManager) field(gui(), "syncManager")).getDropboxSyncer();
    // sync is private; reflection runs one poll on the test thread, so the test decides exactly
    // when pushes happen.
    java.lang.reflect.Method poll = DropboxDocumentSyncer.class.getDeclaredMethod("sync");
    poll.setAccessible(true);
    File tmp = new File(System.getProperty("java.io.tmpdir"));
    // Temp files with this prefix are counted before and after; a failed write must not leave one
    // behind.
    int temps = tmp.list((d, n) -> n.startsWith("pelnovia_db_sync_m")).length;
    // Changing a parameter marks the file as changed, so the first poll has something to push.
    onEdt(() -> { root.setParameter("test.changed", "1"); return null; });
    Files.delete(state.toPath());
    File blocker = new File(state, "x");
    // A directory with a child now sits at the state file's path, so writing the state there
    // fails.
    assertTrue(blocker.mkdirs());                  // the folder refuses the state file
    poll.invoke(syncer);
    Files.delete(blocker.toPath());
    Files.delete(state.toPath());
    poll.invoke(syncer);                           // no change since: only the failed push is due
    assertTrue("the state is pushed again after a failed write", state.isFile());
    assertEquals(temps, tmp.list((d, n) -> n.startsWith("pelnovia_db_sync_m")).length);
  }

  @Test
  public void syncSettingsAreReadBackFromTheFileOpened() throws Exception {
    // a copy of the file keeps 30 days of history; the open file then keeps 90
    onEdt(() -> { gui().showSyncSettings(); return null; });
    // The first combo box in the sync settings window holds the history length in days.
    JComboBox<?> days = first(window(SyncSettingsWindow.class), JComboBox.class, null);
    onEdt(() -> { days.setSelectedItem(30); return null; });
    // Saving first puts the 30-day setting into the file on disk, which is then copied.
    saveAndReadBack();
    File copy = File.createTempFile("copy", ".mdinternal");
    Files.copy(new File(home, ".pelnovia/Documents/Personal Finances.pelnovia/Personal Finances.mdinternal").toPath(),
        copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    onEdt(() -> { days.setSelectedItem(90); return null; });
    SyncManager manager = field(gui(), "syncManager");
    assertEquals(90, manager.getSyncHistoryInDays());
    // Opening the copy must replace the manager's 90 with the copy's own 30.
    assertTrue(onEdt(() -> Main.mainObj.openAccountFile(copy)));
    for (int i = 0; i < 50 && manager.getSyncHistoryInDays() != 30; i++) Thread.sleep(100);
    assertEquals("the opened file's own setting", 30, manager.getSyncHistoryInDays());
  }

  /**
   * The per-file folder is .pelnoviasync under the Dropbox dir, named by the file's
   * netsync.dropbox_fileid parameter, or "?" when that is unset.
   */
  private static File syncFolder(RootAccount root) {
    return new File(new File(System.getProperty("pelnovia.dropbox.dir"), ".pelnoviasync"),
        root.getParameter("netsync.dropbox_fileid", "?"));
  }

  /** Types the password into the encryption password prompt and presses OK. */
  private static void typePassword(String password) throws Exception {
    // Scans every showing window for an option pane with a text field, retrying for up to 10
    // seconds.
    JTextField pw = null;
    for (int i = 0; i < 100 && pw == null; i++) {
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        JOptionPane pane = w.isShowing() ? first(w, JOptionPane.class, null) : null;
        if (pane != null) pw = first(pane, JTextField.class, null);
      }
      Thread.sleep(100);
    }
    assertNotNull("password prompt", pw);
    JTextField field = pw;
    onEdt(() -> { field.setText(password); return null; });
    click(button(null, "OK"));
  }
}
