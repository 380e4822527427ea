/*
 * Changes preferences through the real dialog, quits with System.exit intercepted, and checks
 * config.dict directly. It then starts the program again in a child JVM through RestartProbe and
 * reads what the child prints. The first run and the child share the same home, so the child reads
 * the config.dict the quit wrote. The colour and Nimbus are checked twice: in the running program
 * right after OK, and in the child after the restart.
 */
package com.pelnovia.apps.md.controller;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.awt.Color;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.UIManager;

import org.junit.Test;

import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PreferencesWindow;

/**
 * Preferences are kept after a restart: a change made in File > preferences (general tab, colours and the
 * look and feel, which it applies at once) and what File > quit writes to config.dict are read at the next start, so the
 * accepted licence and the answered registration notice are not asked again and the last file
 * reopens.
 */
public class PreferencesKeptJobTest {

  @Test
  @SuppressWarnings("removal")
  public void quitThenRestartKeepsThePreferences() throws Exception {
    MainFrame frame = start();
    // File > preferences: General tab, "show full account path" off; look and feel Nimbus; OK
    pick(frame, frame.mainMenu.filePreferencesAction);
    PreferencesWindow prefsWin = window(PreferencesWindow.class);
    // The checkbox label comes from the program's resources, so the lookup works whatever text
    // they hold.
    String fullPath = gui().getResources().getString("show_full_account_path");
    JCheckBox box = (JCheckBox) button(PreferencesWindow.class, fullPath);
    // The option must start out on for turning it off to be a change that a restart can show.
    assertTrue(box.isSelected());
    // Every combo box in the window is scanned, and any that lists Nimbus selects it, so the test
    // needs no knowledge of which combo holds the looks and feels.
    onEdt(() -> {
      box.setSelected(false);
      for (JComboBox<?> c : all(prefsWin, JComboBox.class)) {
        for (int i = 0; i < c.getItemCount(); i++) if ("Nimbus".equals(String.valueOf(c.getItemAt(i)))) c.setSelectedIndex(i);
      }
      return null;
    });
    // Colors tab: the home page background, picked in the colour chooser that its swatch opens
    java.lang.reflect.Field f = PreferencesWindow.class.getDeclaredField("hpClrButton");
    f.setAccessible(true);
    javax.swing.JLabel swatch = (javax.swing.JLabel) f.get(prefsWin);
    // invokeLater rather than invokeAndWait lets the test thread go on to look for the chooser
    // while the handler is still showing it.
    javax.swing.SwingUtilities.invokeLater(() -> prefsWin.mouseClicked(
        new java.awt.event.MouseEvent(swatch, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
    JColorChooser chooser = null;
    java.awt.Window chooserWin = null;
    // Up to about ten seconds to find a showing window, other than the preferences window, that
    // holds a JColorChooser.
    for (int i = 0; i < 100 && chooser == null; i++) {
      Thread.sleep(100);
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        if (w.isShowing() && w != prefsWin && first(w, JColorChooser.class, null) != null) {
          chooserWin = w;
          chooser = first(w, JColorChooser.class, null);
        }
      }
    }
    assertNotNull("the colour chooser", chooser);
    Color pick = new Color(0x336699);
    JColorChooser cc = chooser;
    onEdt(() -> { cc.setColor(pick); return null; });
    // The chooser's OK button is found by the look and feel's ColorChooser.okText, not by a fixed
    // label.
    click(first(chooserWin, javax.swing.AbstractButton.class, javax.swing.UIManager.getString("ColorChooser.okText")));
    // The swatch takes the picked colour as its background once the chooser closes; this waits up
    // to five seconds for that.
    for (int i = 0; i < 50 && !pick.equals(swatch.getBackground()); i++) Thread.sleep(100);
    click(button(PreferencesWindow.class, "OK"));
    for (int i = 0; i < 50 && prefsWin.isShowing(); i++) Thread.sleep(100);
    assertEquals("the colours follow at once", pick, gui().getColors().homePageBG);
    assertEquals("the look and feel changes at once", "javax.swing.plaf.nimbus.NimbusLookAndFeel",
        UIManager.getLookAndFeel().getClass().getName());

    // checkExit counts down the latch and throws, so System.exit cannot end the test JVM.
    // checkPermission allows everything else, so nothing other than exit changes.
    java.util.concurrent.CountDownLatch exited = new java.util.concurrent.CountDownLatch(1);
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(java.security.Permission p) {}
      @Override public void checkExit(int status) { exited.countDown(); throw new SecurityException("exit " + status); }
    });
    File config = new File(home, ".pelnovia/config.dict");
    try {
      pick(frame, frame.mainMenu.fileQuitAction);
      assertTrue("File > quit reaches the exit", exited.await(20, java.util.concurrent.TimeUnit.SECONDS));
    } finally {
      // Removed even if quit fails, so the rest of this JVM runs without it.
      System.setSecurityManager(null);
    }
    assertTrue(config.exists());
    // Reads the file that quit wrote, apart from the running program's own copy.
    UserPreferences saved = new UserPreferences(config);
    assertTrue(saved.getBoolSetting("gen.has_accpt_license", false));
    assertTrue(saved.getBoolSetting("gen.dont_bother_register", false));

    // The child uses this JVM's java binary and class path with the same home; the arguments are
    // the preference keys RestartProbe prints.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"),
        RestartProbe.class.getName(), "show_full_account_path", "gui.home_bg").start();
    // readAllBytes returns only at the end of the stream, which comes when the child halts;
    // reading before waitFor keeps a full pipe from stalling the child.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    assertFalse(out, out.contains("LicenseAgreementWindow"));
    assertFalse(out, out.contains("RegistrationNotificationWindow"));
    assertTrue("the last file reopens: " + out, out.contains("window MainFrame"));
    // n is the stored value for off. The colour is stored as getRGB, alpha included, so 0x336699
    // is expected as -13408615.
    assertTrue(out, out.contains("pref show_full_account_path=n"));
    assertTrue(out, out.contains("pref gui.home_bg=" + pick.getRGB()));
    assertTrue(out, out.contains("laf javax.swing.plaf.nimbus.NimbusLookAndFeel"));
  }
}
