/*
 * Holds the pie data sets a graph renderer draws, exposing their count, each set by index, and a
 * set's value at position 0.
 */
package com.pelnovia.awt.graph;

public class PieGraphModel extends GraphModel
{
  private PieGraphDataSet[] dataSets;

  /** Creates a new instance of PieGraphModel */
  public PieGraphModel(PieGraphDataSet[] dataSets) {
    this.dataSets = dataSets;
  }

  public GraphDataSet getDataSet(int dataSet) {
    return this.dataSets[dataSet];
  }

  public int getDataSetCount() {
    return this.dataSets.length;
  }

  public double getDataSetValue(int dataSet, int interval) {
    return dataSets[dataSet].getValue(0);
  }
}
