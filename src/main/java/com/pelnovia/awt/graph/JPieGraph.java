package com.pelnovia.awt.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

/**
 * A component for drawing pie graphs.
 */

public class JPieGraph
  extends JGraph
{
  protected int leftMargin   = 20;
  protected int rightMargin  = 20;
  protected int topMargin    = 20;
  protected int bottomMargin = 20;
  
  /**
   * set the data model for the graph
   */
  public void setModel(PieGraphModel model) {
    super.setNewModel(model);
  }
  
  /**
   * paint the graph in a graphics context. The entire panel 
   * used (or <code>width</code> and <code>height</code> 
   * pixels) is cleared.
   */
  public synchronized void drawGraph(Graphics g, int width, int height, boolean printing) {
    if (g == null) return;
    // fill white background
    g.setColor(Color.white);
    g.fillRect(0, 0, width, height);

    if (model == null) return;
    
    boolean isThreeD = model.isThreeD();
    
    PieGraphModel thisModel = (PieGraphModel) model;
    int numDataSets = thisModel.getDataSetCount();

    g.setColor(Color.white);
    g.fillRect(0, 0, width, height);

    // remove all balloon help items - the current ones will be out of date
    if (!printing) removeAllBalloonHelpItems();

    // Balloon help was already cleared above, so an empty model leaves no stale hover areas.
    if (numDataSets <= 0) return;
      
    double total = 0;

    leftMargin   = 10;
    topMargin    = 10;
    bottomMargin = 20;
    rightMargin  = 20;

    int depth = 15;
    if (!isThreeD) {
      depth = 1;
    }
    
    int diameter;
    // The pie is square and sized by the smaller side; the leftover space goes to the right or
    // bottom margin. A 400x300 area gives a diameter of 300 - 30 = 270 and a right margin of 400 -
    // 280 = 120.
    if (width > height) {
      diameter     = height - (topMargin + bottomMargin);
      rightMargin  = width - (diameter + leftMargin);
    } else {
      diameter     = width - (leftMargin + rightMargin);
      bottomMargin = height - (diameter + topMargin);
    }
    
    // add up the values of all data sets
    for (int i = 0; i < numDataSets; i++) {
      total += thisModel.getDataSetValue(i, 0);
    }
    
    int  radius = diameter / 2;
    int  border = 0;
    
    // The center is taken before the depth shift, so it belongs to the top face used for balloon
    // help.
    Point center = new Point(leftMargin + border + radius, topMargin  + border + radius);

    // Start the stack depth pixels down and right. The paired changes keep the arc box size equal
    // to the diameter.
    topMargin    += depth;
    leftMargin   += depth;
    bottomMargin -= depth;
    rightMargin  -= depth;

    // get a color array for all colors
    Color[] fillColors = new Color[numDataSets];
    Color[] darkColors = new Color[numDataSets];
    Color[] brightColors = new Color[numDataSets];
    for (int i = 0; i < numDataSets; i++) {
      Color thisColor = thisModel.getDataSet(i).getColor();
      fillColors[i] = thisColor;

      Color darkerColor = new Color(Math.max(thisColor.getRed()-50,0), 
                                    Math.max(thisColor.getGreen()-50,0), 
                                    Math.max(thisColor.getBlue()-50,0));
      darkColors[i] = darkerColor;
      Color brighterColor =  new Color(Math.min(thisColor.getRed()+ 50, 255), 
                                       Math.min(thisColor.getGreen() + 50, 255), 
                                         Math.min(thisColor.getBlue() + 50, 255));
      brightColors[i] = brighterColor;

    }
    
    // Layers are drawn from the bottom up, moving one pixel up and left each time. Side layers use
    // the dark color and the last layer is the top face. A flat pie has depth 1, so only the top
    // face is drawn.
    for (int j = 0; j < depth; j++) {
      // In Graphics arc angles, -180 is the 9 o'clock position; slices run counterclockwise from
      // there.
      double angle = -180;  
      
      for (int i = 0; i < numDataSets; i++) {
        double thisValue =  ((PieGraphDataSet)thisModel.getDataSet(i)).getValue(0);
        if (j < depth - 1) {
          g.setColor (darkColors[i]);
        } else {
          g.setColor (fillColors[i]);
        }

        // Share of a full circle in degrees: 25 out of a total of 100 gives 90.
        double arcSize = thisValue / total * 360;

        // Both the start and the size are truncated, so one extra degree covers the gap. For
        // example, 33.6 and 50.8 become 33 and 51.
        g.fillArc(leftMargin + border, topMargin + border, width - (rightMargin + leftMargin + border * 2), height - (bottomMargin + topMargin + border * 2), (int)angle, (int) arcSize + 1);  

        if (j == 0 || j == depth-1) {
          g.setColor(brightColors[i]);
          g.drawArc(leftMargin + border, topMargin + border, width - (rightMargin + leftMargin + border * 2), height - (bottomMargin + topMargin + border * 2), (int)angle, (int) arcSize);
        }
        if (j == depth -1) { 
          // this is so complicated because we don't really want an arc, but a polygon here
          // that can keep from going out of the bounds of a tight arc drawing.
          double angleInRad = 0;
          int numNeeded = 2;
          // The polygon needs one point every 5 degrees, plus the center and the final edge point.
          // A 90 degree slice needs 2 + 18 = 20 points.
          for (int p = 0; p < arcSize ; p+=5) {
            numNeeded++;
          }

          int[] xPoints = new int[numNeeded];
          int[] yPoints = new int[numNeeded];
          xPoints[0] = center.x;
          yPoints[0] = center.y;
          int ptr = 0;
          for (int p = 1; p < numNeeded-1; p++) {
            angleInRad = ((int) angle + ptr)/ 180.0 * Math.PI;
            xPoints[p] = center.x + (int) (radius * Math.cos(angleInRad));
            // Screen y grows downward, so the sine is negated to match the counterclockwise arc
            // angles.
            yPoints[p] = center.y +(int) ((-1) * (radius * Math.sin(angleInRad)));
            ptr+=5;
          }
          angleInRad = ((int) angle + (int) arcSize) /180.0 * Math.PI;
          xPoints[numNeeded-1] = center.x + (int) (radius * Math.cos(angleInRad));
          yPoints[numNeeded-1] = center.y +(int) ((-1) * (radius * Math.sin(angleInRad)));
          if (!printing) addBalloonHelpArea(new BalloonHelp(thisModel.getDataSet(i), new Polygon(xPoints, yPoints, xPoints.length), new Dimension(width, height)));
        }
        // The unrounded angle is carried forward so truncation errors do not add up across slices.
        angle += arcSize;
      }
      topMargin--;
      leftMargin--;
      bottomMargin++;
      rightMargin++;
    }
    bottomMargin -= depth;
    rightMargin -= depth;
  }

  public Dimension getPreferredSize() {
    return new Dimension(200, 200);
  }
  
  public Dimension getMinimumSize() {
    return new Dimension(150, 150);
  }
  
  /**
   * create a new pie graph with the given graph data model.
   */
  public JPieGraph(PieGraphModel model) {
    super(model);
  }
}
