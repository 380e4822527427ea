/*
 * Holds paired x and y arrays for a point graph, keeping references to the given arrays and
 * passing the other constructor arguments to GraphDataSet.
 */
package com.pelnovia.awt.graph;

import java.awt.Color;

/****************************************************************
 * The standard line graph consisting of unconnected points in
 * coordinate space
 ****************************************************************/
public class XYGraphDataSet extends GraphDataSet {
  protected double[] xvalues;
  protected double[] yvalues;

  /**
   * Counts points by the length of yvalues only, and gives 0 when that array is null.
   */
  public int getNumValues() {
	if (yvalues==null) {
		return 0;
	}
    return(yvalues.length);
  }

  public XYGraphDataSet(String name, String[] desc, Object o,
		     double[] xvalues, double[] yvalues, Color c) {
    super(name, desc, o, c);
    this.xvalues = xvalues;
    this.yvalues = yvalues;
    return;
  }

}
