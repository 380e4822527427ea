package com.pelnovia.awt;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * A GridBagConstraints that can be set up in one chained expression:
 * <pre>  panel.add(comp, GridC.getc(x, y).field().colspan(2));</pre>
 * Every getc() call returns a new object, so a chain never changes the constraints
 * of a component that was added before.
 */
public class GridC
  extends GridBagConstraints
{
  /** The insets that label() and field() give a form's cells. */
  public static final int TOP_FIELD_INSET = 2;
  public static final int LEFT_FIELD_INSET = 4;
  public static final int BOTTOM_FIELD_INSET = 2;
  public static final int RIGHT_FIELD_INSET = 4;

  public GridC() {
    super();
    gridx = 0;
    gridy = 0;
  }

  /** new constraints at grid position 0,0 with GridBagConstraints' defaults */
  public static GridC getc() {
    return new GridC();
  }

  /** new constraints at grid position x,y with GridBagConstraints' defaults */
  public static GridC getc(int x, int y) {
    GridC c = new GridC();
    c.gridx = x;
    c.gridy = y;
    return c;
  }

  /** a copy of these constraints (that later chains on this object do not change) */
  public GridC copy() {
    return (GridC)clone();
  }

  /** set the grid position */
  public GridC xy(int x, int y) {
    gridx = x;
    gridy = y;
    return this;
  }

  /** constraints for the label of a form field: right aligned, not stretched, no extra width */
  public GridC label() {
    anchor = EAST;
    fill = NONE;
    weightx = 0;
    insets = new Insets(TOP_FIELD_INSET, LEFT_FIELD_INSET, BOTTOM_FIELD_INSET, RIGHT_FIELD_INSET);
    return this;
  }

  /** constraints for a form field: left aligned, stretched horizontally, takes the extra width */
  public GridC field() {
    anchor = WEST;
    fill = HORIZONTAL;
    weightx = 1;
    insets = new Insets(TOP_FIELD_INSET, LEFT_FIELD_INSET, BOTTOM_FIELD_INSET, RIGHT_FIELD_INSET);
    return this;
  }

  /** horizontal weight */
  public GridC wx(float wx) {
    weightx = wx;
    return this;
  }

  /** vertical weight */
  public GridC wy(float wy) {
    weighty = wy;
    return this;
  }

  /** horizontal and vertical weight */
  public GridC wxy(float wx, float wy) {
    weightx = wx;
    weighty = wy;
    return this;
  }

  /** number of columns taken */
  public GridC colspan(int cols) {
    gridwidth = cols;
    return this;
  }

  /** number of rows taken */
  public GridC rowspan(int rows) {
    gridheight = rows;
    return this;
  }

  public GridC fillx() {
    fill = HORIZONTAL;
    return this;
  }

  public GridC filly() {
    fill = VERTICAL;
    return this;
  }

  public GridC fillboth() {
    fill = BOTH;
    return this;
  }

  public GridC fillnone() {
    fill = NONE;
    return this;
  }

  public GridC center() {
    anchor = CENTER;
    return this;
  }

  public GridC north() {
    anchor = NORTH;
    return this;
  }

  public GridC south() {
    anchor = SOUTH;
    return this;
  }

  public GridC east() {
    anchor = EAST;
    return this;
  }

  public GridC west() {
    anchor = WEST;
    return this;
  }

  public GridC northEast() {
    anchor = NORTHEAST;
    return this;
  }

  public GridC northWest() {
    anchor = NORTHWEST;
    return this;
  }

  public GridC southWest() {
    anchor = SOUTHWEST;
    return this;
  }

  /** space around the component: top, left, bottom, right */
  public GridC insets(int top, int left, int bottom, int right) {
    insets = new Insets(top, left, bottom, right);
    return this;
  }

  /** the same space on all four sides */
  public GridC inset(int all) {
    insets = new Insets(all, all, all, all);
    return this;
  }

  public GridC topInset(int top) {
    insets = new Insets(top, insets.left, insets.bottom, insets.right);
    return this;
  }

  public GridC leftInset(int left) {
    insets = new Insets(insets.top, left, insets.bottom, insets.right);
    return this;
  }

  public GridC bottomInset(int bottom) {
    insets = new Insets(insets.top, insets.left, bottom, insets.right);
    return this;
  }

  public GridC rightInset(int right) {
    insets = new Insets(insets.top, insets.left, insets.bottom, right);
    return this;
  }

  /** internal padding added to the component's height */
  public GridC pady(int pad) {
    ipady = pad;
    return this;
  }
}
