package com.pelnovia.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Simple utility class to assist in the use of the Abstract Windowing
 * Toolkit.
 *
 */
public class AwtUtil
{
  /******************************************************************
   * GridBagLayout utility methods
   ******************************************************************/

  public final static int DEFAULT_INSET = 0;
  public final static int DEFAULT_X_INSET = 2;

  /** get GridBagConstraints structure.  Uses default insets.
   */
  public static GridBagConstraints getConstraints(int x, int y, 
					   float weightx, 
					   float weighty, 
					   int width, int height, 
					   boolean fillx, 
					   boolean filly)
  {
    return getConstraints(x, y, weightx, weighty, width, height, fillx, filly,
			  GridBagConstraints.CENTER, DEFAULT_INSET);
  }

  /** get GridBagConstraints structure.  Uses default insets.
   */
  public static GridBagConstraints getConstraints(int x, int y, 
					   float weightx, 
					   float weighty, 
					   int width, int height, 
					   boolean fillx, 
					   boolean filly, int align)
  {
    return getConstraints(x, y, weightx, weighty, width, height, fillx, filly,
			  align, DEFAULT_INSET);
  }

  /**
   * Every getConstraints and getC overload writes into this one shared object and returns it. A
   * returned value is valid only until the next call. GridBagLayout.setConstraints stores a clone,
   * so the object must be passed to add() before the next call.
   */
  private static GridBagConstraints c = null;

  /** get GridBagConstraints structure.  Caches an internal
   * object to return for all subsequent gets (don't make objects if you can't have 
   * objects unchanged).
   */
  public static GridBagConstraints getConstraints(int x, int y, 
					   float weightx, 
					   float weighty, 
					   int width, int height, 
					   boolean fillx, 
					   boolean filly, int align,
					   int inset)
  {
    return getConstraints(x, y, weightx, weighty, width, height, fillx, filly,
			  align, inset, inset);
  }

  /** get GridBagConstraints structure.  Caches an internal
   * object to return for all subsequent gets (don't make objects if you can't have 
   * objects unchanged).
   */
  public static GridBagConstraints getConstraints(int x, int y, 
					   float weightx, 
					   float weighty, 
					   int width, int height, 
					   boolean fillx, 
					   boolean filly, int align, 
					   int xinset, int yinset)
  {
    // The argument order is top, left, bottom, right: yinset sets top and bottom, xinset sets left
    // and right.
    return getConstraints(x, y, weightx, weighty, width, height, fillx,
			  filly, align, yinset, xinset, yinset, xinset);
  }

  /** get GridBagConstraints structure, centered, with the given insets.
   * Caches an internal object to return for all subsequent gets.
   */
  public static GridBagConstraints getConstraints(int x, int y, 
					   float weightx, 
					   float weighty, 
					   int width, int height, 
					   boolean fillx, 
					   boolean filly, 
					   int topInset, int leftInset,
					   int botInset, int rightInset)
  {
    return getConstraints(x, y, weightx, weighty, width, height, fillx, filly, 
			  GridBagConstraints.CENTER, topInset, leftInset,
			  botInset, rightInset);
  }

  /** get GridBagConstraints structure with inset.  Caches an internal
   * object to return for all subsequent gets.
   */
  public static GridBagConstraints getConstraints(int x, int y, 
					   float weightx, 
					   float weighty, 
					   int width, int height, 
					   int topInset, int leftInset,
					   int botInset, int rightInset)
  {
    return getConstraints(x, y, weightx, weighty, width, height, true, true,
			  GridBagConstraints.CENTER, topInset, leftInset,
			  botInset, rightInset);
  }

