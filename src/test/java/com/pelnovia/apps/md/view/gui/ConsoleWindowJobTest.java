/*
 * Opens the console from the Help menu and checks that the OFX debug flag and the pelnovia.debug
 * property are on while the console shows. It then writes a marker to standard error and polls the
 * console text until the marker appears. Last, it hides the console and checks that both switches
 * are off again.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import javax.swing.JTextPane;

import org.junit.Test;

import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;

/**
 * Help > console_window: the console shows errlog.txt as it grows, and switches the OFX debug
 * messages on while it is shown.
 */
public class ConsoleWindowJobTest {

  @Test
  public void consoleShowsTheLogAndSwitchesOfxDebug() throws Exception {
    MainFrame frame = start();
    // The flag must start off, so the later true proves that opening the console turned it on.
    assertFalse(OFXConnection.DEBUG_MESSAGES);
    pick(frame, frame.mainMenu.helpConsoleAction);
    ConsoleWindow console = window(ConsoleWindow.class);
    assertTrue(OFXConnection.DEBUG_MESSAGES);
    assertEquals("true", System.getProperty("pelnovia.debug"));

    System.err.println("r10 console marker");
    System.err.flush();
    assertTrue(new File(home, ".pelnovia/errlog.txt").exists());
    JTextPane pane = first(console, JTextPane.class, null);
    String text = "";
    // Polls up to 150 times at 100 ms, about 15 seconds, because the pane picks up new log lines
    // on its own schedule; the loop stops as soon as the marker shows.
    for (int i = 0; i < 150 && !text.contains("r10 console marker"); i++) {
      Thread.sleep(100);
      text = onEdt(pane::getText);
    }
    assertTrue(text, text.contains("r10 console marker"));
    // The log's earlier text must be there too, not only the lines written after the console
    // opened.
    assertTrue("the log from the start is shown too", text.contains("Settings Folder"));

    // Hiding the window, without disposing it, must turn both switches back off.
    onEdt(() -> { console.setVisible(false); return null; });
    assertFalse(OFXConnection.DEBUG_MESSAGES);
    assertNull(System.getProperty("pelnovia.debug"));
  }
}
