/*
 * Paints a shadow by building a gradient of progressively darker colors from the background of the
 * nearest opaque ancestor. It fills the inset area with that background, then draws one line per
 * shade along each edge and concentric quarter arcs at the four corners. Each paint first calls
 * initShades, which rebuilds the gradient only when the background color has changed. The main
 * method opens two demo frames, one with this border and one with PaperBorder.
 */
package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;

/**
 * A border that draws a soft shadow around the component.
 */
public class ShadowBorder extends AbstractBorder
{
  private Image top = null;
  private Image topLeft = null;
  private Image topRight = null;
  private Image left = null;
  private Image right = null;
  private Image bottomLeft = null;
  private Image bottom = null;
  private Image bottomRight = null;

  private Insets insets;

  /**
   * After initShades runs, index 0 holds the background color, each later entry is darker, and the
   * array is trimmed to the shades actually built.
   */
  private Color[] shades = new Color[10];
  private Color bgColor = null;

  private int topLeftHeight = 0;
  private int topRightHeight = 0;

  public ShadowBorder() {
    this(1, 10, 10, 10);
  }

  public ShadowBorder(int top, int left, int bottom, int right) {
    insets = new Insets(top, left, bottom, right);
  }

  public ShadowBorder(Insets insets) {
    this(insets.top, insets.left, insets.bottom, insets.right);
  }

  public Insets getBorderInsets(Component c){
    // The clone returned means callers cannot change the stored insets.
    return (Insets) insets.clone();
  }

  public Insets getBorderInsets(Component c, Insets aInset) {
    aInset.bottom = insets.bottom;
    aInset.top = insets.top;
    aInset.left = insets.left;
    aInset.right = insets.right;
    return aInset;
  }

  public boolean isBorderOpaque() { return false; }

