/*
 * Drives the program from its start to check that a registration key is refused. The first test
 * opens the registration action from the Help menu, types a key and presses OK. It then expects an
 * error option pane in another window, the key window still open, and the main object still
 * unregistered and limited with no key setting stored. The second test builds a LicenseInfo
 * directly and feeds it a list of malformed keys. hasLabel searches the component tree for a
 * showing label.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

import com.pelnovia.apps.md.controller.LicenseInfo;
import com.pelnovia.apps.md.controller.Main;

/**
 * Help > help_reg: a made-up key is refused and the program stays unregistered and limited (demo
 * banner with the transactions left); the LicenseInfo rules refuse malformed keys.
 */
public class LicenceKeyJobTest {

  /**
   * Checks the limited state before the attempt, so the asserts after it show that the refusal
   * changed nothing.
   */
  @Test
  public void aMadeUpKeyIsRefusedAndTheDemoLimitStays() throws Exception {
    MainFrame frame = start();
    assertTrue(Main.mainObj.isLimited());
    assertTrue("the demo banner counts down from 100", hasLabel(frame, "100"));

    pick(frame, frame.mainMenu.helpRegisterAction);
    LicenseKeyWindow win = window(LicenseKeyWindow.class);
    JTextField key = first(win, JTextField.class, null);
    // Component changes go through onEdt so they run on the Swing event thread; the job returns
    // null only because onEdt takes a job that yields a value.
    onEdt(() -> { key.setText("2A4F1C-0BADF00D"); return null; });
    click(button(LicenseKeyWindow.class, "OK"));

    JOptionPane error = null;
    // Polls about ten seconds, 100 tries of 100 ms, for a showing window other than the key window
    // that holds a JOptionPane.
    for (int i = 0; i < 100 && error == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && w != win) error = first(w, JOptionPane.class, null);
      }
    }
    assertNotNull("the refusal message", error);
    assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
    assertTrue("the key window stays open for another try", win.isShowing());
    assertFalse(Main.mainObj.isRegistered());
    assertTrue(Main.mainObj.isLimited());
    // The preference key is checked by its exact name, so nothing may be stored under it after a
    // refused key.
    assertNull(Main.mainObj.getPreferences().getSetting("gen.lic_key2011"));
  }

  @Test
  public void malformedAndWrongCheckKeysAreRefused() throws Exception {
    File home = Files.createTempDirectory("pelnovia-home").toFile();
    // Set before LicenseInfo is built, so any home-directory lookup made during this test sees a
    // new, empty temporary directory.
    System.setProperty("user.home", home.getPath());
    // Reuses the Main of a program already started in this JVM, and builds a bare one only when
    // none exists.
    LicenseInfo info = new LicenseInfo(Main.mainObj == null ? new Main() : Main.mainObj);
    for (String k : new String[]{"", "nodash", "-", "ZZZZ-12345678", "1F2E-1234567", "1F2E-123456789",
                                 "R1F2E-00000000", "AAPL1F2E-FFFFFFFF", "202200-00000000"}) {
      // isRegistered is checked after every key, so an earlier key in the list cannot leave the
      // info registered.
      assertFalse(k, info.setRegistrationKey(k));
      assertFalse(k, info.isRegistered());
    }
  }

  private static boolean hasLabel(java.awt.Container c, String part) {
    for (java.awt.Component child : c.getComponents()) {
      // String.valueOf turns a null label text into "null", so contains does not throw; labels
      // that are not showing are skipped.
      if (child instanceof JLabel && child.isShowing() && String.valueOf(((JLabel) child).getText()).contains(part)) return true;
      // Recurses depth-first into every nested container and stops at the first match.
      if (child instanceof java.awt.Container && hasLabel((java.awt.Container) child, part)) return true;
    }
    return false;
  }
}
