/*
 * Starts the program as a new user, adds one unsaved transaction, clicks the File menu's quit
 * item, then checks that the preferences name the open book and that the data file was written. A
 * security manager turns System.exit into a SecurityException so the test JVM survives the quit.
 * It is removed in a finally block, so later code can exit normally.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.model.RootAccount;

/** File > Quit saves the open file and the preferences (with the book to reopen) before it exits. */
public class QuitTest {

  @Test
  @SuppressWarnings("removal")
  public void quitSavesTheOpenFileAndThePreferences() throws Exception {
    PelnoviaGUI gui = start().getGUI();
    RootAccount root = Main.mainObj.getCurrentAccount();
    // Runs on the event thread because it changes the model the open windows show.
    onEdt(() -> add(root, find(root, "Checking"), find(root, "Groceries"), "Grocer", 1234));
    assertTrue(root.isUnsavedData());
    File prefs = new File(home, ".pelnovia/config.dict");
    // The key must be absent now, so finding it after quitting shows that quit wrote it.
    assertFalse(prefs.exists() && new String(Files.readAllBytes(prefs.toPath()), "UTF8").contains("current_accountbook"));

    // the JVM of the test stays: the program's System.exit is refused once everything is saved
    System.setSecurityManager(new SecurityManager() {
      // Allowing every permission keeps the manager from blocking anything except exit.
      @Override public void checkPermission(Permission p) {}
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      JMenu file = mainFrame().getJMenuBar().getMenu(0);
      JMenuItem quit = null;
      for (java.awt.Component c : file.getMenuComponents()) {
        // Finds the item by its localized text rather than its position; if several items match,
        // the last one wins.
        if (c instanceof JMenuItem && gui.getStr("quit").equals(((JMenuItem) c).getText())) quit = (JMenuItem) c;
      }
      assertNotNull(quit);
      click(quit);
      // Quitting runs after the click returns, so this polls for up to 10 s (100 × 100 ms) until
      // the preferences hold the key.
      for (int i = 0; i < 100 && !(prefs.exists()
          && new String(Files.readAllBytes(prefs.toPath()), "UTF8").contains("current_accountbook")); i++) {
        Thread.sleep(100);
      }
    } finally {
      System.setSecurityManager(null);
    }
    assertTrue(new String(Files.readAllBytes(prefs.toPath()), "UTF8")
      .contains("\"current_accountbook\" = \"Personal Finances\""));
    File data = new File(home, ".pelnovia/Documents/Personal Finances.pelnovia/Personal Finances.mdinternal");
    assertEquals(2, FileUtils.readAccountsFromFile(data, null).getTransactionSet().getTxnsForAllAccounts().size());
  }
}
