/*
 * Builds an ImageBorder from eight edge and corner images loaded as class resources, taking the
 * large or the small set chosen at construction. The images of each set live in static fields
 * shared by every PaperBorder. init loads a set while its guard flag is false and then always
 * passes that set to setImages. getBorderImage builds each resource name from the size and a
 * suffix and loads it through AwtUtil.loadImage, with this class as the resource anchor and the
 * caller's component.
 */
package com.pelnovia.awt;

import java.awt.Component;
import java.awt.Image;

public class PaperBorder
extends ImageBorder
{

  /**
   * Each flag is checked by init before loading its set, and a set is loaded only while its flag
   * is false.
   */
  private static boolean  largeInitialized   = false;
  private static Image    largeTop           = null;
  private static Image    largeTopLeft       = null;
  private static Image    largeTopRight      = null;
  private static Image    largeLeft          = null;
  private static Image    largeRight         = null;
  private static Image    largeBottomLeft    = null;
  private static Image    largeBottom        = null;
  private static Image    largeBottomRight   = null;

  private static boolean  smallInitialized   = false;
  private static Image    smallTop           = null;
  private static Image    smallTopLeft       = null;
  private static Image    smallTopRight      = null;
  private static Image    smallLeft          = null;
  private static Image    smallRight         = null;
  private static Image    smallBottomLeft    = null;
  private static Image    smallBottom        = null;
  private static Image    smallBottomRight   = null;
  
  /**
   * Picks which static set this border uses; it is set only by the constructor.
   */
  private boolean isLarge = false;


  // ========================================
  // paper border
  // ========================================

  /**
   * Construct a new PaperBorder.
   *
   * @param wide Whether to use the wide border.
   */
  public PaperBorder (
    boolean wide, Component comp)
  {
    isLarge = wide;
    // The component is handed on to AwtUtil.loadImage for each image.
    init(comp);
  }

  /* Initialize the border images.  */
  private void init (Component comp)
  {
    boolean large = this.isLarge;
    if (large) {
      if (! largeInitialized) {
        // Any failure, Errors included, is printed and swallowed, so images not yet loaded stay as
        // they were, possibly null, and setImages still runs.
        try {
          largeTop = getBorderImage(large,"t", comp);
          largeLeft = getBorderImage(large,"l", comp);
          largeBottom = getBorderImage(large,"b", comp);
          largeRight = getBorderImage(large,"r", comp);
          largeTopLeft = getBorderImage(large,"tl", comp);
          largeTopRight = getBorderImage(large,"tr", comp);
          largeBottomLeft = getBorderImage(large,"bl", comp);
          largeBottomRight = getBorderImage(large,"br", comp);
        }
        catch (Throwable t) {
          System.err.println("Exception initializing paper border: " + t);
          t.printStackTrace(System.err);
        }
      }
      // The arguments go in the order top, top-left, top-right, left, right, bottom-left, bottom,
      // bottom-right, which differs from the load order above.
      setImages(
        largeTop,     largeTopLeft,   largeTopRight,
        largeLeft,                    largeRight,
        largeBottomLeft,              largeBottom,
        largeBottomRight);
    }
    else {
      if (! smallInitialized) {
        try {
          // The flag passed here is false, so every name in this set uses the "sm" form.
          smallTop = getBorderImage(large,"t", comp);
          smallLeft = getBorderImage(large,"l", comp);
          smallBottom = getBorderImage(large,"b", comp);
          smallRight = getBorderImage(large,"r", comp);
          smallTopLeft = getBorderImage(large,"tl", comp);
          smallTopRight = getBorderImage(large,"tr", comp);
          smallBottomLeft = getBorderImage(large,"bl", comp);
          smallBottomRight = getBorderImage(large,"br", comp);
        }
        catch (Throwable t) {
          System.err.println("Exception initializing paper border: " + t);
          t.printStackTrace(System.err);
        }
      }
      setImages(
        smallTop,     smallTopLeft,   smallTopRight,
        smallLeft,                    smallRight,
        smallBottomLeft,              smallBottom,
        smallBottomRight);
    }
  }

  /* Load a border image. */
  public static final Image getBorderImage (
    boolean large,
    String suffix, Component comp)
    throws Exception
  {
    // The path is /com/pelnovia/awt/images/crnr_{lg|sm}_{suffix}.gif, so large "tl" gives
    // crnr_lg_tl.gif. The class is looked up by name once and cached in paperBorderClass.
    return AwtUtil.loadImage(
      (paperBorderClass==null ? paperBorderClass = classForName("com.pelnovia.awt.PaperBorder") : paperBorderClass),
      ("/com/pelnovia/awt/images/crnr_"
        + (large ? "lg" : "sm") + "_"
        + suffix + ".gif"),
      comp);
  }
  /**
   * Stays null until the first getBorderImage call fills it.
   */
  static Class paperBorderClass;
  static Class classForName(String s) {
      try {
          return Class.forName(s);
      } catch (ClassNotFoundException _ex) {
          // The checked ClassNotFoundException is rethrown as an unchecked Error, so callers need
          // no throws clause, yet init still catches it through Throwable.
          throw new NoClassDefFoundError(_ex.getMessage());
      }
  }

}
