package com.pelnovia.apps.md.view.gui;

/**
 * Told by PelnoviaGUI whenever one of its windows (a SecondaryWindow such as a MainFrame)
 * is added or removed.
 */
public interface MDWindowListener {

  /** A window was added to the GUI's list of open windows. */
  public void windowAdded(SecondaryWindow win);

  /** A window was removed from the GUI's list of open windows. */
  public void windowRemoved(SecondaryWindow win);

}
