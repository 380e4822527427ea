/*
 * Runs the program's real start on its own thread, with user.home pointed at a temporary directory
 * that holds a QIF file copied from the test resources. It answers the first-run dialogs, picks
 * new-file-from-import on the startup window, and answers the file dialog with that file. It then
 * confirms the import window, waits for the main frame and checks the balances of two imported
 * accounts in the new root account.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;

/** StartupWindow's "new file from import": a QIF file becomes the new open file. */
public class NewFileFromImportJobTest {

  @Test
  public void aQifFileChosenAtTheStartBecomesTheOpenFile() throws Exception {
    // Set before the program starts, so it is already in place when the first file dialog is
    // created.
    System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    home = Files.createTempDirectory("pelnovia-home").toFile();
    // Set before Main.main runs, so the program starts with the new, empty home directory.
    System.setProperty("user.home", home.getPath());
    File qif = new File(home, "two-accounts.qif");
    try (java.io.InputStream in = getClass().getResourceAsStream("/importexport/two-accounts.qif")) {
      Files.copy(in, qif.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    // Main.main runs on its own thread, so the test thread stays free to click through the dialogs
    // that the start shows.
    new Thread(() -> Main.main(new String[0])).start();
    click(button(null, "I Accept"));
    click(button(null, "No Thanks"));
    StartupWindow startup = window(StartupWindow.class);
    PelnoviaGUI gui = (PelnoviaGUI) Main.mainObj.getUI();
    click(button(StartupWindow.class, gui.getStr("new_file_from_import")));
    ImportExportJobsTest.answerFileDialog(qif);
    ImportWindow win = window(ImportWindow.class);
    onEdt(() -> {
      ((javax.swing.JComboBox<?>) field(win, "dateFormatChoice")).setSelectedIndex(0);
      return null;
    });
    click(button(ImportWindow.class, gui.getStr("ok")));
    while (onEdt(win::isShowing)) Thread.sleep(100);
    window(MainFrame.class);
    RootAccount root = gui.getCurrentAccount();
    assertNotNull(root);
    Account bank = find(root, "My Bank");
    assertNotNull(bank);
    // Balances are in cents: 700.00 and 200.00.
    assertEquals(70000, bank.getBalance());
    assertEquals(20000, find(root, "My Savings").getBalance());
  }
}
