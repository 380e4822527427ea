package com.pelnovia.awt.graph;

import com.pelnovia.awt.GIFEncoder;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JComponent;

/**
 * Widget for drawing a graph of some sort.
 * You can also mark up the graph with balloon help so
 * the viewer can zero in on different aspects of it easily.
 */
public abstract class JGraph extends JComponent implements
  MouseMotionListener, MouseListener {
  /**
   * An array of balloon help objects that pop up when the user
   * hovers over the appropriate part of the graph
   */
  private BalloonHelp[] balloons = new BalloonHelp[0];

  /**
   * The image holding the graph plus any balloon help currently shown
   */
  private Image bufferImage = null;

  /**
   * An image holding the drawing of the graph itself
   */
  protected Image graphImage = null;

  /**
   * The size of the component we're drawing into
   */
  protected Dimension graphSize = null;

  /**
   * The graphics context of the graph image
   */
  protected Graphics bufferG;

  /**
   * The last mouse position
   */
  private Point mousePosition = null;

  /**
   * If true, then we've got balloon-help, else we don't
   */
  private boolean balloonHelpEnabled = true;

  /**
   * True if the drawing is dirty
   */
  private boolean dirty = true;

  /**
   * the model from which the data comes that is drawn in the graph
   */
  protected GraphModel model;

  /**
   * Sets the new model and forces a redraw
   * 
   * @param model the new model
   */ 
  protected void setNewModel(GraphModel model) {
    // The stored model is drawn immediately, provided the component already has a size.
    this.model = model;
    renderGraph();
  }

  /**
   * Write out a GIF version of this graph
   * @param os Where to write it to
   */
  public synchronized void writeGIF(OutputStream os)
    throws AWTException, IOException {
    // While the pointer is over the graph this writes the last composed buffer, so a balloon
    // currently on screen is included. renderGraph must have run first.
    new GIFEncoder(mousePosition == null ? graphImage : bufferImage).Write(os);
  }

  /**
   * Writes the graph with every balloon's text above it, one column per balloon. Each column is as
   * wide as the longest line plus 10 px.
   */
  public synchronized void writeGIFWithInfo(OutputStream os)
    throws AWTException, IOException {
    // Determine the number of lines of balloon help
    int maxLines = 0;
    // Determine the length of the longest string of text
    int maxLength = 0;

    FontMetrics metrics = bufferG.getFontMetrics();
        
    for (int i = 0; i < balloons.length; i++) {
      maxLines = Math.max(maxLines, balloons[i].helpText.length);
      for (int j = 0; j < balloons[i].helpText.length; j++)
          maxLength = Math.max(maxLength, metrics.stringWidth(balloons[i].helpText[j]));
    }
    int leading = 4;
    int colSep = 10;
    int ySec = 2;
    // Add this much space between the text and the graph
    int hSep = 2;
    
    int leftSide = 10;
    int rightSide = 10;
    
    // Create a custom image
    Image img = createImage(Math.max(graphSize.width, leftSide
      + rightSide
      + (maxLength + colSep) * balloons.length), graphSize.height
      + ((leftSide
        + rightSide
        + (maxLines) * (leading + metrics.getMaxAscent() + metrics.getMaxDescent())
      )));

    Graphics g = img.getGraphics();

    // Paint the balloon help to the new gif, one column per balloon
    int currX = leftSide;
    for (int i = 0; i < balloons.length; i++) {
      int currY = metrics.getMaxDescent()
        + metrics.getMaxAscent()
        + ySec;
      for (int j = 0; j < balloons[i].helpText.length; j++) {
        g.setColor(balloons[i].dataSetColor);
        g.drawString(balloons[i].helpText[j], currX, currY);
        currY += metrics.getMaxAscent()
          + metrics.getMaxDescent() + leading;
      }
      currX += maxLength + colSep;
    }

    // Paint the graph into the new GIF
    g.drawImage(mousePosition == null ? graphImage : bufferImage, 0, ySec + hSep
      + (maxLines * (metrics.getMaxAscent()
        + metrics.getMaxDescent() + leading)), null);
    new GIFEncoder(img).Write(os);
  }

  /**
   * Sets whether the balloon help is enabled and forces a redraw
   * 
   * @param enabled true if the balloon help is enabled, false if it isn't
   */
  public void setBalloonHelpEnabled(boolean enabled) {
    this.balloonHelpEnabled = enabled;
    // this is a spot that will get called before the graph is initialized
    if (bufferImage != null)
      // don't bother redrawing, it hasn't been drawn yet!
      renderGraph();
  }

  /**
   * Invoked by the AWT when the size or location of our component
   * change.
   */
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    // Recording the size here is what allows renderGraph to draw; until then the size is 0x0.
    graphSize = getSize();
    renderGraph();
  }

  /**
   * Forces an explicit redraw of the graph
   */
  public final synchronized void renderGraph() {
    // A zero size means the component has not been laid out, so there is nothing to render into.
    if (graphSize.width <= 0 || graphSize.height <= 0)
      // Not ready to render yet
      return;

    graphImage = createImage(graphSize.width, graphSize.height);
    
    Graphics g;
    // createImage returns null while the component is not displayable.
    if (graphImage == null)
      return;
    else
      g = graphImage.getGraphics();

    // Kept so writeGIFWithInfo can measure text with the same font.
    bufferG = g;
    // clear off the old graph
    super.paint(bufferG);
    drawGraph(bufferG, graphSize.width, graphSize.height, false);
    // The overlay buffer starts as a copy of the plain graph; update redraws it with the balloon
    // on top.
    bufferImage = createImage(graphSize.width, graphSize.height);
    bufferImage.getGraphics().drawImage(graphImage, 0, 0, null);

    repaint();
  }

  /**
   * Draws the entire graph
   * 
   * @param graphics the graphics context to draw into
   * @param width the width of the window
   * @param height the height of the window
   * @param keepBalloonHelp true if we should keep the balloon help
   *      information and not throw it out and start with a clean slate
   */
  public abstract void drawGraph(Graphics graphics, int width, int height, boolean keepBalloonHelp);

  /**
   * Adds a new balloon help area
   *
   * @param newBalloonHelp the new balloon help area to add
   */
  protected void addBalloonHelpArea(BalloonHelp newBalloonHelp) {
    // Create a new list of balloon help
    BalloonHelp[] newList = new BalloonHelp[balloons.length + 1];
    // Copy the old balloon help objects into the new list
    System.arraycopy(balloons, 0, newList, 1, balloons.length);
    // New areas go first. update shows only the first match, so the most recently added area wins
    // where areas overlap.
    newList[0] = newBalloonHelp;
    // Now use the new set
    balloons = newList;
  }

  /**
   * Removes all balloon help items currently told to the graph
   */
  protected void removeAllBalloonHelpItems() {
    // Replaced rather than cleared, so an array already handed out is left unchanged.
    balloons = new BalloonHelp[0];
  }

  /**
   * Invoked when the mouse is clicked.  Empty because we're not
   * using this for anything
   * 
   * @param ev the user's mouse click
   */
  public void mouseClicked(MouseEvent ev) {
  }

  /**
   * Invoked when the mouse is pressed.  Empty because we're not
   * doing anything here
   * 
   * @param ev the mouse press in question
   */
  public void mousePressed(MouseEvent ev) {
  }

  /**
   * Invoked when the mouse button is released.  Empty
   * because we're not using this for anything
   * 
   * @param ev the mouse release
   */
  public void mouseReleased(MouseEvent ev) {
  }

  /**
   * Records the mouse position and redraws so the balloon help follows it
   * 
   * @param ev the mouse movement that caused this
   */
  public void mouseMoved(MouseEvent ev) {
    if (!balloonHelpEnabled)
      return;
    mousePosition = ev.getPoint();
    repaint();
  }

  /**
   * Records the mouse position while dragging and redraws
   * 
   * @param ev the mouse drag that caused this
   */
  public void mouseDragged(MouseEvent ev) {
    if (!balloonHelpEnabled)
      return;
    mousePosition = ev.getPoint();
    repaint();
  }

  /**
   * Records the mouse position when it enters the graph and redraws
   * 
   * @param ev the mouse event that caused this
   */
  public void mouseEntered(MouseEvent ev) {
    if (!balloonHelpEnabled)
      return;
    mousePosition = ev.getPoint();
    repaint();
  }

  /**
   * Removes any proffered balloon help when the user moves the
   * mouse outside the graph.
   *
   * @param ev the mouse event that caused this
   */
  public void mouseExited(MouseEvent ev) {
    if (!balloonHelpEnabled)
      return;
    // A null position makes update show the plain graph, which removes any balloon.
    mousePosition = null;
    // this forces the component to redraw without balloon help
    repaint();
  }

  /**
   * Called by the AWT; simply delegates to update() since the
   * graph is already double buffered
   */
  public final void paint(Graphics g) {
    update(g);
  }

  /**
   * Draws the Graph component on the screen
   * 
   * @param g the graphics context
    */
  public final void update(Graphics g) {
    // Rendering is lazy. If it still cannot happen (no size or not displayable), nothing is
    // painted.
    if (graphImage == null || bufferImage == null) {
      renderGraph();
      if (graphImage == null || bufferImage == null)
        return;
    }
    if (mousePosition != null) {
      Graphics bufG = bufferImage.getGraphics();
      // Draw the old buffer
      bufG.drawImage(graphImage, 0, 0, null);
      if (balloonHelpEnabled)
        // Display the balloon help
        for (int i = 0; i < balloons.length; i++) {
          // At most one balloon is shown, the first whose area contains the mouse.
          if (balloons[i].isMouseInside(mousePosition)) {
              balloons[i].handleMouseInside(bufG, mousePosition.x, mousePosition.y);
              break;
          }
        }
      // Bitblt to the specified graphics context
      g.drawImage(bufferImage, 0, 0, null);
    } else
      // Bitblt to the specified graphics context
      g.drawImage(graphImage, 0, 0, null);
  }
  public Dimension getPreferredSize() {
    return new Dimension(300, 300);
  }

  /**
   * Creates the graph widget matching the type of the given model,
   * or null if the model type is not supported
   */
  public static JGraph constructGraph(GraphModel graphModel) {
    // Returns null for any other model type.
    if (graphModel instanceof BarGraphModel)
      return new JBarGraph((BarGraphModel) graphModel);
    else if (graphModel instanceof PieGraphModel)
      return new JPieGraph((PieGraphModel) graphModel);
    else if (graphModel instanceof LineGraphModel)
      return new JLineGraph((LineGraphModel) graphModel);
    return null;
  }

  public JGraph(GraphModel model) {
    this.model = model;
    setBackground(Color.white);
    // Starting at 0x0 makes renderGraph a no-op until setBounds gives a real size.
    graphSize = new Dimension(0,0);
    // The component listens to its own mouse events to drive the balloon help.
    addMouseListener(this);
    addMouseMotionListener(this);
    setBackground(Color.white);
    setOpaque(true);
    repaint();
  }
}