  /** get GridBagConstraints structure.  Caches an internal
   * object to return for all subsequent gets.
   */
  public static GridBagConstraints getConstraints(int x, int y, 
					   float weightx, 
					   float weighty, 
					   int width, int height, 
					   boolean fillx, 
					   boolean filly, 
					   int align, int topInset, int leftInset,
					   int botInset, int rightInset)
  {
    // Created lazily on the first call and reused by every later call and overload.
    if (c==null)
      c = new GridBagConstraints();
    c.gridx = x;
    c.gridy = y;
    c.weightx = weightx;
    c.weighty = weighty;
    c.gridwidth = width;
    c.gridheight = height;
    c.anchor = align;
    // A new Insets is built on each call, so Insets taken from an earlier call keep their values.
    c.insets = new Insets(topInset, leftInset, botInset, rightInset);
    // The padding is reset because getC may have left nonzero ipadx/ipady on the shared object.
    c.ipadx = 0;
    c.ipady = 0;
    // If both flags are set, the fill is BOTH. If neither is set, it is NONE.
    if (fillx && filly) c.fill = GridBagConstraints.BOTH;
    else if (fillx) c.fill = GridBagConstraints.HORIZONTAL;
    else if (filly) c.fill = GridBagConstraints.VERTICAL;
    else c.fill = GridBagConstraints.NONE;
    return c;
  }

  /** get GridBagConstraints structure.  Caches an internal
   * object to return for all subsequent gets.
   */
  public static GridBagConstraints getC(int x, int y, 
					   float weightx, 
					   float weighty, 
					   int width, int height, 
					   int padx, int pady,
					   int topInset,
					   int leftInset, int botInset,
					   int rightInset)
  {
    if (c==null)
      c = new GridBagConstraints();
    c.gridx = x;
    c.gridy = y;
    c.weightx = weightx;
    c.weighty = weighty;
    c.gridwidth = width;
    c.gridheight = height;
    c.anchor = GridBagConstraints.CENTER;
    // This overload always fills BOTH and centers. Only the padding and insets vary.
    c.insets = new Insets(topInset, leftInset, botInset, rightInset);
    c.fill = GridBagConstraints.BOTH;
    c.ipadx = padx;
    c.ipady = pady;
    return c;
  }


  /**
   * Shared constants for getC. tallInsets adds 2 px above and below.
   */
  public final static Insets noInsets = new Insets(0, 0, 0, 0);
  public final static Insets tallInsets = new Insets(2, 0, 2, 0);

  /** get GridBagConstraints structure.  Caches an internal object
   * to return for all subsequent gets.  Does not copy -- must
   * used returned object before using another call to here.
   */
  public static GridBagConstraints getC(int x, int y, 
					   float weightx, 
					   float weighty, 
					   int width, int height, 
					   boolean fillx,
					   boolean filly,
					   int align,
					   Insets insets
					   )
  {
    if (c==null)
      c = new GridBagConstraints();
    c.gridx = x;
    c.gridy = y;
    c.weightx = weightx;
    c.weighty = weighty;
    c.gridwidth = width;
    c.gridheight = height;
    c.anchor = align;
    // The Insets is stored by reference, not copied, so every constraint built from noInsets or
    // tallInsets shares that one object.
    c.insets = insets;
    c.ipadx = 0;
    c.ipady = 0;
    if (fillx && filly) c.fill = GridBagConstraints.BOTH;
    else if (fillx) c.fill = GridBagConstraints.HORIZONTAL;
    else if (filly) c.fill = GridBagConstraints.VERTICAL;
    else c.fill = GridBagConstraints.NONE;
    return c;
  }


  /******************************************************************
   * Toolkit method
   ******************************************************************/
  
  /** load an image, returning null if there is a failure
   */
  public static Image loadImage(Class base,
			    String imageFileName) {
    try {
      // An IOException or any other exception is swallowed and turns into null.
      return loadImage(base, imageFileName, null);
    } catch (Exception e) {
      return null;
    }
  }
  
  /** load an image, returning null if there is a failure.
   */
  public static Image loadImage(String imageFileName) throws java.io.IOException {
    // The name is resolved against AwtUtil's own class. A leading "/" means the root of the
    // classpath.
    return loadImage(AwtUtil.class,imageFileName);
  }

