package com.pelnovia.awt.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;

// a panel used to draw the key for the graph itself
public class KeyPanel
extends JComponent
{
  protected Vector dataSets;
  
  // helps with double buffering
  protected Image graphImage   = null;
  protected Dimension graphSize = null;
  protected Graphics bufferG = null;
  private Font origFont = null;
  
  /**
   * override setBounds to set the size of the component.
   */
  public void setBounds(int x, 
                        int y, 
                        int width, 
                        int height) {

    super.setBounds(x, y, width, height);
    
    // Read the size after super.setBounds so the buffer matches the new bounds.
    graphSize  = getSize();
    renderKey();
  }
  
  /**
   * add a new data set to this key
   */
  public void addDataSet(GraphDataSet dataSet) {
    dataSets.addElement(dataSet);
    renderKey();
  }
  
  /**
   * initialize the key from the data set
   */
  public void setDataSets(GraphModel m) {
    dataSets.removeAllElements();
    for (int i = 0; i < m.getDataSetCount(); i++) {
      dataSets.addElement(m.getDataSet(i));
    }
    renderKey();
  }
  
  public final synchronized void renderKey() {
    if (graphSize.width <= 0 || graphSize.height <= 0) return;

    if (bufferG != null) {
      bufferG.dispose();
      bufferG = null;
    }
    // createImage returns null while the component is not displayable; update retries later.
    graphImage = createImage(graphSize.width, graphSize.height);
    if (graphImage == null) return;

    bufferG =  graphImage.getGraphics();
    // Always try the multi-column layout first; drawKey falls back on its own.
    drawKey(bufferG,     graphSize.width, graphSize.height, true);
  }

  public void drawKey(Graphics g, int width, int height, boolean multiColumns) {
 
    g.setColor(getBackground());
    g.fillRect(0, 0, width, height);

    Font f = getFont();
    // The font at the start of this render is kept so the shrinking fallback below can restore it.
    if (origFont == null) origFont = f;
    g.setFont(f);
    FontMetrics fm = g.getFontMetrics();
    
    String[] details;
    GraphDataSet dataSet;
    int x = 5, y = fm.getMaxAscent() + fm.getMaxDescent() + 1, longest = 0;

    for (Enumeration e = dataSets.elements(); e.hasMoreElements(); ) {
      dataSet = (GraphDataSet) e.nextElement();
      String labels[];
      if (multiColumns) {
        details = dataSet.getDetails();
        int len = (details == null ? 0 : details.length);
        // With multiple columns, each entry lists its name and then its detail lines. Null details
        // give the name only.
        labels = new String[1 + len];
        labels[0] = dataSet.getName();
        if (details != null)
          System.arraycopy(details, 0, labels, 1, details.length);
      } 
      else {
        labels = new String[] { dataSet.getName() };
      }
      int shade = -1;
      for (int j = 0; j < labels.length; j++) {
        g.setColor(dataSet.getColor());
        // A 5 pixel swatch, one line tall, is drawn beside every row, detail rows included.
        g.fillRect(x, y - (fm.getMaxAscent() + fm.getMaxDescent() + 1) + 2, 5, fm.getMaxAscent() + fm.getMaxDescent() + 1);
        if (shade < 0) {
          g.setColor(Color.black);
        } else {
          g.setColor(Color.darkGray);
        }
        // Detail rows are indented 12 pixels, against 7 for the name.
        int this_x = (j == 0 ? 7 : 12);
        g.drawString(labels[j], x + this_x, y);
        longest = Math.max(longest, (this_x + fm.stringWidth(labels[j])));
        y += fm.getMaxAscent() + fm.getMaxDescent() + 1;
        // Wrap to a new column once less than one line height remains.
        if (y > height - (fm.getMaxAscent() + fm.getMaxDescent() + 1)) {
          // start a new column
          x += longest + 5;
          y = fm.getMaxAscent() + fm.getMaxDescent() + 1;
          // Whether the next column fits is judged by the width of the column just filled. The
          // fallback order is: multi-column, then a single column in the original font, then a
          // font one point smaller per pass, down to 4 points. A 12 point font can step through
          // 11, 10 and so on. Each retry redraws from scratch and the outer call returns.
          if (x + longest > width && (f.getSize() > 4 || multiColumns)) {
            if (multiColumns) {
              // fall back to a single column key with the original font
              setFont(origFont);
              drawKey(g, width, height, false);
              return;
            } else {
              // install the smaller font
              setFont(new Font(f.getName(), f.getStyle(), f.getSize() - 1));
              drawKey(g, width, height, multiColumns);
              return;
            }
          }
          longest = 0;
        }
      }
      y += 3;
    }
    
    // install the original font back in case we 
    // changed it for multi-Columns
    setFont(origFont);
    origFont = null;

    this.repaint();    
  }

  /**
   * remove all key items - this doesn't do any repainting, 
   * and assumes that this key panel will be drawn to shortly 
   * thereafter
   */
  public void removeAllKeyItems() {
    System.err.println("removing key items"); 
    Thread.currentThread().dumpStack();
    dataSets.removeAllElements();
    renderKey();
  }
  
  public void paint(Graphics g) {
    // Both paint and update only copy the buffered image, which covers the whole area.
    update(g);
  }
  
  /**
   * update this component and repaint the new graph image
   */
  public synchronized void update(Graphics g) {
    // Rendering is retried here when earlier attempts could not create an image.
    if (graphImage == null) renderKey();
    if (graphImage != null) g.drawImage(graphImage, 0, 0, null);
  }
  
  public KeyPanel() {
    setBackground(Color.white);
    
    // A zero size makes renderKey do nothing until setBounds gives real bounds.
    graphSize  = new Dimension(0, 0);
    setOpaque(true);
    dataSets = new Vector();
    
    repaint();
  }
}
