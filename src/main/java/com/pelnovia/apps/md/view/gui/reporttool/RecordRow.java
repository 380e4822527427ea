/*
 * Stores one report row as parallel per-column arrays: labels and byte codes for alignment, color,
 * style and total level, plus an optional reference object. Any array may be null or shorter than
 * the row. Each getter then falls back to a default: an empty label, left alignment, black, plain
 * style or no total.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

public class RecordRow {

  /**
   * One shared all-null spacer row. Its fields are package-visible, so changing them would change
   * every place it is added.
   */
  public static final RecordRow BLANK_ROW = new RecordRow(null, null, null, null, null); 

  //
  // constants
  //

  public static final byte COLOR_BLACK   = 1;
  public static final byte COLOR_RED     = 2;
  public static final byte COLOR_BLUE = 4;

  public static final byte COLOR_GRAY = 5;

  public static final byte ALIGN_LEFT = 1;
  public static final byte ALIGN_RIGHT = 2;
  public static final byte ALIGN_CENTER = 4;

  public static final byte STYLE_PLAIN = 1;
  public static final byte STYLE_BOLD = 2;
  public static final byte STYLE_ITALIC = 4;

  public static final byte TOTAL_NONE = 0;
  public static final byte TOTAL_SUBTOTAL = 1;
  public static final byte TOTAL_GRANDTOTAL = 2;

  //
  // members
  //

  String[] labels = null;
  byte[] align = null;
  byte[] color = null;
  byte[] style = null;
  byte[] total = null;  
  Object reference = null;
  private static RecordRow        blank;
  //
  // constructors
  //

  public RecordRow(String[] labels, byte[] align, byte[] color, byte[] style, byte[] total) {
    this.labels = labels;
    this.align = align;
    this.color = color;
    this.style = style;
    this.total = total;    
  }

  public RecordRow() {
//  nothing to do
  }

  //
  // methods
  //

  public String getLabel(int col) {
    // A null entry inside the array also gives the empty string, the same as a column past the
    // end.
    if (col >= 0 && labels != null && col < labels.length && labels[col] != null)
      return labels[col];
    return "";
  }

  public byte getAlignment(int col) {
    if (col >= 0 && align != null && col < align.length)
      return align[col];
    return ALIGN_LEFT;
  }

  public byte getColor(int col) {
    if (col >= 0 && color != null && col < color.length)
      return color[col];
    return COLOR_BLACK;
  }

  public byte getTotal(int col) {
    if (col >= 0 && total != null && col < total.length)
      return total[col];
    return TOTAL_NONE;
  }

  public byte getStyle(int col) {
    if (col >= 0 && style != null && col < style.length)
      return style[col];
    return STYLE_PLAIN;
  }

  public Object getReference() {
    return reference;
  }

  public void setReference(Object newReference) {
    reference = newReference;
  }

  /**
   * Creates and caches its own all-null row on first use; it is a separate object from BLANK_ROW.
   */
  public static final RecordRow blankRow() {
    if (blank == null) {
      blank = new RecordRow(null, null, null, null, null);
    }
    return blank;
  }

}
