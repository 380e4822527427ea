package com.pelnovia.apps.md.view.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that the main window shows in its content area. The window asks the shown panel
 * whether it may go away (goingAway), tells it when it has been removed (goneAway) and
 * activates each new panel after it is added. getURI names what the panel shows.
 */
public abstract class DisposablePanel extends JPanel {

  public DisposablePanel() {
    super();
  }

  public DisposablePanel(LayoutManager layout) {
    super(layout);
  }

  /** Called after the panel has been added to the window. */
  public abstract void activate();

  /** Returns false to keep the panel (and veto the switch). */
  public abstract boolean goingAway();

  /** Called after the panel has been removed from the window. */
  public abstract void goneAway();

  /** The pelnovia: URI of what the panel shows, or null. */
  public abstract String getURI();
}
