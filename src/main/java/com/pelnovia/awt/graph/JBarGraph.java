/*
 * Draws a bar graph from a BarGraphModel into a Graphics context. Each call to drawGraph clears
 * the area, sizes the margins for 3-D or flat mode, and draws the value axis ticks, the interval
 * grid and labels, and the frame. It then draws each data set's bars and registers one balloon
 * help polygon per data set. The margin and depth fields are recomputed at the start of every call
 * and shifted while the data sets are drawn, so between calls they hold only the last data set's
 * plane. JGraph.renderGraph calls drawGraph with keepBalloonHelp false, which rebuilds the balloon
 * list.
 */
package com.pelnovia.awt.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;

/*
 * Graph widget that draws a number of data sets as bars
 */
public class JBarGraph extends JGraph {
  /**
   * The width (in pixels) of the margin to the left
   */
  protected int leftMargin = 80;

  /**
   * The width (in pixels) of the margin to the right
   */
  protected int rightMargin = 10;

  /**
   * The width (in pixels) of the margin on top
   */
  protected int topMargin = 10;

  /**
   * The width (in pixels) of the margin on the bottom
   */
  protected int bottomMargin = 30;

  /**
   * If we're drawing the graph in 3-D, then this represents the depth
   */
  protected int graphDepth = 100;

  /**
   * The offset from the border in the X-direction when drawing in 3-D
   */
  protected int threeDXOffset = 3;

  /**
   * The offset from the border in the Y-direction when drawing in 3-D
   */
  protected int threeDYOffset = 2;

  /**
   * setNewModel stores the model and calls renderGraph, so the graph is redrawn at once;
   * renderGraph returns without drawing while the component size is still zero.
   */
  public void setModel(BarGraphModel model) {
    super.setNewModel(model);
  }

