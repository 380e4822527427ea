/*
 * Holds the shared layout and sort state of one register: fonts and metrics, row height, and one
 * rectangle per column. checkColumns builds the column rectangles from the register type's
 * preferred widths, then stretches or shrinks them by each column's resize weight to fill a given
 * width. setNewColumnWidths sets explicit widths and refits them to the last known width. A copy
 * for printing uses the print font preferences and carries over the sort state and column layout.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.UserPreferences;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.UIManager;

/* All sorts of info about the current register, shared between instances of
 * TxnEditField and RegTxnEditor
 */

public class RegisterInfo 
{
  /**
   * Both this array and SORT_IDS hold eleven entries.
   */
  public static final String SORT_KEYS[] = 
    { "sortby_date", "sortby_date_entered", "sortby_description", "sortby_amount", "sortby_status",
      "sortby_account", "sortby_date_status", "sortby_date_amount",
      "sortby_date_check#", "sortby_check#", "sortby_status_check#"
    };
  public static final int SORT_IDS[] = 
   { 0, 1,
     2, 3,
     4, 5, 
     6, 7,
     8, 9,
     12
   };
  private TxnRegisterType regType;
  
  Rectangle[] rowRectangles = null;
  Font listFont = null;
  FontMetrics fontMetrics = null;
  int rowWidth = 500;
  int rowHeight = 18;
  int lastWidth = -1;
  /**
   * initFonts overwrites this with the font's maximum descent, plus 2 when printing.
   */
  int baseLine = 4;  // number of pixels of space between descent of font and bottom of controls in fields; also bottom offset of controls
  
  int currencyWidth = 10; // MAX pixel width
  int shortCurrencyWidth = 10; // MAX pixel width for shorter amounts
  int dateWidth = 10;
  
  boolean forceColumnRecalc = false;

  boolean printing = false;
  boolean oneLineMode = false;
  
  int sortID = -1;
	int sortColumn = -1;
	boolean	sortAscending = true;
  
  RegisterInfo(TxnRegisterType regType, TxnRegister reg) { this(regType, reg, false); }
  RegisterInfo(TxnRegisterType regType, TxnRegister reg, boolean printing) {
    this.regType = regType;
    this.printing = printing;
    this.register = reg;
    initFonts();
  }
  
  private TxnRegister register; 
  public TxnRegister getRegister() { return(register); }
  
  public TxnRegisterType getRegisterType() { return(regType); }
  
  public void initFonts() {
    if(printing) {
      UserPreferences prefs = regType.mdGUI.getPreferences();
      listFont = new Font(prefs.getSetting("print.font_name", "Default"), Font.PLAIN,
                          prefs.getIntSetting("print.font_size", 10));
    } else {
      listFont = UIManager.getFont("List.font");
    }
    fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(listFont);
    // Row height is the font's line height plus 3 pixels, for example a 15-pixel font height gives
    // 18.
    rowHeight = fontMetrics.getHeight()+3;  // giving 3 pixels of margin between records
    baseLine = fontMetrics.getMaxDescent();
    currencyWidth = fontMetrics.stringWidth("800000000000");
    shortCurrencyWidth = fontMetrics.stringWidth("800000000");
    dateWidth = fontMetrics.stringWidth("88-88-8888__");
    if(printing) {
      baseLine += 2; // compensate for descent of font;
    }
  }

  public String toString() {
    return("reginfo: type="+regType+"; font="+listFont+"; rowHeight="+rowHeight+"; baseLine="+baseLine);
  }
  
  /**
   * forceColumnRecalc makes the next checkColumns refit the copied rectangles to the print width,
   * even if that width matches. The rectangles are copied one by one, so later changes to either
   * object's columns do not reach the other.
   */
  public RegisterInfo getPrintingInfo() {
    RegisterInfo newInfo = new RegisterInfo(regType, register, true);
    newInfo.forceColumnRecalc = true;
    newInfo.sortColumn = sortColumn;
    newInfo.sortID = sortID;
    newInfo.sortAscending = sortAscending;

    if(rowRectangles!=null) {
      newInfo.rowRectangles = new Rectangle[rowRectangles.length];
      for(int i=0; i<newInfo.rowRectangles.length; i++) {
        newInfo.rowRectangles[i] = new Rectangle(rowRectangles[i]);
      }
    }
    return(newInfo);
  }
  
  int getTxnHeight() { return(rowHeight * regType.getRowsPerTxn()); }
  
  int getColumnWidth(int colIdx) {
    if(rowRectangles==null) return(100);
    return(rowRectangles[colIdx].width);
  }
 
