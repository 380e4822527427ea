package com.pelnovia.apps.md.view.gui.print;

import java.awt.Graphics;

/**
 * Something that an MDPrinter can print, one page at a time.
 */
public interface MDPrintable {

  /** True to be given the whole paper, false to be given the page inside the printer's margins. */
  public boolean usesWholePage();

  /** True to print across the paper. */
  public boolean isLandscape();

  /** The title of the print job. */
  public String getTitle();

  /**
   * Draws the given page (counted from 0) into g.
   * @param g          graphics of the page, its origin at the top left of the printable area
   * @param pageIndex  the page to draw
   * @param width      width of the printable area, in points
   * @param height     height of the printable area, in points
   * @param resolution dots per inch of the page's coordinates
   * @return true if there are more pages after this one, false if this is the last page
   */
  public boolean printPage(Graphics g, int pageIndex, double width, double height, int resolution);

  /**
   * Key under which the print settings of this kind of printout are remembered in the
   * preferences, or null to remember none.
   */
  public String getSettingsKey();
}
