package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A class to manage the decoration/coloring of transaction rows.
 */
public class TxnDecorator {
  /**
   * The mdGUI instance for accessing the GUI services.
   */
  protected PelnoviaGUI mdGUI;

  /**
   * The local instance of the MDColor settings.
   */
  protected MDColors colors;

  /**
   * The time that the last 'today' date check was last initiated
   */
  private static long initTime = 0;

  /**
   * The last date that was stored as the 'today' date.
   */
  private static int today = 0;

  /**
   * Initializes the class with the instance of the MD GUI.
   * @param mdGUI the GUI class
   */
  public void initialize(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.colors = mdGUI.getColors();
  }

  /**
   * Today's date is cached in statics shared by every decorator and refreshed at most once per
   * 60000 ms (one minute). After midnight, rows can keep their old future/past colouring for up to
   * a minute.
   */
  protected boolean isDateInFuture(int txnDate) {
    // get today's date so we can compare
    if (initTime <= 0 || (initTime + 60000) < System.currentTimeMillis()) {
      // An initTime of 0 means no check has run yet, so the first call always loads the date.
      initTime = System.currentTimeMillis();
      today = Util.getStrippedDateInt();
    }

    // The comparison is strict, so a transaction dated today is not treated as future.
    return (txnDate > today);
  }

  public Color getForegroundColor(TxnWrapper txn) {
    return txn.isSelected ? colors.registerSelectedFG : Color.black;
  }

  /**
   * Render a transaction's background into the panel at the specified location.
   *
   * @param regType  the register type class that controls what is shown at each column.
   * @param g        a graphics class for rendering into
   * @param info     the row/column information
   * @param rect     the rectangle to draw into
   * @param numRows  the number of rows to draw
   * @param txnw the transaction to draw
   */
  public void paintBackground(TxnRegisterType regType, Graphics g, RegisterInfo info, Rectangle rect, int numRows, TxnWrapper txnw) {
    // check if we've initialized yet
    if (colors == null || mdGUI == null) {
      // If initialize was never called, the decorator initializes itself from the register type's
      // GUI on first paint.
      initialize(regType.mdGUI);
    }

    Color color1 = colors.register1;
    Color color2 = colors.register2;

    // Future colours replace the normal pair only when there is a transaction and the register
    // type asks for future highlighting.
    if (txnw.txn != null && (isDateInFuture(txnw.txn.getDateInt()) && regType.getHighlightsFutureTxns())) {
      color1 = colors.futureTxnBG;
      color2 = colors.futureTxn2BG;
    }

    // if the transaction is selected, show it with a background
    // indicating it is selected
    if (txnw.isSelected) {
      if (txnw.isFocused) {
        g.setColor(colors.registerSelectedBG);
      } else {
        g.setColor(colors.registerUnfocusedSelectedBG);
      }
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
    } else if (numRows > 1) {
      // The upper half gets height/2 and the lower half gets the rest. For example, height 41
      // gives 20 and 21, so odd heights leave no gap.
      int halfH = rect.height / 2;
      // draw a split type transaction split into two rows of two colors each,
      // or whatever color combos are best...
      g.setColor(color1);
      g.fillRect(rect.x, rect.y, rect.width, halfH);
      g.setColor(color2);
      g.fillRect(rect.x, rect.y + halfH, rect.width, rect.height - halfH);
    } else {
      // otherwise draw the background according to even/odd row
      g.setColor((txnw.row % 2 == 0) ? color1 : color2);
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
    }
  }

  /**
   * Render a transaction's foreground into the panel at the specified location.
   *
   * @param regType the register type class that controls what is shown at each column.
   * @param g       a graphics class for rendering into
   * @param info    the row/column information
   * @param rect    the rectangle to draw into
   * @param numRows the number of rows to draw
   * @param txnw    the transaction wrapper being wrapped
   */
  public void paintForeground(TxnRegisterType regType, Graphics g, RegisterInfo info, Rectangle rect, int numRows, TxnWrapper txnw) {
    // now draw the dividers between columns lightly
    Rectangle[] rowRectangles = info.rowRectangles;
    g.setColor(Color.lightGray);
    // The loop stops before index 0, so no divider is drawn at the first column's left edge.
    // Column x offsets are relative to rect.
    for (int ii = rowRectangles.length - 1; ii > 0; ii--) {
      g.drawLine(rect.x + rowRectangles[ii].x, rect.y + 0,
              rect.x + rowRectangles[ii].x, rect.y + rect.height);
    }
  }

}
