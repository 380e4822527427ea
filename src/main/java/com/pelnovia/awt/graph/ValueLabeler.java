package com.pelnovia.awt.graph;

/**
 * Makes the text shown for a value on a graph (an axis tick, a slice): a currency amount, a date,
 * a rate, ... valueType is the graph's value type (DataSetUtilities' TYPE_ codes), which a
 * labeler may ignore.
 */
public interface ValueLabeler {
  public String getLabelForValue(double value, int valueType);
}