  /** load an image, returning null if the resource is not found.
   */
  public static Image loadImage(Class base,
				String imageFileName, java.awt.Component comp) throws java.io.IOException {
    // getResource returns null for a missing resource, and that becomes a null image rather than
    // an exception.
    java.net.URL url =  base.getResource(imageFileName);
    if (url != null) {
      // Toolkit.getImage loads in the background. Without a component to track it, the width and
      // height may still read -1 when the image is returned.
      java.awt.Image returnImage =  java.awt.Toolkit.getDefaultToolkit().getImage(url);
      if (comp != null) {
        MediaTracker mt =
          new MediaTracker(comp);
        mt.addImage(returnImage, 0);
        try {
          // Blocks until the image is loaded or has failed. An interruption is only printed, and
          // the image is still returned.
          mt.waitForAll();
        } catch (Exception e) {
          System.err.println("Image tracker error.");
        }
      }
      return returnImage;
    } else return null;
  }


  /******************************************************************
   * Window methods
   ******************************************************************/
  /** get the topmost parent, which is a frame if its not null, that is.
   */
  public static final Component getTopmostParent(Component c) {
    // Returns the first Frame found on the way up, or else the root of the hierarchy. A null input
    // returns null.
    while (c != null) {
      if (c instanceof java.awt.Frame) return c;
      Component newc = c.getParent();
      if (newc == null)
        return c;
      else {
        c = newc;
      }
    }
    return c;
  }
  
  /** get the top frame attached to the focused component. 
   * @param comp component to start with
   */
  public static final java.awt.Frame getFrame(java.awt.Component comp) {
    Component oldc = null;
    while ( ((comp != null) &&
	     (!(comp instanceof java.awt.Frame)) )
	   ) {
      oldc = comp;
      comp = comp.getParent();
      // Stops if a component reports itself as its own parent, so the walk cannot loop forever.
      if (oldc == comp)
	return null;
    }
    return (java.awt.Frame) comp;
  }

  /** get the top frame attached to the focused component. 
   * @param comp component to start with
   */
  public static final javax.swing.JFrame getJFrame(java.awt.Component comp) {
    Component oldc = null;
    while ( ((comp != null) &&
	     (!(comp instanceof javax.swing.JFrame)) )
	   ) {
      oldc = comp;
      comp = comp.getParent();
      if (oldc == comp)
	return null;
    }
    return (javax.swing.JFrame) comp;
  }

  /** get window to use for parent. 
   * @param comp component to start with
   */
  public static final java.awt.Window getWindow(java.awt.Component comp) {
    // A null component gives null instead of passing null to SwingUtilities.
    return (comp == null) ? null : SwingUtilities.getWindowAncestor(comp);
  }
  
  /**
   * Position codes for setWindowPosition. Any other value is treated as WINDOW_CENTER.
   */
  public static final int WINDOW_BOTTOM_RIGHT = 0;
  public static final int WINDOW_BOTTOM_LEFT = 1;
  public static final int WINDOW_TOP_LEFT = 2;
  public static final int WINDOW_TOP_RIGHT = 3;
  public static final int WINDOW_CENTER = 4;

  /** center a window in a screen
   */
  public static final void centerWindow(Window win) {
    setWindowPosition(win, WINDOW_CENTER);
  }

