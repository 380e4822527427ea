package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.Component;

/**
 * Something that the mouse wheel can scroll (see MDScroller): by units (rows) or by blocks
 * (pages). A negative count scrolls up.
 */
public interface MDScrollable {

  /** Scrolls by the given number of blocks (pages). */
  public void scrollBlocks(int numBlocks);

  /** Scrolls by the given number of units (rows). */
  public void scrollUnits(int numUnits);

  /** The component that receives the mouse wheel events. */
  public Component getComponent();
}
