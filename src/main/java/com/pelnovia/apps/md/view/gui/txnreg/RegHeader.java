/*
 * A Swing header strip for a transaction register that paints column labels, separators and a sort
 * arrow, and turns mouse input into sorting and column resizing. A click maps the point to a
 * column through RegisterInfo, sets the sort column and direction, and notifies the register. A
 * press on a column border starts a drag; dragging moves width between that column and the next in
 * RegisterInfo.rowRectangles, and release tells the register the columns changed. Those rectangles
 * are shared state: dragging edits them in place and paintHeader reads them, so their x positions
 * must be recomputed after any width change.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;

/**
 * This is the header for the register.  Clicking a column label sorts the register by that
 * column, and dragging a column border resizes the neighbouring columns.
 */
public class RegHeader  extends JComponent implements ImageObserver {
  private TxnRegisterType registerType=null;
  TxnRegister register=null;
  RegisterInfo info=null;

  /**
   * Set by mousePressed and cleared by mouseReleased; resizeColumn is the column left of the
   * dragged border, so drags change it and resizeColumn+1.
   */
  boolean isDragging=false;
  int resizeColumn=-1;

  /**
   * Three reusable triangle points for the sort arrow, overwritten on every paint.
   */
  private int arrowPolyX[]={0, 0, 0};
  private int arrowPolyY[]={0, 0, 0};

  public RegHeader(TxnRegisterType regType, TxnRegister reg, RegisterInfo regInfo) {
    info=regInfo;
    registerType=regType;
    register=reg;

    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        int column=info.getColumnForPoint(new Point(evt.getX(), evt.getY()));
        if ((column>=0) && register.columnIsSortable(column)) {
          // Clicking the current sort column reverses the direction; clicking another column keeps
          // the current direction.
          if (column==info.getSortColumn()) {
            // flip sort orientation
            info.setSortByColumn(column, !info.getSortAscending());
          } else {
            // same direction
            info.setSortByColumn(column, info.getSortAscending());
          }
          if (register!=null) register.sortFieldUpdated();
        }
        repaint();
      }

      public void mousePressed(MouseEvent evt) {
        // A negative result means the press was not on a border, so no drag starts.
        resizeColumn=info.isOverColumnBorder(evt.getX());
        if (resizeColumn>=0) {
          isDragging=true;
        } else {
          isDragging=false;
        }
        repaint();
      }

      public void mouseReleased(MouseEvent evt) {
        if (isDragging) {
          // The register is notified only after a drag, not after a plain click.
          if (register!=null) register.columnsResized();
          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        isDragging=false;
        resizeColumn=-1;
        repaint();
      }

      public void mouseExited(MouseEvent evt) {
        if (!isDragging) {
          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      }

      }
    );

