/*
 * Shared Swing helpers: layout gap constants, a text antialiasing hint resolved once at class
 * load, running work on the event dispatch thread, keeping a window position on the default
 * screen, and building label text with a localized colon from an MDResourceProvider.
 */
package com.pelnovia.util;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.lang.reflect.Field;

import javax.swing.SwingUtilities;

public class UiUtil {

  public static final int HGAP = 6;
  public static final int VGAP = 4;

  public static final int DLG_HGAP = 10;
  public static final int DLG_VGAP = 8;

  public static final String LABEL_COLON = "labelColon";

  /**
   * Starts as plain antialiasing; the static block swaps in the LCD horizontal-RGB hint looked up
   * by reflection and keeps this default if the lookup throws.
   */
  public static Object TEXT_ANTIALIAS_HINT = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
  static {
    try {
      Class<?> rhcls = RenderingHints.class;
      Field fld = rhcls.getField("VALUE_TEXT_ANTIALIAS_LCD_HRGB");
      TEXT_ANTIALIAS_HINT = fld.get(null);
    } catch(Throwable t) {
      // LCD hint not available, keep the default
    }
  }

  /**
   * On the event dispatch thread r runs before returning; elsewhere it is only queued, so callers
   * cannot assume it has finished.
   */
  public static void runOnUIThread(final Runnable r) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(r);
    } else
      r.run();
  }

  /**
   * Mutates and returns p. Example: screen width 1920, right inset 0, window width 800 at x 1500:
   * 1500+800 > 1920 so x becomes 1120; a window wider than the screen is pinned to 0.
   */
  public static Point moveOnScreen(Point p, Rectangle sz) {
    // if the window extends past the right or bottom of the screen then move it
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice gd = ge.getDefaultScreenDevice();
    GraphicsConfiguration gc = gd.getDefaultConfiguration();
    Rectangle screenBounds = gc.getBounds();

    Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(gc);
    int x = p.x;
    if (x+sz.width>screenBounds.width-ins.right)
      x = screenBounds.width-ins.right-sz.width;
    if (x<0) x = 0;
    int y = p.y;
    if (y+sz.height>screenBounds.height-ins.bottom)
      y = screenBounds.height-ins.bottom-sz.height;
    if (y<0) y = 0;
    p.setLocation(x,y);
    return p;
  }

  public static String getLabelText(MDResourceProvider res, String key) {
    return addLabelSuffix(res, res.getStr(key));
  }

  /**
   * "Name" becomes "Name" plus the localized colon plus a space; text already ending in ':' only
   * gets the space, and an empty string becomes a single space.
   */
  public static String addLabelSuffix(MDResourceProvider res, String s) {
    StringBuffer sb = new StringBuffer(s);
    if (sb.length()>0 && sb.charAt(sb.length()-1)!=':')
      sb.append(res.getStr(LABEL_COLON));
    sb.append(' ');
    return sb.toString();
  }
}
