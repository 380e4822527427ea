package com.pelnovia.awt;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/** A simple JLabel with an underline line at the bottom of it. */
public class JUnderlineLabel extends JLabel {
  /** Controls whether or not the underline should be painted. */
  private boolean drawUnderline = true;

  /** Construct a JLabel with the given string, icon, and alignment. */
  public JUnderlineLabel(String text, Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
  }

  /** Construct a JLabel with the given string and horizontal alignment. */
  public JUnderlineLabel(String text, int horizontalAlignment) {
    super(text, horizontalAlignment);
  }

  /** Construct a JLabel object with the given text. */
  public JUnderlineLabel(String text) {
    super(text);
  }

  /** Sets whether or not this label should draw a line at the bottom. */
  public void setDrawUnderline(boolean drawUnder) {
    this.drawUnderline = drawUnder;
  }

  /** Paints the label and the line. */
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    // Drawn after the label paints, so the line sits on top of the content. It uses the bottom
    // pixel row in the foreground colour.
    if (drawUnderline) {
      int width = getWidth();
      int height = getHeight();
      // A zero-sized label has nothing to draw on.
      if ((width > 0) && (height > 0)) {
        g.setColor(getForeground());
        g.drawLine(0, height - 1, width, height - 1);
      }
    }
  }
}
