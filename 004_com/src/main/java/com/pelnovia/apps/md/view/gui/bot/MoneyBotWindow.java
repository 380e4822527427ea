/*
 * A secondary window whose content is a PythonRunner panel, opened through showBotView. Closing is
 * a two-step handshake: goingAway lets the superclass and then the panel veto the close, saving
 * window settings under "moneybot_runner" in between. goneAway then passes the final teardown to
 * the panel.
 */
package com.pelnovia.apps.md.view.gui.bot;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.apps.md.view.gui.python.PythonRunner;

import java.awt.Dimension;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MoneyBotWindow extends SecondaryFrame implements Runnable {

  private PythonRunner pythonPanel;

  /**
   * Private, so showBotView is the only way in.
   */
  private MoneyBotWindow(PelnoviaGUI mdGUI) {
    super(mdGUI, mdGUI.getStr("moneybot"));
    setUsesDataFile(false);

    pythonPanel = new PythonRunner(mdGUI);
    setContentPane(pythonPanel);

    mdGUI.adjustWindow(this, null, new Dimension(1400, 850), "moneybot_runner", null);
    setRememberSizeLocationKeys("mbot.size", "mbot.loc", new Dimension(900, 900));
    pythonPanel.filenameWasUpdated();
  }

  /**
   * Settings are stored before the panel is asked, so they are saved even when the panel refuses
   * to close.
   */
  public boolean goingAway() {
    if (!super.goingAway()) {
      return false;
    }

    mdGUI.storeWindowSettings(this, "moneybot_runner");

    if (pythonPanel != null) {
      return pythonPanel.goingAway();
    }
    return true;
  }

  public void goneAway() {
    super.goneAway();
    if (pythonPanel != null) {
      pythonPanel.goneAway();
    }
  }

  private DateFormat logFmt = new SimpleDateFormat("HH:mm:ss.SSS");

  private void log(String logStr) {
    System.err.println(logFmt.format(new Date()) + " " + logStr);
  }

  public static void showBotView(PelnoviaGUI mdGUI) {
    MoneyBotWindow botView = new MoneyBotWindow(mdGUI);
    botView.setVisible(true);
  }

  /**
   * Sizes the window to 1024x850 and packs it, replacing the constructor's sizing.
   */
  public void run() {
    setPreferredSize(new Dimension(1024, 850));
    pack();
    setVisible(true);
  }
}
