/*
 * Walks an extension through install, use, reload and uninstall against a local list server whose
 * address is passed in a system property. An uncaught-exception handler on the event thread
 * collects errors, and the signature warning is first refused and then accepted. The installed
 * module's menu item is clicked and its message dialog awaited. A second Java process started on
 * the same home folder then reports the modules it loads, and the extension is finally
 * uninstalled. The server is stopped in a finally block whatever the outcome.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.Test;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.RestartProbe;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.stubs.extensions.ExtensionServer;

/**
 * Extensions > manage_extensions: an extension from the list server (stand-in) is installed past the
 * signature warning, its menu item runs it (pelnovia:fmodule:...), it loads at the next start, and
 * it uninstalls.
 */
public class ExtensionsJobTest {

  @Test
  public void installRunLoadAtStartAndUninstall() throws Exception {
    ExtensionServer server = new ExtensionServer(0);
    try {
      // Set before the program starts, so the property is already in place whenever it is read.
      System.setProperty("pelnovia.extension_list_url", server.getListURL());
      MainFrame frame = start();
      String id = ExtensionServer.MODULE_ID;

      java.util.List<Throwable> edtErrors = new java.util.concurrent.CopyOnWriteArrayList<>();
      // Errors thrown on the event thread land in this list, which is written there and read here.
      onEdt(() -> { Thread.currentThread().setUncaughtExceptionHandler((t, e) -> edtErrors.add(e)); return null; });
      pick(frame, frame.mainMenu.manageExtsAction);

      // the extension is unsigned: answering No at the signature warning installs nothing
      click(button(null, gui().getStr("ext_install")));
      window(SignatureWarningWindow.class);
      click(button(SignatureWarningWindow.class, gui().getStr("no")));
      // Gives any error three seconds to surface after No, then requires none and no loaded
      // module.
      for (int i = 0; i < 30 && edtErrors.isEmpty(); i++) Thread.sleep(100);
      assertEquals("no error after No: " + edtErrors, 0, edtErrors.size());
      assertEquals(0, Main.mainObj.getLoadedModules().length);

      // ... and Yes loads it past the failed check, then the install is confirmed
      click(button(null, gui().getStr("ext_install")));
      window(SignatureWarningWindow.class);
      click(button(SignatureWarningWindow.class, gui().getStr("yes")));
      click(button(null, gui().getStr("install_extension")));

      // Where the install is expected on disk, under the test home folder.
      File installed = new File(home, ".pelnovia/fmodules/" + id + ".mxt");
      JMenuItem item = null;
      for (int i = 0; i < 100 && item == null; i++) {
        Thread.sleep(100);
        item = onEdt(() -> menuItem(frame, ExtensionServer.FEATURE_TEXT));
      }
      assertNotNull("the extension's menu item", item);
      assertTrue(installed.exists());
      // Loading a program image through the extension's class checks that its class loader can see
      // the program's resources.
      assertNotNull("a program image got by the extension's class",
          Main.mainObj.getLoadedModules()[0].getClass().getResourceAsStream("/com/pelnovia/awt/images/close.png"));

      click(item);
      JOptionPane shown = null;
      for (int i = 0; i < 100 && shown == null; i++) {
        Thread.sleep(100);
        for (Window w : Window.getWindows()) {
          JOptionPane p = w.isShowing() ? first(w, JOptionPane.class, null) : null;
          // The extension's dialog is recognized by its message starting with the transaction
          // count label.
          if (p != null && String.valueOf(p.getMessage()).startsWith("Transactions: ")) shown = p;
        }
      }
      assertNotNull("the extension ran", shown);
      click(button(null, "OK"));

      // A separate JVM with the same home folder and class path runs the probe, whose output must
      // name the installed module.
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"),
          RestartProbe.class.getName()).start();
      // All output is read before waiting, so the child cannot block on a full pipe.
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      p.waitFor();
      assertTrue("loaded at the next start: " + out, out.contains("module " + id));

      click(button(null, gui().getStr("ext_uninstall")));
      // Removal is polled for up to ten seconds before the file, the loaded modules and the menu
      // item are checked.
      for (int i = 0; i < 100 && installed.exists(); i++) Thread.sleep(100);
      assertFalse(installed.exists());
      assertEquals(0, Main.mainObj.getLoadedModules().length);
      assertNull(onEdt(() -> menuItem(frame, ExtensionServer.FEATURE_TEXT)));
    } finally {
      server.stop();
    }
  }

  /**
   * Searches every menu for an exact text match and returns null when none is found, so it serves
   * both the wait for the item and the check that it is gone.
   */
  private static JMenuItem menuItem(MainFrame frame, String text) {
    for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
      JMenu menu = frame.getJMenuBar().getMenu(m);
      for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
        JMenuItem item = menu.getItem(i);
        if (item != null && text.equals(item.getText())) return item;
      }
    }
    return null;
  }
}
