package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.Test;

/**
 * The rules of PelnoviaGUI.updateLookAndFeel that the preferences rest on: a class ending in
 * "Theme" (the "Steel" entry) is a Metal theme, a class that can't be loaded is reported and
 * leaves the look and feel as it was, and the font increment resizes the UI fonts from their
 * original sizes.
 */
public class LookAndFeelRulesTest {

  @Test
  public void themeEntryBadClassAndFontIncrement() throws Exception {
    start();
    PelnoviaGUI gui = gui();
    int labelSize = UIManager.getFont("Label.font").getSize();

    onEdt(() -> {
      gui.getPreferences().setSetting("look_and_feel_class", "javax.swing.plaf.metal.DefaultMetalTheme");
      gui.updateLookAndFeel(true);
      return null;
    });
    assertTrue(UIManager.getLookAndFeel() instanceof MetalLookAndFeel);
    assertSame(DefaultMetalTheme.class, MetalLookAndFeel.getCurrentTheme().getClass());

    onEdt(() -> { gui.getPreferences().setSetting("look_and_feel_class", "com.example.NoSuchLookAndFeel"); return null; });
    SwingUtilities.invokeLater(() -> gui.updateLookAndFeel(true));
    JOptionPane error = null;
    for (int i = 0; i < 100 && error == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) if (w.isShowing() && !(w instanceof MainFrame)) error = first(w, JOptionPane.class, null);
    }
    assertNotNull("a look and feel that can't be set is reported", error);
    assertTrue(UIManager.getLookAndFeel() instanceof MetalLookAndFeel);
    click(button(null, "OK"));

    onEdt(() -> {
      gui.getPreferences().setSetting("gui.font_increment", 2);
      gui.updateLookAndFeel(false);
      return null;
    });
    assertEquals(labelSize + 2, UIManager.getFont("Label.font").getSize());
    onEdt(() -> {
      gui.getPreferences().setSetting("gui.font_increment", 0);
      gui.updateLookAndFeel(false);
      return null;
    });
    assertEquals("0 restores the original size", labelSize, UIManager.getFont("Label.font").getSize());
  }
}
