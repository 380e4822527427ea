/*
 * Draws a tooltip-style balloon listing a data set's name and detail lines when the mouse is over
 * a polygonal target area of a graph canvas. Constructors turn rectangle targets into polygons and
 * copy the name and details into helpText. handleMouseInside tests the point against the area. On
 * a hit, drawBalloon outlines the area, sizes the balloon from font metrics, keeps it within
 * canvasSize and paints shadow, body, border and text.
 */
package com.pelnovia.awt.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

public class BalloonHelp {
    public static final int SQUARED = 0;
    public static final int ROUNDED = 1;

    String[] helpText = {"No Info"};
    Color dataSetColor = Color.black;
    Color bgColor = Color.yellow;
    Color fgColor = Color.black;
    boolean shadow = false;

    Polygon targetArea = null;
    Dimension canvasSize = null;

    /**
     * Corners run clockwise from the top-left; for example (0,0,5,3) gives (0,0), (5,0), (5,3),
     * (0,3).
     */
    private static Polygon rectangleToPolygon(Rectangle r) {
        int[] x = new int[4];
        int[] y = new int[4];
        x[0] = r.x;                y[0] = r.y;
        x[1] = r.x+r.width;        y[1] = r.y;
        x[2] = r.x+r.width;        y[2] = r.y+r.height;
        x[3] = r.x;                y[3] = r.y+r.height;
        return new Polygon(x, y, 4);
    }

    public BalloonHelp(GraphDataSet dataSet, Polygon targetArea, 
                       Dimension canvasSize) {
        this(dataSet, true, targetArea, canvasSize);
    }

    public BalloonHelp(GraphDataSet dataSet, Rectangle targetArea, 
                       Dimension canvasSize) {
        this(dataSet, true, targetArea, canvasSize);
    }

    public BalloonHelp(GraphDataSet dataSet, boolean shadow, 
                       Rectangle targetArea, Dimension canvasSize) {
        this(dataSet, shadow, rectangleToPolygon(targetArea), canvasSize);
    }

    public BalloonHelp(GraphDataSet dataSet, boolean shadow, 
                       Polygon targetArea, Dimension canvasSize) {
        dataSetColor = dataSet.getColor();
        this.targetArea = targetArea;
        this.canvasSize = canvasSize;
        this.shadow = shadow;
        String[] s = dataSet.getDetails();
        // One slot holds the name and one slot holds each detail, so two details give three lines;
        // null details give a balloon with only the name.
        helpText = new String[s==null ? 1 : s.length+1];
        helpText[0] = dataSet.getName();
        if(s!=null)
            System.arraycopy(s, 0, helpText, 1, s.length);
    }

    public Dimension getBallonSize(Graphics g) {
        int maxw = 10;
        FontMetrics fm = g.getFontMetrics();
        for(int i=0; i<helpText.length; i++)
            maxw = Math.max(fm.stringWidth(helpText[i]), maxw);

        return new Dimension(maxw+10, (fm.getMaxAscent()+fm.getMaxDescent()+5)*helpText.length);
    }

    public boolean isMouseInside(Point pt) {
        return isMouseInside(pt.x, pt.y);
    }

    /**
     * With no target area, no point ever counts as inside.
     */
    public boolean isMouseInside(int mx, int my) {
        if(targetArea!=null) 
            return targetArea.contains(mx, my);
        else
            return false;
    }

    public void handleMouseInside(Graphics g, int mx, int my) {
        if(isMouseInside(mx, my)) 
            drawBalloon(g, mx, my);
    }

    public void drawBalloon(Graphics g, int mx, int my) {
        int px = mx+10;
        int py = my+10;

        // XOR mode means drawing the same outline a second time restores the pixels underneath.
        g.setColor(Color.green);
        g.setXORMode(Color.gray);
        g.drawPolygon(targetArea);
        g.setPaintMode();

        Dimension balloonSize = getBallonSize(g);
        // A balloon that would pass the right edge is moved left so its edge sits at width-1. For
        // example, canvas 200, mouse x 150 and balloon 70 wide: px 160 gives 230, so px becomes
        // 129.
        if((px+balloonSize.width)>canvasSize.width) 
            px = canvasSize.width-balloonSize.width-1;
        if((py+balloonSize.height)>canvasSize.height) 
            py = canvasSize.height-balloonSize.height-1;

        // The shadow is offset 10 px down and right and is painted first, so the body covers all
        // of it except that offset.
        if(shadow) {
            g.setColor(Color.black);
            g.fillRoundRect(px+10, py+10, balloonSize.width, 
                            balloonSize.height, 10, 10);
        }

        g.setColor(bgColor);
        g.fillRoundRect(px, py, balloonSize.width, 
                        balloonSize.height, 10, 10);

        g.setColor(Color.black);
        g.drawRoundRect(px, py, balloonSize.width, 
                        balloonSize.height, 10, 10);

        g.setColor(fgColor);
        // ch is the height of each line's slot, and each baseline sits 5 px above the bottom of
        // its slot. For example, height 60 with three lines gives ch 20 and baselines at py+15,
        // py+35 and py+55.
        int ch = (int)((float)balloonSize.height/(float)helpText.length);
        for(int i=0; i<helpText.length; i++) {
            g.drawString(helpText[i], px+5, py+(ch*i)+ch-5);
        }
    }
}
