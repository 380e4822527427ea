package com.pelnovia.awt.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;

/**
 * A component for drawing line graphs.
 */

public class JLineGraph
extends JGraph
{
  protected int leftMargin         = 80;     // pixels to leave at left of graph
  protected int rightMargin        = 40;     // pixels to leave at right of graph
  protected int topMargin          = 10;     // pixels to leave at top of graph
  protected int bottomMargin       = 30;     // pixels to leave at bottom of graph
  protected int graphDepth         = 10;     // 10 pixels deep used in 3D graphs
  protected int lineWidth          = 1;      // how many pixels wide are the lines in the graph?
  protected int threeDXOffset      = 3;      // how far to offset in x axis direction in a 3D graph
  protected int threeDYOffset      = 2;      // how far to offset in y axis direction in a 3D graph

  private boolean showShadow       = true;

  /**
   * set the data model for the graph
   */
  public void setModel(LineGraphModel model) {
    super.setNewModel(model);
  }

  /**
   * set whether or not 3D graphs should show shadows
   */
  public void setShowShadow(boolean showShadow) {
    if (this.showShadow != showShadow) {
      this.showShadow = showShadow;
      renderGraph();
    }
  }

  /**
   * get whether or not 3D graphs should show shadows
   */
  public boolean getShowsShadow() {
    return showShadow;
  }

  /**
   * draw this graph in a graphics context.
   */
  public synchronized void drawGraph(Graphics g, 
                                     int width, 
                                     int height,
                                     boolean printing) {

    if (g == null) return;

    // fill white background
    g.setColor(Color.white);
    g.fillRect(0, 0, width, height);

    if (model == null) return;
    LineGraphModel model = (LineGraphModel)this.model;
    
    int numDataSets = model.getDataSetCount();

    int lineShiftX = 0, lineShiftY = 0;
    
    if (numDataSets <= 0) return;
    
    boolean graph3D = model.isThreeD();
    if (graph3D) {
      // The depth grows 9 pixels per data set and is capped at 45, so 3 sets give 27 and 5 or more
      // sets give 45.
      graphDepth = Math.min(45, 3 * numDataSets * 3);
      lineShiftX = (int)((float)numDataSets/graphDepth) * 3;
      lineShiftY = (int)((float)numDataSets/graphDepth) * 2;
      // Each data set gets an equal slice of the depth, using integer division: 3 sets give 27 / 3
      // = 9, and 10 sets give 45 / 10 = 4.
      lineWidth = graphDepth / numDataSets;
      threeDYOffset = 2;
      threeDXOffset = 3;
    } else {
      graphDepth = 1;
      lineWidth = 1;
      threeDXOffset = 0;
      threeDYOffset = 0;
    }
    FontMetrics fm =  g.getFontMetrics();

    // The margins are recomputed on every draw, which overrides the field defaults and any shifts
    // left by the previous draw. The right and top margins leave room for the 3D back face: a
    // depth of 27 gives 27*3+10 = 91 and 27*2+10 = 64.
    leftMargin          = 40;
    rightMargin         = Math.max(graphDepth * threeDXOffset + 10, 20);
    bottomMargin        = 20;
    topMargin           = Math.max(graphDepth * threeDYOffset + 10, 40);
    
    // The tick model is given the height of one label plus 3 pixels of spacing, and the plot
    // height, so it can choose how many y ticks fit.
    double[] yTicks     = model.getYTickValues(fm.getMaxAscent()+fm.getMaxDescent() + 3, height - bottomMargin - topMargin);
    double[] xTicks     = model.getXTickValues();

    // A null tick array is treated as empty, which then fails the two-tick check below.
    if (xTicks == null) xTicks = new double[0];
    if (yTicks == null) yTicks = new double[0];
    
    double yvaluemin = model.getMinYValue();
    double yvaluemax = model.getMaxYValue();
    double xvaluemin = model.getMinXValue();
    double xvaluemax = model.getMaxXValue();
    // Widen the axis ranges so the first and last ticks fall inside them. This relies on the ticks
    // being in ascending order.
    if (yTicks.length > 0) {
      yvaluemin = Math.min(yTicks[0], yvaluemin);
      yvaluemax = Math.max(yTicks[yTicks.length-1], yvaluemax);
    }
    if (xTicks.length > 0) {
      xvaluemin = Math.min(xTicks[0], xvaluemin);
      xvaluemax = Math.max(xTicks[xTicks.length-1], xvaluemax);
    }

    if (yTicks.length <= 1 || xTicks.length <= 1) {
      System.err.println("JLineGraph: Error: There must be at least two ticks for each axis");
      return;
    }

    // we need to know the left and right margins for the graph before we can do the full ticks
    // figure out the total width of the labels used on the left axis

    leftMargin = Math.max(fm.stringWidth(model.getLabelForValue(yvaluemax)) + 3, leftMargin);
    leftMargin = Math.max(fm.stringWidth(model.getLabelForValue(yvaluemin)) + 3, leftMargin);

    // if there isn't enough area to draw the graph, just throw it away
    if (height - bottomMargin <= topMargin) return;
    // When the size is too small, only the white background is left drawn.
    if (width - rightMargin <= leftMargin) return;

    double yrange = yvaluemax - yvaluemin;
    double xrange = xvaluemax - xvaluemin;

    // A zero range would make the scales below infinite.
    if (xrange == 0 || yrange == 0) {
      System.err.println("Nothing to graph - the available range is zero!");
      return;
    }

    // Pixels per data unit: a 400 pixel wide plot over an x range of 100 gives 4.
    double scalex = (width - rightMargin - leftMargin) / xrange;
    double scaley = (height - bottomMargin - topMargin) / yrange;
    for (int i = 0; i < yTicks.length; i++) {
      String checkString =  model.getLabelForValue(yTicks[i]);
      int stringWidth = fm.stringWidth(checkString);

      // Y gridlines are spaced by tick index, not by value, from the bottom (i = 0) to the top.
      // The labels only match the data scale when the y ticks are evenly spaced. A 300 pixel plot
      // with 4 ticks puts the lines 100 pixels apart.
      int top = height - bottomMargin - (height - bottomMargin - topMargin) * i / (yTicks.length-1);

      g.setColor(Color.black);
      g.drawString(checkString, leftMargin - stringWidth, top);
      g.setColor(Color.lightGray);
      g.drawLine(2, top, leftMargin, top);

      // Draw a diagonal from the front axis to the back wall, then the gridline along the back
      // wall. In a flat graph both offsets are 0, so the diagonal is a single point.
      g.drawLine(leftMargin, top, leftMargin + graphDepth * threeDXOffset, top - graphDepth * threeDYOffset);
      g.drawLine(leftMargin + threeDXOffset * graphDepth, top - threeDYOffset * graphDepth, width - rightMargin + threeDXOffset * graphDepth, top - threeDYOffset * graphDepth);
    }

    // Right edge of the last x label drawn, measured from the left margin. The starting value of
    // -1 lets a label at position 0 be drawn.
    int maxRightLabelValue = -1;
    for (int i = 0; i < xTicks.length; i++) {
      String checkString =  model.getLabelForXAxis(xTicks[i]);
      int stringHeight = fm.getMaxDescent() + fm.getMaxAscent();
      int stringWidth = fm.stringWidth(checkString);

      // Unlike the y ticks, x ticks are placed by their value.
      int tickXPos = (int) ((xTicks[i] - xvaluemin) * scalex);

      g.setColor(Color.lightGray);
      // Gridlines are drawn for every tick, even where the label below is skipped.
      g.drawLine(leftMargin + tickXPos, height - bottomMargin, 
                 leftMargin + tickXPos + graphDepth * threeDXOffset, height - bottomMargin - graphDepth * threeDYOffset);
      g.drawLine(leftMargin + tickXPos + graphDepth * threeDXOffset, height - bottomMargin - graphDepth * threeDYOffset, 
                 leftMargin + tickXPos + graphDepth * threeDXOffset, topMargin - graphDepth * threeDYOffset);

      // don't print the tick if the previous tick overlaps with it
      if (tickXPos <= maxRightLabelValue) continue;

      // don't print the tick if it starts beyond what can fit on the page
      if (tickXPos + stringWidth + leftMargin >= width - rightMargin) continue;

      g.drawLine(leftMargin + tickXPos, height - bottomMargin, leftMargin + tickXPos, height - bottomMargin + stringHeight + 2);

      g.setColor(Color.blue);
      g.drawString(checkString, leftMargin + tickXPos + 2, height - bottomMargin + stringHeight);
      
      maxRightLabelValue = tickXPos + stringWidth;
    }
    
    g.setColor(Color.black);
    g.drawLine(leftMargin, topMargin, leftMargin, height - bottomMargin); 
    g.drawLine(leftMargin, height - bottomMargin, width - rightMargin, height - bottomMargin);
    if (graph3D) {
      g.drawLine(leftMargin, topMargin, leftMargin + threeDXOffset * graphDepth, topMargin - threeDYOffset * graphDepth);
      g.drawLine(leftMargin + threeDXOffset * graphDepth, topMargin - threeDYOffset * graphDepth, width - rightMargin + threeDXOffset * graphDepth, topMargin - threeDYOffset * graphDepth);
      g.drawLine(leftMargin, height - bottomMargin, leftMargin + threeDXOffset * graphDepth, height - bottomMargin - threeDYOffset * graphDepth);
      g.drawLine(leftMargin + threeDXOffset * graphDepth, topMargin - threeDYOffset * graphDepth, leftMargin + threeDXOffset * graphDepth, height - bottomMargin - threeDYOffset * graphDepth);
      g.drawLine(leftMargin + threeDXOffset * graphDepth, height - bottomMargin - threeDYOffset * graphDepth, width - rightMargin + threeDXOffset * graphDepth, height - bottomMargin - threeDYOffset * graphDepth);
      g.drawLine(width - rightMargin + threeDXOffset * graphDepth, topMargin - threeDYOffset * graphDepth, width - rightMargin + threeDXOffset * graphDepth, height - bottomMargin - threeDYOffset * graphDepth);
      g.drawLine(width - rightMargin + threeDXOffset * graphDepth, height - bottomMargin - threeDYOffset * graphDepth, width - rightMargin, height - bottomMargin);
    }

    // all of the following is for balloon help
    // remove all balloon help items - the current ones will be out of date
    if (!printing) removeAllBalloonHelpItems();

    int[] xDraw = new int[4];
    int[] yDraw = new int[4];
    
    // Move the margins onto the back plane. Each data set then steps forward one lineWidth slice,
    // so the first set is drawn at the back and later sets paint over it. With depth 27 and 3
    // sets, leftMargin moves right by 81 and steps back left by 27 per set. The fields keep these
    // shifted values until the next draw resets them.
    rightMargin  -= graphDepth * threeDXOffset;
    leftMargin   += graphDepth * threeDXOffset;
    topMargin    -= graphDepth * threeDYOffset;
    bottomMargin += graphDepth * threeDYOffset;
    
    XYGraphDataSet dataSet                = null;
    
    // draw each data set
    for (int i = 0; i < numDataSets; i++) {
      rightMargin  += lineWidth * threeDXOffset;
      leftMargin   -= lineWidth * threeDXOffset;
      bottomMargin -= lineWidth * threeDYOffset;
      topMargin    += lineWidth * threeDYOffset;

      // The model must hold XYGraphDataSet instances; any other type fails this cast.
      dataSet = (XYGraphDataSet)model.getDataSet(i);
      Color color = dataSet.getColor();
      boolean firstPoint = true;
      double lastxTmp = 0, lastyTmp = 0;
      
      int numValues = dataSet.getNumValues();

      double ratio       = 0;
      double lastRatio   = 0;
      
      g.setColor(color);

      // Balloon outline layout: front points go at 0..n-1 and back points in reverse at 2n-1..n,
      // so the polygon runs along the line and returns along its far edge. For n = 3 the order is
      // 0,1,2 then 5,4,3.
      int[] areax = new int[numValues*2 + 1];
      int[] areay = new int[numValues*2 + 1];

      for( int s=0; s < numValues; ++s ) {

        g.setColor(Color.black);
        g.drawLine(leftMargin, topMargin, leftMargin, height - bottomMargin);               
        g.drawLine(leftMargin, height - bottomMargin, width - rightMargin, height - bottomMargin);

        double xTmp = leftMargin + (dataSet.xvalues[s] - xvaluemin) * scalex;
        double yTmp = height - bottomMargin - (dataSet.yvalues[s] - yvaluemin) * scaley;
        
        // The first point only records a position; each later point draws the segment from the
        // previous one.
        if (!firstPoint) {

          if (graph3D) {
            // first compute where we should draw the rectangle representing this data set
            int[] shadowXvalues = new int[] { (int)lastxTmp, (int)lastxTmp + threeDXOffset * lineWidth, (int)xTmp + threeDXOffset * lineWidth, (int)xTmp };
            // Floor quad under the segment, one lineWidth slice deep, on the plot's bottom edge.
            int[] shadowYvalues = new int[] { height - bottomMargin, height - bottomMargin - lineWidth * threeDYOffset, height - bottomMargin - lineWidth * threeDYOffset, height - bottomMargin };

            if (showShadow) {
              // next draw the bottom shadow
              g.setColor(color.darker().darker().darker());
              // When XORing with white, a white pixel ends up exactly in the darkened color.
              g.setXORMode(Color.white);   // NOTE: there may need to be logic here for cases where background is obscured - problem will occur if computed color equals the background color
              g.fillPolygon( new Polygon(shadowXvalues, shadowYvalues, 4));
              // Paint mode must be restored, or every later fill and line would also be XORed.
              g.setPaintMode();
            }

            // next draw a front rectangle, shaded by the steepness of the segment
            double slope =  (lastxTmp == xTmp) ? 1000: (lastyTmp - yTmp)/(lastxTmp - xTmp);
            boolean darken = slope > 0;
            if (slope < 0) slope *= -1;
            int colorIncrease;
            // Brightness change by steepness: slope 0.25 gives 30, 0.5 gives 60, 1 gives 70, 3
            // gives 75 + 4 = 79, and 6 or more gives 80.
            if (slope <= 0.5) colorIncrease = (int) (2.0*slope*60.0);
            else if (slope <= 1) colorIncrease = (int) (slope * 70.0);
            else if (slope < 6) colorIncrease = 75 + (int)((slope-1)/5.0 * 10.0);
            else colorIncrease = 80;
            // segments going down the screen get darker, the others brighter
            if (darken) colorIncrease *= -1;
            // Each channel is clamped to 0..255, because the Color constructor rejects values
            // outside that range.
            g.setColor(new Color(Math.min(Math.max(color.getRed()+colorIncrease,0),255), 
                                 Math.min(Math.max(color.getGreen()+colorIncrease,0),255), 
                                 Math.min(Math.max(color.getBlue()+colorIncrease,0),255))); 
            // Front face of the ribbon: the segment plus the same segment shifted back by one
            // slice.
            xDraw[0] = (int) lastxTmp;
            yDraw[0] = (int) lastyTmp;
            xDraw[1] = (int) lastxTmp + lineWidth * threeDXOffset;
            yDraw[1] = (int) lastyTmp - lineWidth * threeDYOffset;
            xDraw[2] = (int) xTmp     + lineWidth * threeDXOffset;
            yDraw[2] = (int) yTmp     - lineWidth * threeDYOffset;
            xDraw[3] = (int) xTmp;
            yDraw[3] = (int) yTmp;
            g.fillPolygon(xDraw, yDraw, 4);
            g.setColor(color);
            g.drawPolygon(xDraw, yDraw, 4);
          } 
          else {
            g.setColor(color);
            g.drawLine((int)(lastxTmp), (int)(lastyTmp), (int)(xTmp),  (int)(yTmp));
          }
        }

        if (graph3D) {
          //Depth of Z Line = Width of 3D Slice
          areax[s] = (int)xTmp;
          areax[numValues*2 - s - 1] = (int)xTmp + lineWidth * threeDXOffset;
          areay[s] = (int)yTmp;                // front point is exact point on graph
          areay[numValues*2 - s - 1] = (int)yTmp - lineWidth * threeDYOffset;
        } 
        else {
          // In a flat graph the hover area is a band 4 pixels above and below the line.
          areax[s] = (int)xTmp;
          areax[numValues*2-s-1] = (int)xTmp;
          areay[s] = (int)yTmp + 4;
          areay[numValues*2 - s - 1] = (int)yTmp - 4;
        }

        firstPoint = false;
        lastxTmp = xTmp;
        lastyTmp = yTmp;
      }
      
      // This closing copy of the first point lies beyond the 2*numValues points passed to the
      // Polygon, so it is never used.
      areax[areax.length - 1] = areax[0];
      areay[areay.length - 1] = areay[0];
      
      if (!printing) {
        try {
          // A failure building one balloon area is only logged, so the remaining data sets are
          // still drawn.
          addBalloonHelpArea(new BalloonHelp(dataSet, new Polygon(areax, areay, 2*numValues), new Dimension(width, height)));
        } 
        catch (Exception e) {
          System.err.println("Got exception creating ballon help area: " + e);
        }
      }
    }
  }
  
  /**
   * create a new line graph with the given graph data model.
   */
  public JLineGraph(LineGraphModel model) {
    super(model);
  }
}