  /**
   * Null input or a length that differs from the column count is ignored. If the new widths sum to
   * something other than a positive lastWidth, the columns are refit to lastWidth; for example
   * widths 100 and 200 with lastWidth 400 leave 100 pixels to spread by weight.
   */
  synchronized void setNewColumnWidths(int[] newWidths) {
    if(newWidths==null || newWidths.length!=regType.getNumColumns()) {
      return;
    }
    rowRectangles = new Rectangle[regType.getNumColumns()];
    int x = 0;
    for(int i=0; i<rowRectangles.length; i++) {
      rowRectangles[i] = new Rectangle();
      rowRectangles[i].height = rowHeight;
      rowRectangles[i].x = x;
      rowRectangles[i].width = newWidths[i];
      rowRectangles[i].y = 0;
      x += rowRectangles[i].width;
    }
    if(x!=lastWidth && lastWidth>0){
      forceColumnRecalc = true;
      checkColumns(lastWidth);
      forceColumnRecalc = false;
    }
  }
  
  /**
   * Runs only when forced, when no rectangles exist yet, or when the width has changed. Each
   * column changes by its rounded share of the difference. For example, with newWidth 600, total
   * 500 and weights 1 and 3, the columns grow by 25 and 75. Shares are rounded one column at a
   * time.
   */
  synchronized void checkColumns(int newWidth) {
    if(forceColumnRecalc || (rowRectangles==null || newWidth!=lastWidth)) {
      // adjust, if necessary
      if(rowRectangles==null) {
        rowRectangles = new Rectangle[regType.getNumColumns()];
        int x = 0;
        for(int i=0; i<rowRectangles.length; i++) {
          rowRectangles[i] = new Rectangle();
          rowRectangles[i].height = rowHeight;
          rowRectangles[i].x = x;
          rowRectangles[i].width = regType.getPreferredFieldWidth(this, i);
          rowRectangles[i].y = 0;
          x += rowRectangles[i].width;
        }
        
      }
      // now we adjust the column widths 
      int totalWidth = 0;
      float totalWeight = 0f;
      for(int i=0; i<rowRectangles.length; i++) {
        totalWidth += rowRectangles[i].width;
        totalWeight += regType.getColResizeWeight(i);
      }

      int resizeWidth = newWidth - totalWidth;
      int remainingWidth = resizeWidth;
      int x = 0;
      for(int i=0; i<rowRectangles.length; i++) {
        int resizeBy = Math.round(resizeWidth * (regType.getColResizeWeight(i)/totalWeight));
        rowRectangles[i].width += resizeBy;
        rowRectangles[i].x = x;
        x += rowRectangles[i].width;
      }

      lastWidth = newWidth;
      rowWidth = newWidth;
    }
  }

	int getSortID() { return sortID; } 
	int getSortColumn() { return sortColumn; } 
	boolean getSortAscending() { return sortAscending; } 
    void setSortByID(int newSortID, boolean ascending) {
    // convert sort ID to column
		int tmp = regType.columnModelToView(newSortID);
    // Returns without change when the converted column, the id and the direction all match the
    // current state.
    if(tmp==sortColumn && newSortID==sortID && ascending == sortAscending) {
      return;
    }
    sortID = newSortID;
    sortColumn = tmp;
    sortAscending = ascending;
  }
  
	void setSortByColumn(int col, boolean ascending) {
    // can we convert this column to a sort ID?
		int tmp = regType.columnViewToModel(col);
    if(tmp==sortID && sortColumn==col && ascending == sortAscending) {
      return;
    }
    sortID = tmp;
    sortColumn = col;
    sortAscending = ascending;
  }

  /**
   * Column rectangles have y=0 and the height of one row, so only points in that band match a
   * column.
   */
  public int getColumnForPoint(Point p) {
    if(rowRectangles==null) return(-1);
    for(int i=0; i<rowRectangles.length; i++) {
      if(rowRectangles[i].contains(p)) return(i);
    }
    return -1;
  }
  
  /** If the given X coordinate is on the border of a register column,
   * returns the index of the column to its left; otherwise returns -1.
   */
  public int isOverColumnBorder(int x) {
    // With widths 100 and 150 and a fuzz of 3: x=98 returns 0; x=110 passes the first edge and,
    // being below 247, returns -1. The rightmost column's edge is never tested.
    if(rowRectangles==null) return(-1);
    int fuzz = 3;
    int currX = 0;
    int numCols = regType.getNumColumns();
    for(int col = 0; col<numCols-1; col++) {
      currX += rowRectangles[col].width;
      if(x < currX-fuzz) {
        return(-1);
      }
      if(x <= currX + fuzz) {
        return(col);
      }
    }
    return(-1);
  }
  
  public void setRowWidth(int w) { rowWidth=w; }
}