  /**
   * Renders the graph into the specified graphics context
   * 
   * @param graphics the Graphics object used to draw the window
   * @param windowWidth  the width of the window
   * @param windowHeight the height of the window
   * @param keepBalloonHelp if true, don't dump existing balloon help
   *    areas
   */
  public synchronized void drawGraph(Graphics graphics, int windowWidth,
                                     int windowHeight,
                                     boolean keepBalloonHelp) {
    if (graphics == null)
      return;
    
    // The area is cleared before the model is checked, so a null or empty model still leaves a
    // blank white graph.
    graphics.setColor(Color.white);
    graphics.fillRect(0, 0, windowWidth, windowHeight);

    if (model == null)
      return;

    
    // The cast holds because the constructor and setModel only accept a BarGraphModel.
    BarGraphModel graphModel = (BarGraphModel) model;
    int nDataSets = graphModel.getDataSetCount();
    int nIntervals = graphModel.getIntervalCount();
    
    // If there's no data or intervals, return
    if (nDataSets <= 0 || nIntervals <= 0)
      // Nothing to do...
      return;
    
    FontMetrics metrics = graphics.getFontMetrics();
    int startInterval = 0;
    int endInterval = 0;
    int intervalsToShow = 1;
    boolean stackedBarMode;
    int xOffset, yOffset, depthScale = 1;
    
    // True selects the 3-D layout, where data sets are placed one behind another in depth; false
    // draws them side by side in a flat plane.
    stackedBarMode = graphModel.isThreeD();

    
    
    if (stackedBarMode) {
      // The depth is 9 pixels per data set, capped at 45. With 3 data sets it is 27 and each data
      // set gets a slice of 27 / 3 = 9. With 6 data sets it is 45 and each slice is 45 / 6 = 7 by
      // integer division.
      graphDepth = Math.min(45, 9 * nDataSets);
      xOffset = (int) (((float) nDataSets) / graphDepth) * 3;
      yOffset = (int) (((float) nDataSets) / graphDepth) * 2;
      depthScale = graphDepth / nDataSets;
      depthScale = graphDepth / nDataSets;
      threeDYOffset = 2;
      threeDXOffset = 3;
    } else {
      // The offsets are zero, so every depth line below collapses onto the front plane.
      graphDepth = 1;
      xOffset = 1;
      yOffset = 1;
      depthScale = 1;
      threeDYOffset = 0;
      threeDXOffset = 0;
    }

    
    leftMargin = 40;
    // The right and top margins leave room for the receding back wall. In 3-D with depth 27,
    // rightMargin = 27*3+10 = 91 and topMargin = 27*2+10 = 64. In flat mode they fall back to 20
    // and 40.
    rightMargin = Math.max((graphDepth * threeDXOffset) + 10, 20);
    bottomMargin = 20;
    topMargin = Math.max((graphDepth * threeDYOffset) + 10, 40);

    // If the plot area would have zero or negative height or width, nothing but the white
    // background is drawn.
    if ((windowHeight - bottomMargin) <= topMargin
        || (windowWidth - rightMargin) <= leftMargin)
      return; // not enough room to draw the graph

    double maxValue = graphModel.getMaxValue();
    // The first argument is the pixel height of one label line plus 3, and the second is the plot
    // height. The code then treats the first returned tick as the lowest value and the last as the
    // highest.
    double[] tickValues = graphModel.getTickValues(metrics.getMaxAscent()
                                                   + metrics.getMaxDescent() + 3,
                                                   windowHeight - bottomMargin
                                                   - topMargin);
    // The left margin widens to fit the wider of the lowest and highest tick labels plus 3 pixels,
    // but never drops below the 40 set above.
    leftMargin =
      Math.max(metrics.stringWidth(graphModel.getLabelForValue(tickValues[tickValues.length - 1])) + 3,
               Math.max(metrics.stringWidth(graphModel.getLabelForValue(tickValues[0])) +
                        3, leftMargin));

    double maxTick = tickValues[tickValues.length - 1];
    double minTick = tickValues[0];

    // This is the vertical scale. For example, a 300 px window with margins 20 and 40 leaves 240
    // px; ticks from 0 to 120 give 2 pixels per unit.
    double pixelsPerUnit = ((double)(windowHeight - bottomMargin - topMargin)
      / (maxTick - minTick));

    // remove the old balloon help items
    if (!keepBalloonHelp)
      removeAllBalloonHelpItems();

    for (int j = 0; j < tickValues.length; j++) {
      String dollarString = graphModel.getLabelForValue(tickValues[j]);
      int sw = metrics.stringWidth(dollarString);
      // Ticks are spaced evenly from the bottom boundary (j = 0) up to topMargin. Multiplying
      // before dividing keeps integer rounding small: 5 ticks over 240 px fall 60 px apart.
      int theY = windowHeight - bottomMargin
                 - (windowHeight - bottomMargin - topMargin) * j
                 / (tickValues.length - 1);
      graphics.setColor(Color.black);
      // The label is right-aligned against the left boundary.
      graphics.drawString(dollarString, leftMargin - sw, theY);
      graphics.setColor(Color.lightGray);
      // Each gridline runs in three segments: from the left edge to the axis, diagonally back into
      // the depth, then across the back wall.
      graphics.drawLine(2, theY, leftMargin, theY);
      graphics.drawLine(leftMargin, theY, leftMargin + graphDepth
                        * threeDXOffset, theY - graphDepth * threeDYOffset);
      graphics.drawLine(leftMargin + threeDXOffset * graphDepth, theY
                        - threeDYOffset * graphDepth, windowWidth - rightMargin
                        + threeDXOffset * graphDepth, theY - threeDYOffset
                        * graphDepth);
    }

    int lastDateX = -1;
    int lastDateY = -1;
    int intervalNum = graphModel.getIntervalCount();
    int dataPixelWidth = windowWidth - rightMargin - leftMargin;
    double plotAreaWidth = (double) dataPixelWidth;
    // This is the width of one interval. For example, 500 - 20 - 40 = 440 px over 4 intervals
    // gives 110 px.
    double xIntervalSpan = plotAreaWidth / intervalNum;

    // Draw the date markers:
    for (int j = 0; j < intervalNum; j++) {
      // Each vertical gridline rises diagonally from the front bottom edge, then runs up the back
      // wall.
      int nXCoord = (int) Math.round(xIntervalSpan * j + leftMargin);
      int drawXCoord = nXCoord;
      graphics.setColor(Color.lightGray);
      graphics.drawLine(nXCoord, windowHeight - bottomMargin, nXCoord
                        + graphDepth * threeDXOffset, windowHeight
                        - bottomMargin - graphDepth * threeDYOffset);
      graphics.drawLine(nXCoord + graphDepth * threeDXOffset, windowHeight
                        - bottomMargin - graphDepth * threeDYOffset, nXCoord
                        + graphDepth * threeDXOffset, topMargin
                        - graphDepth * threeDYOffset);
    }
    
    // A label is drawn only if it starts past the end of the previous drawn label plus 4 px. A 60
    // px label at x = 40 sets the limit to 104, so a label at x = 90 is skipped and one at x = 150
    // is drawn.
    int lastPrintPos = -1;
    int lineSpacing = metrics.getMaxDescent() + metrics.getMaxAscent();
    for (int j = 0; j < nIntervals; j++) {
      String label = graphModel.getIntervalLabel(j);
      // The label baseline sits one text line below the bottom boundary.
      int lineSep = metrics.getMaxDescent() + metrics.getMaxAscent();
      int nXCoord = (int) Math.round(xIntervalSpan * j + leftMargin);
      if (nXCoord > lastPrintPos) {
        graphics.setColor(Color.black);
        graphics.drawString(label, nXCoord + 2, windowHeight
                            - bottomMargin + lineSep);
        graphics.setColor(Color.lightGray);
        graphics.drawLine(nXCoord, windowHeight - bottomMargin, 
         nXCoord, windowHeight - bottomMargin + lineSep + 2);
        lastPrintPos = nXCoord + metrics.stringWidth(label) + 4;
      }
    }
    
    //////////////////////////////////////////////////
    // Draw the graph frame
    //////////////////////////////////////////////////
    graphics.setColor(Color.black);
    // Draw the left boundary
    graphics.drawLine(leftMargin, // x1
                      topMargin, // y1
                      leftMargin, // x2
                      windowHeight - bottomMargin); // y2

    // Draw the bottom boundary
    graphics.drawLine(leftMargin, // x1
                      windowHeight - bottomMargin, // y1
                      windowWidth - rightMargin, // x2
                      windowHeight - bottomMargin); // y2

    // In 3-D mode this adds the top and sides of the back wall and the diagonals joining it to the
    // front frame.
    if (stackedBarMode) {
      // Draw the top boundary
      graphics.drawLine(leftMargin, // x1
                        topMargin, // y1
                        leftMargin + threeDXOffset * graphDepth, // x2
                        topMargin - threeDYOffset * graphDepth); // y2
      graphics.drawLine(leftMargin + threeDXOffset * graphDepth, // x1
                        topMargin - threeDYOffset * graphDepth, // y1
                        windowWidth - rightMargin + threeDXOffset * graphDepth, // x2
                        topMargin - threeDYOffset * graphDepth); // y2

      // Draw the left side top boundary
      graphics.drawLine(leftMargin, // x1
                        windowHeight - bottomMargin, // y1
                        leftMargin + threeDXOffset * graphDepth,
                        windowHeight - bottomMargin - threeDYOffset * graphDepth); // y2
      graphics.drawLine(leftMargin + threeDXOffset * graphDepth, // x1
                        topMargin - threeDYOffset * graphDepth, // y1
                        leftMargin + threeDXOffset * graphDepth, // x2
                        windowHeight - bottomMargin - threeDYOffset * graphDepth); // y2

      // Draw the right side top boundary
      graphics.drawLine(leftMargin + threeDXOffset * graphDepth, // x1
                        windowHeight - bottomMargin - threeDYOffset * graphDepth, // y1
                        windowWidth - rightMargin + threeDXOffset * graphDepth,
                        windowHeight - bottomMargin - threeDYOffset * graphDepth); // y2
      graphics.drawLine(windowWidth - rightMargin + threeDXOffset * graphDepth, // x1
                        topMargin - threeDYOffset * graphDepth, // y1
                        windowWidth - rightMargin + threeDXOffset * graphDepth, // x2
                        windowHeight - bottomMargin - threeDYOffset * graphDepth); // y2
      graphics.drawLine(windowWidth - rightMargin + threeDXOffset * graphDepth, // x1
                        windowHeight - bottomMargin - threeDYOffset * graphDepth, // y1
                        windowWidth - rightMargin, // x2
                        windowHeight - bottomMargin); // y2
    }

    // This moves the margins onto the back wall, so the data set loop can step them forward one
    // slice per data set.
    if (stackedBarMode) {
      // adjust the plot area
      rightMargin -= graphDepth * threeDXOffset;
      leftMargin += graphDepth * threeDXOffset;
      topMargin -= graphDepth * threeDYOffset;
      bottomMargin += graphDepth * threeDYOffset;
    }

    // The colour variants are computed once per data set. For example, a base of (200,100,0) gives
    // lighter (250,150,50) and darker (150,50,0), with each channel clamped to 0..255.
    Color[] dataSetColors = new Color[nDataSets];
    Color[] darkerColors = new Color[nDataSets];
    Color[] lighterColors = new Color[nDataSets];

    // Calculate the colors once
    for (int ds = 0; ds < nDataSets; ds++) {
      Color base = graphModel.getDataSet(ds).getColor();
      dataSetColors[ds] = base;
      
      // Lighter or darker to highlight the rims
      lighterColors[ds] = new Color(Math.min(base.getRed() + 50, 255), 
        Math.min(base.getGreen() + 50, 255), Math.min(base.getBlue() + 50, 255));
      darkerColors[ds] = new Color(Math.max(base.getRed() - 50, 0), 
        Math.max(base.getGreen() - 50, 0), Math.max(base.getBlue() - 50, 0));
    }

    
    // Draw the data
    for (int ds = 0; ds < nDataSets; ds++) {
      // Each data set moves one slice toward the front, so data set 0 is drawn furthest back and
      // later ones overdraw it. With depth 27 and 3 sets, the 81 px shift is undone 27 px at a
      // time and ends on the front frame.
      rightMargin += depthScale * threeDXOffset;
      leftMargin -= depthScale * threeDXOffset;
      bottomMargin -= depthScale * threeDYOffset;
      topMargin += depthScale * threeDYOffset;
      
      // Get the color
      graphics.setColor(dataSetColors[ds]);

      // These hold four corners per interval: bottom-left, top-left, top-right, bottom-right.
      // Together they trace the outline of all of one data set's bars as a single polygon for
      // balloon help hit testing.
      int[] allPolyXCoords = new int[nIntervals * 4];
      int[] allPolyYCoords = new int[nIntervals * 4];
      int[] polyXCoords = new int[4];
      int[] polyYCoords = new int[4];

      double lastYCoord = 0;
      int height = 60;

      for (int interval = 0; interval < nIntervals; interval++) {
        // The axes are redrawn in this data set's shifted plane before its first bar.
        if (interval == 0) {
          graphics.setColor(Color.black);
          graphics.drawLine(leftMargin, // x1
                            topMargin, // y1
                            leftMargin, // x2
                            windowHeight - bottomMargin); // y2
          graphics.drawLine(leftMargin, // x1
                            windowHeight - bottomMargin, // y1
                            windowWidth - rightMargin, // x2
                            windowHeight - bottomMargin); // y2
        }

        int barWidth = 0;
        int pixelPos = (int) Math.round(xIntervalSpan * interval + leftMargin);
        // barWidth is reset from the full interval span on every pass, because flat mode divides
        // it further below.
        barWidth = (int) Math.round(Math.floor(xIntervalSpan));
        
        
        boolean valueIsValid;
        double dataSetValue = graphModel.getDataSetValue(ds, interval);
        // A NaN value counts as missing: nothing is painted for it, but it still adds four
        // corners, computed as if the value were zero, to the balloon polygon.
        valueIsValid = !Double.isNaN(dataSetValue);
        if (!valueIsValid)
          dataSetValue = 0;
         
        // Bars grow from the pixel where zero sits, not from the lowest tick. With baseline 280,
        // lowest tick 0, value 60 and 2 px per unit, the top is at 160 and the height is 120. A
        // negative value gives a negative height.
        int rectCoordY = (int) Math.round((windowHeight - bottomMargin) -
          (dataSetValue - minTick) * pixelsPerUnit); // the top
        int rectHeight = (int) Math.round(dataSetValue * pixelsPerUnit);
        
        
        // The four faces are drawn as parallelograms, each one slice deep, in this order: bottom,
        // left side, top, right side. The front rectangle drawn below then covers the parts that
        // should be hidden.
        if (stackedBarMode) {
          polyXCoords[0] = pixelPos;
          polyXCoords[1] = pixelPos + depthScale * threeDXOffset;
          polyXCoords[2] = polyXCoords[1] + barWidth;
          polyXCoords[3] = polyXCoords[0] + barWidth;
          polyYCoords[0] = rectCoordY + rectHeight;
          polyYCoords[1] = rectCoordY - depthScale * threeDYOffset
                           + rectHeight;
          polyYCoords[2] = polyYCoords[1];
          polyYCoords[3] = polyYCoords[0];
          if (valueIsValid) {
            graphics.setColor(lighterColors[ds]);
            graphics.fillPolygon(polyXCoords, polyYCoords, 4);
            graphics.setColor(darkerColors[ds]);
            graphics.drawPolygon(polyXCoords, polyYCoords, 4);
          }

          polyXCoords[0] = pixelPos;
          polyXCoords[1] = pixelPos + depthScale * threeDXOffset;
          polyXCoords[2] = polyXCoords[1];
          polyXCoords[3] = polyXCoords[0];
          polyYCoords[0] = rectCoordY;
          polyYCoords[1] = rectCoordY - depthScale * threeDYOffset;
          polyYCoords[2] = polyYCoords[1] + rectHeight;
          polyYCoords[3] = polyYCoords[0] + rectHeight;
          if (valueIsValid) {
            graphics.setColor(darkerColors[ds]);
            graphics.fillPolygon(polyXCoords, polyYCoords, 4);
            graphics.setColor(darkerColors[ds]);
            graphics.drawPolygon(polyXCoords, polyYCoords, 4);
          }

          polyXCoords[0] = pixelPos;
          polyXCoords[1] = pixelPos + depthScale * threeDXOffset;
          polyXCoords[2] = polyXCoords[1] + barWidth;
          polyXCoords[3] = polyXCoords[0] + barWidth;
          polyYCoords[0] = rectCoordY;
          polyYCoords[1] = rectCoordY - depthScale * threeDYOffset;
          polyYCoords[2] = polyYCoords[1];
          polyYCoords[3] = polyYCoords[0];
          if (valueIsValid) {
            graphics.setColor(lighterColors[ds]);
            graphics.fillPolygon(polyXCoords, polyYCoords, 4);
            graphics.setColor(darkerColors[ds]);
            graphics.drawPolygon(polyXCoords, polyYCoords, 4);
          }

          polyXCoords[0] = pixelPos + barWidth;
          polyXCoords[1] = pixelPos + barWidth + depthScale
                           * threeDXOffset;
          polyXCoords[2] = polyXCoords[1];
          polyXCoords[3] = polyXCoords[0];
          polyYCoords[0] = rectCoordY;
          polyYCoords[1] = rectCoordY - depthScale * threeDYOffset;
          polyYCoords[2] = polyYCoords[1] + rectHeight;
          polyYCoords[3] = polyYCoords[0] + rectHeight;
          if (valueIsValid) {
            graphics.setColor(darkerColors[ds]);
            graphics.fillPolygon(polyXCoords, polyYCoords, 4);
            graphics.setColor(darkerColors[ds]);
            graphics.drawPolygon(polyXCoords, polyYCoords, 4);
          }
        } else {
          // side by side: each data set gets its share of the interval
          barWidth = barWidth / nDataSets;
          pixelPos += barWidth * ds;
        }
        
        // drawn bars are at least one pixel wide
        int drawWidth = Math.max(1, barWidth);
        if (valueIsValid) {
          graphics.setColor(dataSetColors[ds]);
          // One fill covers positive heights and the other covers negative heights by flipping the
          // rectangle. AWT paints nothing for a negative height, so at most one of the two shows.
          graphics.fillRect(pixelPos, rectCoordY, drawWidth, rectHeight);
          graphics.fillRect(pixelPos, rectCoordY + rectHeight, drawWidth,
                            -rectHeight);
          // The outline is skipped on bars 3 px wide or narrower. drawRect needs a non-negative
          // height, so a negative bar is outlined from its upper corner.
          if (barWidth > 3) {
            graphics.setColor(darkerColors[ds]);

            if (rectHeight >= 0)
              graphics.drawRect(pixelPos, rectCoordY, drawWidth,
                                rectHeight);
            else
              graphics.drawRect(pixelPos, rectCoordY + rectHeight,
                                drawWidth, -rectHeight);
          }
        }
        // The hit polygon uses barWidth rather than drawWidth, so a bar that rounds down to zero
        // width still adds a zero-width column at its position.
        allPolyXCoords[(interval * 4)] = pixelPos;
        allPolyXCoords[(interval * 4) + 1] = pixelPos;
        allPolyXCoords[(interval * 4) + 2] = pixelPos + barWidth;
        allPolyXCoords[(interval * 4) + 3] = pixelPos + barWidth;
        allPolyYCoords[(interval * 4)] = rectCoordY + rectHeight;
        allPolyYCoords[(interval * 4) + 1] = rectCoordY;
        allPolyYCoords[(interval * 4) + 2] = rectCoordY;
        allPolyYCoords[(interval * 4) + 3] = rectCoordY + rectHeight;
      }
      // addBalloonHelpArea puts each new area at the front of the list, and JGraph.update shows
      // the first area containing the mouse. Where areas overlap, the data set drawn last, nearest
      // the front, wins.
      if (!keepBalloonHelp) {
        // add the balloon help area
        try {
          addBalloonHelpArea(
            new BalloonHelp(graphModel.getDataSet(ds), 
                            new Polygon(allPolyXCoords,
                                        allPolyYCoords,
                                        allPolyXCoords.length),
                            new Dimension(windowWidth, windowHeight)
                            ));
        } catch (Exception ex) {
          // A failure here is only logged; the bars are already drawn, and this data set gets no
          // balloon help.
          System.err.println("Got exception creating ballon help area: " + ex);
        }
      }

    }
  }


  /**
   * Create a bar graph that takes its data from the specified model.
   * 
   * @param model the model from which the data will be obtained
   */
  public JBarGraph(BarGraphModel model) {
    // The JGraph constructor sets the size to 0x0, so nothing is rendered until setBounds supplies
    // a real size.
    super(model);
  }
}
