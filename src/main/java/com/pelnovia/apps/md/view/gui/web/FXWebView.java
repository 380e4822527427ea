package com.pelnovia.apps.md.view.gui.web;

import javax.swing.SwingUtilities;

/**
 * The internal browser that PelnoviaGUI uses when its INTERNAL_BROWSER flag is set: run() opens
 * the browser window, loadURL(String) shows a page in it. The build has no JavaFX, so the window
 * is the Swing WebView.
 */
public class FXWebView implements Runnable {

  private WebView view = null;

  public FXWebView() {
  }

  /** Opens the browser window. */
  public void run() {
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(this);
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
      return;
    }
    if (view == null) {
      view = new WebView(null);
    }
    view.setVisible(true);
  }

  /** Shows the page at the given URL in the browser window. */
  public void loadURL(String url) {
    if (view == null) run();
    view.openURL(url);
  }
}
