/*
 * Computes a triangle inside a box whose sides swap with direction: a north or south arrow is
 * width wide and length tall. paintIcon places the corners at the given offset and paints them on
 * a copy of the Graphics.
 */
package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * A triangle pointing in one direction (SwingConstants NORTH, SOUTH, EAST or WEST), drawn in the
 * component's foreground colour: length is its size along that direction, width its base.
 */
public class ArrowIcon implements Icon {
  private final int direction;
  private final boolean filled;
  private final int length;
  private final int width;

  public ArrowIcon(int direction, boolean filled, int length, int width) {
    this.direction = direction;
    this.filled = filled;
    this.length = length;
    this.width = width;
  }

  /**
   * Any direction code other than NORTH or SOUTH is laid out horizontally.
   */
  private boolean vertical() {
    return direction == SwingConstants.NORTH || direction == SwingConstants.SOUTH;
  }

  public int getIconWidth() {
    return vertical() ? width : length;
  }

  public int getIconHeight() {
    return vertical() ? length : width;
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    Polygon p = new Polygon();
    // One is taken off so the far corners sit on the last pixel: width 9 puts corners at x and
    // x+8, apex at x+4.
    int w = getIconWidth() - 1;
    int h = getIconHeight() - 1;
    switch (direction) {
      case SwingConstants.NORTH:
        p.addPoint(x, y + h); p.addPoint(x + w, y + h); p.addPoint(x + w / 2, y);
        break;
      case SwingConstants.SOUTH:
        p.addPoint(x, y); p.addPoint(x + w, y); p.addPoint(x + w / 2, y + h);
        break;
      case SwingConstants.WEST:
        p.addPoint(x + w, y); p.addPoint(x + w, y + h); p.addPoint(x, y + h / 2);
        break;
      // Any unrecognized direction is drawn as EAST.
      default: // EAST
        p.addPoint(x, y); p.addPoint(x, y + h); p.addPoint(x + w, y + h / 2);
        break;
    }
    // Drawing on a copy keeps the hint and colour out of the caller's Graphics.
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(c != null ? c.getForeground() : Color.black);
      if (filled) {
        g2.fillPolygon(p);
      }
      // The outline is drawn either way, so a filled arrow keeps its edge pixels.
      g2.drawPolygon(p);
    } finally {
      g2.dispose();
    }
  }
}
