package com.pelnovia.apps.md.view.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;

/**
 * The border of a QuickSearchField: a rounded field with a magnifying glass at the left (the
 * search icon, which opens the field's popup menu) and a cancel "x" at the right that shows
 * while there is text to clear. The corners outside the rounded field are filled with the
 * outer colour (or the parent's background).
 */
public class SearchFieldBorder extends AbstractBorder {
  private static final int ICON_SIZE = 12;
  private static final int ICON_GAP = 6;
  private static final int PAD = 3;

  private boolean cancelVisible = false;
  private boolean cancelIconPressed = false;
  private boolean searchIconPressed = false;
  private Color outerColor = null;

  public SearchFieldBorder() {
  }

  public void setOuterColor(Color outerColor) {
    this.outerColor = outerColor;
  }

  public void setCancelVisible(boolean visible) {
    this.cancelVisible = visible;
  }

  public boolean isCancelVisible() {
    return cancelVisible;
  }

  public void setCancelIconPressed(boolean pressed) {
    this.cancelIconPressed = pressed;
  }

  public boolean isCancelIconPressed() {
    return cancelIconPressed;
  }

  public void setSearchIconPressed(boolean pressed) {
    this.searchIconPressed = pressed;
  }

  public boolean isSearchIconPressed() {
    return searchIconPressed;
  }

  /** Whether the point (in the component's coordinates) lies on the search icon. */
  public boolean isOverSearch(Point p, JComponent c) {
    return getSearchIconBounds(c.getWidth(), c.getHeight()).contains(p);
  }

  /** Whether the point lies on the cancel icon; the cancel icon counts only while it shows. */
  public boolean isOverCancel(Point p, JComponent c) {
    return cancelVisible && getCancelIconBounds(c.getWidth(), c.getHeight()).contains(p);
  }

  private Rectangle getSearchIconBounds(int width, int height) {
    int size = Math.min(ICON_SIZE, Math.max(0, height - 2 * PAD));
    return new Rectangle(ICON_GAP, (height - size) / 2, size + 4, size);
  }

  private Rectangle getCancelIconBounds(int width, int height) {
    int size = Math.min(ICON_SIZE, Math.max(0, height - 2 * PAD));
    return new Rectangle(width - ICON_GAP - size, (height - size) / 2, size, size);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return getBorderInsets(c, new Insets(0, 0, 0, 0));
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    insets.top = PAD;
    insets.bottom = PAD;
    insets.left = ICON_GAP + ICON_SIZE + 4 + ICON_GAP;
    insets.right = ICON_GAP + ICON_SIZE + ICON_GAP;
    return insets;
  }

  @Override
  public boolean isBorderOpaque() {
    return false;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.translate(x, y);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      float arc = height - 1;
      RoundRectangle2D field = new RoundRectangle2D.Float(0.5f, 0.5f, width - 1, height - 1, arc, arc);

      // fill the corners outside the rounded field
      Color outer = outerColor;
      if (outer == null && c.getParent() != null) outer = c.getParent().getBackground();
      if (outer != null) {
        Area corners = new Area(new Rectangle2D.Float(0, 0, width, height));
        corners.subtract(new Area(field));
        g2.setColor(outer);
        g2.fill(corners);
      }

      g2.setColor(Color.gray);
      g2.draw(field);

      Color fg = c.getForeground() == null ? Color.darkGray : c.getForeground();

      // the magnifying glass, with a small arrow when it drops down a menu
      Rectangle sb = getSearchIconBounds(width, height);
      g2.setColor(searchIconPressed ? fg : Color.gray);
      g2.setStroke(new BasicStroke(1.6f));
      float lens = sb.height * 0.65f;
      g2.draw(new Ellipse2D.Float(sb.x, sb.y, lens, lens));
      g2.draw(new Line2D.Float(sb.x + lens * 0.85f, sb.y + lens * 0.85f, sb.x + sb.height - 1, sb.y + sb.height - 1));
      if (c instanceof com.pelnovia.awt.QuickSearchField
          && ((com.pelnovia.awt.QuickSearchField) c).getPopupMenu() != null) {
        int ax = sb.x + sb.width - 3;
        int ay = sb.y + sb.height - 3;
        g2.fillPolygon(new int[]{ax - 2, ax + 2, ax}, new int[]{ay, ay, ay + 3}, 3);
      }

      // the cancel icon: a filled circle with an x in it
      if (cancelVisible) {
        Rectangle cb = getCancelIconBounds(width, height);
        g2.setColor(cancelIconPressed ? Color.darkGray : Color.lightGray);
        g2.fill(new Ellipse2D.Float(cb.x, cb.y, cb.width, cb.height));
        g2.setColor(Color.white);
        g2.setStroke(new BasicStroke(1.5f));
        float m = cb.width * 0.3f;
        g2.draw(new Line2D.Float(cb.x + m, cb.y + m, cb.x + cb.width - m, cb.y + cb.height - m));
        g2.draw(new Line2D.Float(cb.x + cb.width - m, cb.y + m, cb.x + m, cb.y + cb.height - m));
      }
    } finally {
      g2.dispose();
    }
  }

}
