/*
 * Shows text in a transparent, borderless text area inside a GridBagLayout panel and sizes the
 * panel from an estimate rather than from the text area. The estimate assumes about 50 characters
 * per line and takes the larger of that count and the number of explicit lines. Width is then
 * clamped to 200–600 pixels. setText replaces the text and revalidates the panel and its parent so
 * layouts take up the new estimate.
 */
package com.pelnovia.awt;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A panel that shows read-only text, word-wrapped over multiple lines, in the label font.
 */
public class JTextPanel
extends JPanel
{
  private JTextArea textArea = new JTextArea();
  
  /** construct a new JTextPanel */
  public JTextPanel(String text) {
    super(new GridBagLayout());
    textArea.setBorder(null);
    textArea.setOpaque(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setFont(new JLabel(" ").getFont());
    textArea.setEditable(false);
    setRequestFocusEnabled(false);
    add(textArea, AwtUtil.getConstraints(0,0,1.0f,1.0f,1,1,true,true));
    setText(text);
  }
  
  public Dimension getMinimumSize() {
    // Minimum equals preferred, so a layout cannot shrink the panel below the estimated text size.
    return getPreferredSize();
  }
  
  public Dimension getPreferredSize() {
    Font f = getFont();
    FontMetrics fm = f==null ? null : getFontMetrics(f);
    String text = textArea.getText();
    // For example, 120 characters with no newline give max(1, ceil(2.4)) = 3 lines.
    int numLines = Math.max(
      countChars(text, '\n')+1,
      (int)Math.round(Math.ceil(text.length()/50.0))
    );
    int width = 300, lineHeight = 23;
    int height;
    if (fm == null) {
      // Without metrics, a 20-character text gives max(300, 140) = 300 pixels wide and 23-pixel
      // lines.
      width = Math.max(width, Math.min(text.length(), 50) * 7);
      height = numLines * lineHeight;
    }
    else {
      // The line height is the panel font's maximum ascent plus maximum descent plus 4 pixels of
      // padding.
      lineHeight = fm.getMaxAscent() + fm.getMaxDescent() + 4;
      if (lineHeight==0) {
        lineHeight = 25;
      }
  	  if (text.length()>50) {
        // Long text is measured on its first 50 trimmed characters plus a 20-pixel margin.
        width = fm.stringWidth(text.trim().substring(0, Math.min(50, text.trim().length())))+20;
      } else {
        width = fm.stringWidth(text)+4;
      }
  	  height = numLines * lineHeight;
    }
    width = minmax(200, width, 600);
    height = Math.max(lineHeight, height);
    return new Dimension(width, height);
  }
  
  private static final int countChars(String s, char c) {
    int count = 0;
    for (int i=s.length()-1;i>=0;i--) {
      if (s.charAt(i)==c) {
        count++;
      }
    }
    return count;
  }
  
  private static final int minmax(int min,int val,int max) {
    if (val<min) {
      return min;
    }
    if (val>max) {
      return max;
    }
    return val;
  }
  
  public void setText(String text) {
    textArea.setText(text);
    // The caret is reset to 0 so the area shows the start of the text, and the parent is
    // revalidated because the panel's preferred size may have changed.
    textArea.setCaretPosition(0);
    validate();
    Container c;
    if ((c = getParent()) != null) {
      c.validate();
    }
  }
      
}