  /** set up a window position in a screen
   * @param win window to set
   * @param position one of (
   * <ul>
   * <li> WINDOW_BOTTOM_RIGHT
   * <li> WINDOW_BOTTOM_LEFT
   * <li> WINDOW_TOP_LEFT
   * <li> WINDOW_TOP_RIGHT
   * <li> WINDOW_CENTER
   * </ul>
   */
  public static final void setWindowPosition(Window win, int position) {
    java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
    // Without a toolkit the screen size is unknown, so the window is placed at a fixed 20,20.
    if( tk == null ) {
      win.setLocation( 20, 20 );
      return;
    }
    java.awt.Dimension ssz = tk.getScreenSize();
    java.awt.Dimension sz = win.getSize();
    
    // pesky code to limit frame size.
    boolean resized = false;
    // Keeps the window 30 px smaller than the screen on each axis. For example, a 1400 px wide
    // window on a 1280 px screen becomes 1250 px.
    if (sz.width > ssz.width - 30) {
      sz.width = ssz.width - 30;
      resized = true;
    }
    if (sz.height > ssz.height - 30) {
      sz.height = ssz.height - 30;
      resized = true;
    }
    if (resized)
      win.setSize(sz);

    // Each Math.max(0, ...) keeps the top-left corner on screen even if the window is larger than
    // the screen.
    switch (position) {
      case WINDOW_BOTTOM_RIGHT:
        win.setLocation(Math.max(0,ssz.width-sz.width), 
                       Math.max(0,ssz.height-sz.height));
        break;
      case WINDOW_BOTTOM_LEFT:
        win.setLocation(0, 
                       Math.max(ssz.height-sz.height,0));
        break;
      case WINDOW_TOP_LEFT:
        win.setLocation(0, 0);
        break;
      case WINDOW_TOP_RIGHT:
        win.setLocation(Math.max(0,ssz.width-sz.width), 0);
        break;
      case WINDOW_CENTER:
      default:
        // For example, on a 1280 px screen an 800 px window gets x = 640 - 400 = 240. If it would
        // overflow, the right edge is pulled 30 px in from the screen edge.
        int x = Math.max(0,ssz.width/2 - sz.width/2);
        if (x + sz.width > ssz.width)
          x = Math.max(0,ssz.width - sz.width - 30);
        int y = Math.max(0,ssz.height/2 - sz.height/2);
        if (y + sz.height > ssz.height)
          y = Math.max(0,ssz.height - sz.height - 30);
        win.setLocation(x, y);
        break;
    }
  }

  /** center a frame on another frame
   */
  public static final void setWindowPosition(Window child, java.awt.Component parent) {
    // The parent's window is preferred. If there is none, the parent component itself is used.
    Component parentComp = getWindow(parent);
    if (parentComp == null)
      parentComp = parent;
    Point pLoc;
    Dimension pSz;
    try {
      // With no parent at all, the child is centered over the whole screen.
      if (parentComp == null) {
	pLoc = new Point(0, 0);
	pSz = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
      } else {
	// getLocationOnScreen() fails when the parent is not visible, so center instead
        if (!parentComp.isVisible()) {
          setWindowPosition(child, WINDOW_CENTER);
          return;
        }
	pLoc = parentComp.getLocationOnScreen();
	pSz  = parentComp.getSize();
      }
      Dimension cSz  = child.getSize();
      
      // x is kept at 0 or more and y at 20 or more, so the child's top edge never goes above 20
      // px.
      child.setLocation(Math.max(0,pLoc.x+pSz.width/2-cSz.width/2),
			Math.max(20,pLoc.y+pSz.height/2-cSz.height/2));
    } catch (Exception e) {
      e.printStackTrace(System.err);
      setWindowPosition(child, WINDOW_CENTER);
    }
  }

  /** setup window to be packed, centered and correct size.  use other routines
   * for custom behaviour.
   */
  public static final void setupWindow(Window child) {
    // The window is packed first so its preferred size reflects its contents.
    child.pack();
    Dimension sz = child.getPreferredSize();
    setupWindow(child, sz.width, sz.height);
  }

  public static final void setupWindow(Window child, int position) {
    setupWindow(child);
    setWindowPosition(child, position);
  }

  /** setup window to be packed, centered and correct size.  use other routines
   * for custom behaviour.
   */
  public static final void setupWindow(Window child, java.awt.Component parent) {
    setupWindow(child);
    if (parent != null)
      setWindowPosition(child, parent);
    else
      setWindowPosition(child, WINDOW_CENTER);
  }