  private final boolean initShades(Component comp) {
    // find a non-transparent parent
    Component parent = comp.getParent();
    // The walk stops at the first opaque JComponent or at any parent that is not a JComponent,
    // such as a window, and that component's background is used.
    while(parent != null && parent instanceof JComponent &&
        !((JComponent)parent).isOpaque()) {
      parent = parent.getParent();
    }

    Color c;
    if(parent == null) {
      c = comp.getBackground();
    }
    else {
      c = parent.getBackground();
    }

    // no background color available
    if(c == null) { return false; }

    // use white for Apple look and feel colors
    if(c.getClass().getName().startsWith("apple.laf")) {
      c = Color.white;
    }

    if(bgColor == null || !c.equals(bgColor)) {
      bgColor = c;
      // Each step subtracts one twentieth of the starting channel value, never going below 0.
      // Starting from (200,200,200), the step is 10, giving shades 200, 190, and so on down to
      // 120.
      int rInc = c.getRed()/20;
      int gInc = c.getGreen()/20;
      int bInc = c.getBlue()/20;
      int numShades = 0;
      shades = new Color[10];
      for(int i=0; i<shades.length-1; i++) {
        numShades++;
        shades[i] = c;
        c = new Color(Math.max(0, c.getRed()-rInc),
            Math.max(0, c.getGreen()-gInc),
            Math.max(0, c.getBlue()-bInc));
        if((c.getRGB() & 0xFFFFFF) == 0xFFFFFF) {
          break;
        }
      }

      // The loop runs at most length-1, that is 9, times, so this condition always holds and the
      // trailing null slot is dropped.
      if(numShades < shades.length) {
        Color[] newShades = new Color[numShades];
        System.arraycopy(shades, 0, newShades, 0, numShades);
        shades = newShades;
      }

    }

    return true;
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int width,
                          int height)  {
    initShades(c);

    // draw background rect (to erase border)
    g.setColor(bgColor);
    g.fillRect(0, 0, width, insets.top);
    g.fillRect(0, 0, insets.left, height);
    g.fillRect(0, height-insets.bottom, width, insets.bottom);
    g.fillRect(width-insets.right, 0, insets.right, height);

    // Lines run from the darkest shade at the inner edge outward. With the default top inset of 1
    // and 9 shades, ly is y+1-1+9-1 = y+8, so the side lines start below the top corners.
    int lx = x + insets.left - 1;
    int ly = y + insets.top - Math.min(insets.top, shades.length) + shades.length - 1;
    int ll = y+height-insets.bottom;

    for(int i=shades.length-1; i>=0; i--) {
      g.setColor(shades[i]);
      g.drawLine(lx, ly, lx, ll);
      lx--;
    }

    lx = x+width-insets.right;
    ll = y+height-insets.bottom;

    for(int i=shades.length-1; i>=0; i--) {
      g.setColor(shades[i]);
      g.drawLine(lx, ly, lx, ll);
      lx++;
    }

    lx = x+insets.left;
    ly = y+height-insets.bottom;
    ll = x+width-insets.right;

    for(int i=shades.length-1; i>=0; i--) {
      g.setColor(shades[i]);
      g.drawLine(lx, ly, ll, ly);
      ly++;
    }

    lx = x+insets.left;
    ly = y+insets.top-1;
    ll = x+width-insets.right;

    // With a top inset of 1, ly starts at y, so this loop draws no lines.
    for(int i=shades.length-1; i>=0 && ly > y; i--) {
      g.setColor(shades[i]);
      g.drawLine(lx, ly, ll, ly);
      ly--;
    }

    Shape oldClip = g.getClip();

    // Each arc is one pixel smaller in radius and shifted inward by one pixel, going from the
    // lightest shade at the outside to the darkest inside.
    lx = x + insets.left - shades.length;
    ly = y + height - insets.bottom - shades.length - 1;
    ll = shades.length;
    for(int i=0; i<shades.length; i++) {
      g.setColor(shades[i]);
      g.drawArc(lx, ly, ll*2, ll*2, 180, 90);
      lx++;
      ly++;
      ll--;
    }

    ll = shades.length;
    lx = x + Math.max(0, insets.left-ll);
    ly = y + insets.top - Math.min(insets.top, ll);
    // The clip keeps the upper-left arcs inside the left inset strip, and it is restored
    // afterwards so it does not cut off later drawing.
    g.clipRect(lx, ly, insets.left-1, ll-1);

    for(int i=0; i<shades.length; i++) {
      g.setColor(shades[i]);
      g.drawArc(lx, ly, ll*2, ll*2, 90, 90);
      lx++;
      ly++;
      ll--;
    }

    g.setClip(oldClip);

    lx = x + width - insets.right - shades.length - 1;
    ly = y + height - insets.bottom - shades.length - 1;
    ll = shades.length;
    for(int i=0; i<shades.length; i++) {
      g.setColor(shades[i]);
      g.drawArc(lx, ly, ll*2, ll*2, 270, 90);
      lx++;
      ly++;
      ll--;
    }

    ll = shades.length;
    lx = x + width - insets.right - ll - 1;
    ly = y + insets.top - Math.min(insets.top, ll);
    // The clip confines the upper-right arcs to the right inset strip, in the same way as for the
    // upper-left corner.
    g.clipRect(x + width - insets.right, ly, insets.right-1, ll-1);

    for(int i=0; i<shades.length; i++) {
      g.setColor(shades[i]);
      g.drawArc(lx, ly, ll*2, ll*2, 0, 90);
      lx++;
      ly++;
      ll--;
    }

    g.setClip(oldClip);
  }

  public static void main(String[] argv) {
    JFrame f = new JFrame("shadow border");
    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JLabel("hello"), AwtUtil.getConstraints(0,0,1.0f,1.0f,1,1,true,true));
    p.add(new JLabel("world"), AwtUtil.getConstraints(0,1,1.0f,1.0f,1,1,true,true));
    p.setBorder(new ShadowBorder());
    f.getContentPane().add(p);
    f.setSize(300, 300);
    f.setLocation(0, 330);
    f.setVisible(true);

    JFrame f1 = new JFrame("paper border");
    JPanel p1 = new JPanel(new GridBagLayout());
    p1.add(new JLabel("hello"), AwtUtil.getConstraints(0,0,1.0f,1.0f,1,1,true,true));
    p1.add(new JLabel("world"), AwtUtil.getConstraints(0,1,1.0f,1.0f,1,1,true,true));
    p1.setBorder(new PaperBorder(true, p1));
    f1.getContentPane().add(p1);
    f1.setSize(300, 300);
    f1.setLocation(0, 30);
    f1.setVisible(true);
  }

}
