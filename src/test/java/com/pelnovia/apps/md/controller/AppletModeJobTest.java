/*
 * Runs the program end to end in applet mode through the ProgramDriver helpers. It writes a
 * one-user login file into a temporary server folder, starts FileHandlerServer on a free port and
 * opens the applet page against it. Both logins type into the same page. The first goes through
 * the new-user dialogs and must leave the account file and the preferences on the server. The
 * second must reopen them without those dialogs and save an edit back. Nothing signals when the
 * program has written a file, so the server side is polled with short sleeps.
 */
package com.pelnovia.apps.md.controller;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Collections;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.CreateFileWindow;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.StartupWindow;
import com.pelnovia.stubs.filehandler.AppletViewer;
import com.pelnovia.stubs.filehandler.FileHandlerServer;

/**
 * Applet mode: the browser's part (AppletViewer) starts PelnoviaApplet against the FileHandler
 * stand-in; the program saves a new file and its preferences through it, then a second login
 * opens that file from the server and saves it back (runs under Xvfb).
 */
public class AppletModeJobTest {

  @Test
  public void appletSavesItsFileThroughTheServerAndOpensItAgain() throws Exception {
    // A fresh user.home keeps local files from earlier runs from changing which dialogs appear or
    // which file opens.
    File home = Files.createTempDirectory("pelnovia-home").toFile();
    System.setProperty("user.home", home.getPath());
    File serverDir = Files.createTempDirectory("filehandler").toFile();
    // The user name and password written here are the ones logIn types.
    Files.write(new File(serverDir, "users.txt").toPath(), "demo secret\n".getBytes());
    FileHandlerServer server = new FileHandlerServer(serverDir);
    // Port 0 lets the server choose a free port; the port start returns is the one the page URL
    // uses.
    int port = server.start(0);
    // The server keeps each user's files under files/ and then the user name, so these are the
    // paths the program's saves must reach.
    File stored = new File(serverDir, "files/demo/Accounts.md");
    File storedPrefs = new File(serverDir, "files/demo/preferences.dict");
    try {
      // The page gets the server's root URL and no applet parameters.
      AppletViewer browser = new AppletViewer(new java.net.URL("http://localhost:" + port + "/"),
                                              Collections.<String, String>emptyMap());
      browser.open("PelnoviaApplet");
      // Both logins find their fields in this one content pane, so the page must still be there
      // after the first quit.
      Container page = browser.getFrame().getContentPane();

      // first login: nothing stored yet, so the new user's start; the new file is saved at once
      logIn(page);
      click(button(null, "I Accept"));
      click(button(null, "No Thanks"));
      click(button(StartupWindow.class, "Create a New File"));
      click(button(CreateFileWindow.class, "OK"));
      window(MainFrame.class);
      // The new file must reach the server with no explicit save; waitFor allows about ten
      // seconds.
      waitFor(stored);
      RootAccount saved = FileUtils.readAccountsFromStream(new FileInputStream(stored), null);
      // The account count is kept so the second login can be checked against it.
      int accounts = saved.getSubAccountCount();
      assertTrue(accounts > 0);
      quit();
      // The preferences are awaited only after quit and must record the accepted licence, which is
      // what lets the second login skip those dialogs.
      waitFor(storedPrefs);
      assertTrue(new String(Files.readAllBytes(storedPrefs.toPath()), "UTF-8").contains("gen.has_accpt_license"));

      // second login: the preferences and the file come from the server: straight to the main window
      stored.setLastModified(0);
      logIn(page);
      window(MainFrame.class);
      RootAccount opened = Main.mainObj.getCurrentAccount();
      assertEquals(accounts, opened.getSubAccountCount());
      // Changing the first sub-account's comment is the edit whose round trip through the server
      // is checked.
      opened.getSubAccount(0).setComment("kept on the server");
      quit();
      // Waits up to about ten seconds for the time to leave 0; if no write comes, the read below
      // still runs and its assertion fails.
      for (int i = 0; i < 100 && stored.lastModified() == 0; i++) Thread.sleep(100);
      RootAccount back = FileUtils.readAccountsFromStream(new FileInputStream(stored), null);
      assertEquals("kept on the server", back.getSubAccount(0).getComment());
    } finally {
      // The server is stopped even when an assertion fails, so its port is freed.
      server.stop();
    }
  }

  /**
   * The user field is the first JTextField that is not a JPasswordField, because JPasswordField
   * extends JTextField and would match too.
   */
  private static void logIn(Container page) throws Exception {
    JTextField user = find(page, JTextField.class, f -> !(f instanceof JPasswordField));
    JPasswordField pass = find(page, JPasswordField.class, f -> true);
    for (int i = 0; i < 100 && !pass.getText().isEmpty(); i++) Thread.sleep(100);  // cleared at logout
    // The text is set on the event thread, and the Log In button is clicked only after both fields
    // hold their values.
    SwingUtilities.invokeAndWait(() -> { user.setText("demo"); pass.setText("secret"); });
    click(find(page, AbstractButton.class, b -> "Log In".equals(b.getText())));
  }

  /**
   * Finds File > quit by its action command rather than its label, and fails unless the main
   * window is gone within about ten seconds.
   */
  private static void quit() throws Exception {
    MainFrame frame = window(MainFrame.class);
    JMenuItem quit = find(frame.getJMenuBar(), JMenuItem.class, m -> "quit".equals(m.getActionCommand()));
    click(quit);
    for (int i = 0; i < 100 && frame.isShowing(); i++) Thread.sleep(100);
    assertFalse(frame.isShowing());
  }

  /**
   * Up to 100 tries, 100 ms apart; a missing file fails with its path in the message.
   */
  private static void waitFor(File f) throws InterruptedException {
    for (int i = 0; i < 100 && !f.isFile(); i++) Thread.sleep(100);
    assertTrue("not stored: " + f, f.isFile());
  }

  /**
   * Depth-first search that returns the first component, the root included, of the given type that
   * passes test, or null if there is none.
   */
  private static <T> T find(Component c, Class<T> type, java.util.function.Predicate<T> test) {
    if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
    // A JMenu holds its items in its popup rather than as children, so getMenuComponents is used
    // for it; other containers give their children, and a plain component gives none.
    Component[] children = c instanceof JMenuItem && ((JMenuItem) c) instanceof javax.swing.JMenu
        ? ((javax.swing.JMenu) c).getMenuComponents()
        : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
    for (Component child : children) {
      T found = find(child, type, test);
      if (found != null) return found;
    }
    return null;
  }
}