  /** setup window to be packed, centered and correct size.  use other routines
   * for custom behaviour.  width 0 or height 0 forces a pack() of the window.
   */
  public static final void setupWindow(Window child, int width, int height) {
    
    // now, find a good size
    java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
    Dimension sz = tk.getScreenSize();

    // set some minimum defaults
    sz.width = Math.max(640, sz.width);
    // A floor of 640x480 applies even on a smaller screen. 20 px is taken off the usable height.
    sz.height = Math.max(480, sz.height-20);

    // If either dimension is 0, both come from the packed preferred size, each at least 250 px.
    if ((width == 0) || (height == 0)) {
      // if width or height is 0, size from the packed preferred size.
      child.pack();
      Dimension tmpSz = child.getPreferredSize();
      width = Math.max(250, tmpSz.width);
      height = Math.max(250, tmpSz.height);
    }
    // Packing makes the window displayable and laid out before the final size is applied.
    child.pack();
    // The size is capped to the usable screen. For example, on 1024x768 the cap is 1024x748.
    child.setSize(Math.min(sz.width,width),
		 Math.min(sz.height,height));
  }

  public static final void setupWindow(Window child, int width, int height, 
				       int position) {
    setupWindow(child, width, height);
    setWindowPosition(child, position);
  }

  /** setup window to be packed, centered and correct size.  use other routines
   * for custom behaviour.
   */
  public static final void setupWindow(Window child, int width, int height, 
				int x, int y,
				java.awt.Component parent) {
    // Explicit placement happens only when both coordinates are nonzero. A window at x=0 or y=0 is
    // centered instead.
    if ((x != 0) && (y != 0)) {
      setupWindow(child, width, height, x, y) ;
    } else {
      // we center this based on the owner
      if (parent != null)
	setupWindow(child, width, height, parent);
      else
	setupWindow(child, width, height, WINDOW_CENTER);
    }
  }

  public static final void setupWindow(Window child, int width, int height, 
				int x, int y) {
    setupWindow(child, width, height);
    // The location is applied as given, with no clamping to the screen.
    child.setLocation(x,y);
  }

  public static final void setupWindow(Window child, int width, int height, 
				java.awt.Component parent) {
    setupWindow(child, width, height);
    setWindowPosition(child, parent);
  }


  /*************************************************************
   * draw utility methods
   *************************************************************/

  public static final void drawHashOverArea(Graphics2D g, 
                                            Paint col,
                                            int x, int y,
                                            int width, int height) {
    final int slashW = 3;
    // A parallelogram slanting at 45 degrees: 3 px wide at the top and shifted right by height at
    // the bottom. Only the first 4 points are used.
    final Polygon warningPoly = new Polygon(new int[]{0, slashW, height+slashW, height, 0},
                                       new int[]{0, 0, height, height, 0}, 4);
    final Shape prevClip = g.getClip();
    final Paint prevPaint = g.getPaint();

    // clipRect intersects with the existing clip, so stripes never go outside the caller's clip or
    // the given area.
    g.clipRect(x, y, width, height);
    g.setPaint(col);
    // Starts one height to the left, so a stripe whose bottom reaches the area's left edge is
    // still drawn.
    int xshift = x - height;
    // Stripes repeat every 6 px, giving 3 px of paint and a 3 px gap.
    final int slashIncrement = slashW*2;

    g.translate(xshift, y);
    while (xshift <= x + width) {
      g.fill(warningPoly);
      g.translate(slashIncrement, 0);
      xshift += slashIncrement;
    }
    // xshift now equals the total x translation applied, so this undoes it exactly.
    g.translate(-xshift,-y);
    // The caller's clip and paint are restored so the hashing leaves no state behind.
    g.setClip(prevClip);
    g.setPaint(prevPaint);
  }
}