    addMouseMotionListener(new MouseMotionListener() {
      public void mouseMoved(MouseEvent evt) {
        if (info.isOverColumnBorder(evt.getX())>=0) {
          setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        } else {
          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        repaint();
      }
      public void mouseDragged(MouseEvent evt) {
        if (isDragging) {
          if (info.rowRectangles==null) return ;

          int x=evt.getX();

          // Sum of the widths before resizeColumn, which is that column's left edge since
          // positions start at 0.
          int prevColWidths=0;
          for (int i=0; i < resizeColumn; i++) {
            prevColWidths+=info.rowRectangles[i].width;
          }

          // Keeps the border at least 2 pixels inside the pair's combined span; with prevColWidths
          // 100 and widths 50 and 80, x is held within 102 to 228.
          if (x < (prevColWidths+2)) x=prevColWidths+2;
          if (x>(prevColWidths+
              (info.rowRectangles[resizeColumn].width)+
              (info.rowRectangles[resizeColumn+1].width)-2)) x=prevColWidths+
            (info.rowRectangles[resizeColumn].width)+
            (info.rowRectangles[resizeColumn+1].width)-2;

          int oldColWidth=info.rowRectangles[resizeColumn].width;
          // The neighbour takes up the difference, so the pair's total width is unchanged; x=130
          // gives widths 30 and 80+50-30=100.
          info.rowRectangles[resizeColumn].width=Math.max(4, (x-prevColWidths));
          info.rowRectangles[resizeColumn+1].width=(info.rowRectangles[resizeColumn+1].width)+
            oldColWidth-
            (info.rowRectangles[resizeColumn].width);

          // Positions depend on widths, so they must be rebuilt before the header and the register
          // repaint.
          calculateColumnPositions(info);

          repaint();
          if (register!=null) register.repaint();
        } else {
          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      }
      }
    );
  }

  /**
   * Lays columns end to end from 0; widths 40, 60, 50 give x values 0, 40, 100.
   */
  private void calculateColumnPositions(RegisterInfo info) {
    for (int i=0; i < info.rowRectangles.length; i++) {
      if (i==0) {
        info.rowRectangles[i].x=0;
      } else {
        info.rowRectangles[i].x=(info.rowRectangles[i-1].x+info.rowRectangles[i-1].width);
      }
    }
  }

  /**
   * repaints as image data arrives and keeps observing until the image is complete
   */
  public boolean imageUpdate(Image img, int infoFlags, int x, int y, int width, int height) {
    repaint();
    // Returns true, asking for more updates, while the height is unknown or the image is not fully
    // loaded.
    return (img.getHeight(this)<=0)||((infoFlags&ImageObserver.ALLBITS)==0);
  }

  public Dimension getPreferredSize() {
    // Height fits one row of labels for each row a transaction takes in the register.
    return new Dimension(500, info.rowHeight*registerType.getRowsPerTxn());
  }

  public Dimension getMinimumSize() {
    return new Dimension(100, info.rowHeight*registerType.getRowsPerTxn());
  }

  public void paint(Graphics g) {
    Rectangle bounds=getBounds();
    // Gives RegisterInfo the current width before paintHeader reads its rectangles.
    info.checkColumns(bounds.width);
    paintHeader(g, getBackground(), bounds, info);
  }

  public void paintHeader(Graphics g, Color bgColor, Rectangle bounds, RegisterInfo info) {
    if (g instanceof Graphics2D) {
      Graphics2D g2=(Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
			UiUtil.TEXT_ANTIALIAS_HINT);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                              RenderingHints.VALUE_ANTIALIAS_ON);
    }
    g.setFont(info.listFont);

    int w=bounds.width;
    int h=bounds.height;

    int numCols=registerType.getNumColumns();
    int numRows=registerType.getRowsPerTxn();
    // Splits the height evenly across label rows; the text loop moves down by this amount per row.
    int rowHeight=h/numRows;
    Rectangle rects[]=info.rowRectangles;

    // Nothing is drawn until the column rectangles exist.
    if (rects==null) return ;

    // fill the background in
    Graphics2D g2=null;
    Paint oldPaint=null;
    if (g instanceof Graphics2D) {
      g2=(Graphics2D)g;
      oldPaint=g2.getPaint();
      // Graphics2D uses the header colour from the GUI's colour set; plain Graphics falls back to
      // bgColor. The old paint is restored afterwards.
      g2.setPaint(register.mdGUI.getColors().tableHeaderBG);
    } else {
      g.setColor(bgColor);
    }

    g.fillRect(bounds.x, 0, bounds.width-1, bounds.height-1);

    if (g2!=null) {
      g2.setPaint(oldPaint);
    }

    // draw the bottom border and the column separators
    g.setColor(Color.lightGray);
    g.drawLine(bounds.x, 0+h-1, bounds.x+w-1, 0+h-1);
    // Column 0 starts at x 0, so separators are drawn only at the left edges of columns 1 and up.
    for (int i=numCols-1; i > 0; i--) {
      g.drawLine(bounds.x+rects[i].x, 0, bounds.x+rects[i].x, 0+h);
    }

    // draw the sort arrow
    int sortColumn=info.getSortColumn();
    if ((sortColumn>=0)&&(sortColumn<rects.length)) {
      Rectangle r=rects[sortColumn];

      g.setColor(Color.gray);
      // Ascending draws an upward triangle with its apex at y+5 and base at y+13; descending flips
      // it. Both are 8 pixels wide, ending 3 pixels from the column's right edge.
      if (info.getSortAscending()) {
        arrowPolyX[0]=bounds.x+(r.x)+(r.width)-3;
        arrowPolyX[1]=bounds.x+(r.x)+(r.width)-7;
        arrowPolyX[2]=bounds.x+(r.x)+(r.width)-11;
        arrowPolyY[0]=0+(r.y)+13;
        arrowPolyY[1]=0+(r.y)+5;
        arrowPolyY[2]=0+(r.y)+13;
      } else {
        arrowPolyX[0]=bounds.x+(r.x)+(r.width)-3;
        arrowPolyX[1]=bounds.x+(r.x)+(r.width)-7;
        arrowPolyX[2]=bounds.x+(r.x)+(r.width)-11;
        arrowPolyY[0]=0+(r.y)+5;
        arrowPolyY[1]=0+(r.y)+13;
        arrowPolyY[2]=0+(r.y)+5;
      }
      g.fillPolygon(arrowPolyX, arrowPolyY, 3);
    }

    // draw the text fields
    Shape c=g.getClip();
    int textLine=h-5;

    // draw all the text
    g.setColor(Color.black);
    // Vertical placement comes from g.translate, so the field bounds start at y 0.
    bounds.y=0;
    for (int r=0; r < numRows; r++) {
      for (int i=numCols-1; i >= 0; i--) {
        // Each row r draws the label for every column i into that column's rectangle, clipped by
        // the saved clip.
        registerType.paintField(g, info, bounds, rects[i], registerType.getColumnLabel(r, i), 2, c);
      }
      // Moves the origin down one row so the next row's labels reuse the same rectangles.
      g.translate(0, rowHeight);
    }
  }
}
