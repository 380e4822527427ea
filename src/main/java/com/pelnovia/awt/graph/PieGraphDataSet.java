/*
 * Wraps one numeric value as a graph data set with a single interval, and passes the remaining
 * constructor arguments unchanged to the GraphDataSet constructor.
 */
package com.pelnovia.awt.graph;

import java.awt.Color;

/****************************************************************
 * A data set consisting of a single data point
 ****************************************************************/
public class PieGraphDataSet extends GraphDataSet {
  protected double value;

  public int getNumIntervals() {
    return(1);
  }

  /**
   * The interval argument is ignored, so every index returns the stored value.
   */
  public double getValue(int interval) {
    return(value);
  }

  public PieGraphDataSet(String name, String[] desc,
                         Object o, double value, Color c) {
    super(name, desc, o, c);
    this.value = value;
    return;
  }  
}
