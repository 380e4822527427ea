/*
 * Answers a line-graph renderer's questions about a set of XY data sets: the combined X and Y
 * ranges, tick positions, X labels and single points. Ranges are folded across every data set.
 * Ticks and default labels come from DataSetUtilities, while explicitly set X ticks or an X
 * labeler take precedence.
 */
package com.pelnovia.awt.graph;

public class LineGraphModel extends GraphModel
{
  private XYGraphDataSet[] dataSets;
  /**
   * Passed unchanged to the X labeler and to DataSetUtilities when X labels or X ticks are
   * computed.
   */
  private int xAxisType = -201;
  private ValueLabeler xAxisLabeler = null;
  private double[] xIntervals = null;
  private boolean showZero = false;

  /** Creates a new instance of LineGraphModel */
  public LineGraphModel(XYGraphDataSet[] dataSets) {
    this.dataSets = dataSets;
  }

  public void setXTickValues(double[] xIntervals) {
    this.xIntervals = xIntervals;
  }

  public void setShowZero(boolean showZero) {
    this.showZero = showZero;
  }

  public GraphDataSet getDataSet(int dataSet) {
    return this.dataSets[dataSet];
  }

  public int getXAxisType() {
    return this.xAxisType;
  }

  public void setXAxisType(int xAxisType) {
    this.xAxisType = xAxisType;
  }

  public int getDataSetCount() {
    return this.dataSets.length;
  }

  public void setXAxisLabeler(ValueLabeler labeler) {
    this.xAxisLabeler = labeler;
  }

  /**
   * A labeler set through setXAxisLabeler wins; otherwise DataSetUtilities formats the value. Both
   * receive the X axis type.
   */
  public String getLabelForXAxis(double value) {
    if(this.xAxisLabeler != null) {
      return this.xAxisLabeler.getLabelForValue(value, this.xAxisType);
    } else {
      return DataSetUtilities.getLabelForValue(value, this.xAxisType);
    }
  }

  public double[] getYTickValues(int lineHeight, int availableHeight) {
    return DataSetUtilities.getTickValues(lineHeight, availableHeight, this.getMinYValue(), this.getMaxYValue(), this.valueType);
  }

  /**
   * Explicit ticks are returned as the stored array without recomputation. Otherwise ticks come
   * from the combined X range, using fixed sizes 20 and 250 in the places where getYTickValues
   * passes its arguments.
   */
  public double[] getXTickValues() {
    if(this.xIntervals != null) {
      return this.xIntervals;
    } else {
      return DataSetUtilities.getTickValues(20, 250, this.getMinXValue(), this.getMaxXValue(), this.xAxisType);
    }
  }

  public double getMaxYValue() {
    // An empty model reports 0 for every bound instead of reading dataSets[0].
    if(dataSets.length < 1) {
      return 0;
    }
    double max = DataSetUtilities.getMaxValue(dataSets[0].yvalues);
    for(int i = dataSets.length-1; i >= 1; --i) { // skip the first one since we used it for the initial value
      double dataSetMax = DataSetUtilities.getMaxValue(dataSets[i].yvalues);
      if(dataSetMax > max) {
        max = dataSetMax;
      }
    }
    // With showZero the range is widened to include 0. Y values from 5 to 12 give max 12 and min
    // 0, while values from -8 to -3 give max 0. The X range is never widened this way.
    return this.showZero ? Math.max(0, max) : max;
  }

  public double getMinYValue() {
    if(dataSets.length < 1) {
      return 0;
    }
    double min = DataSetUtilities.getMinValue(dataSets[0].yvalues);
    for(int i = dataSets.length-1; i >= 1; --i) { // skip the first one since we used it for the initial value
      double dataSetMin = DataSetUtilities.getMinValue(dataSets[i].yvalues);
      if(dataSetMin < min) {
        min = dataSetMin;
      }
    }
    return this.showZero ? Math.min(0, min) : min;
  }

  public double getMaxXValue() {
    if(dataSets.length < 1) {
      return 0;
    }
    double max = DataSetUtilities.getMaxValue(dataSets[0].xvalues);
    for(int i = dataSets.length-1; i >= 1; --i) { // skip the first one since we used it for the initial value
      double dataSetMax = DataSetUtilities.getMaxValue(dataSets[i].xvalues);
      if(dataSetMax > max) {
        max = dataSetMax;
      }
    }
    return max;
  }

  public double getMinXValue() {
    if(dataSets.length < 1) {
      return 0;
    }
    double min = DataSetUtilities.getMinValue(dataSets[0].xvalues);
    for(int i = dataSets.length-1; i >= 1; --i) { // skip the first one since we used it for the initial value
      double dataSetMin = DataSetUtilities.getMinValue(dataSets[i].xvalues);
      if(dataSetMin < min) {
        min = dataSetMin;
      }
    }
    return min;
  }

  public double getDataSetYValue(int dataSet, int index) {
    // Any negative index selects the last point; for example, -1 on a set of four values reads
    // index 3.
    return dataSets[dataSet].yvalues[index>=0?index:this.dataSets[dataSet].yvalues.length-1];
  }

  public double getDataSetXValue(int dataSet, int index) {
    return dataSets[dataSet].xvalues[index>=0?index:this.dataSets[dataSet].xvalues.length-1];
  }
}
