/*
 * Groups bar data sets with interval labels and answers a renderer's queries: how many intervals
 * there are, the value range, each cell's value and the tick values derived from that range.
 */
package com.pelnovia.awt.graph;

public class BarGraphModel
   extends GraphModel {

   private BarGraphDataSet[] dataSets;
   private String[] intervalLabels;

   public GraphDataSet getDataSet(int index) {
      return dataSets[index];
   }

   public int getDataSetCount() {
      return dataSets.length;
   }

   /**
    * A missing label array or an index out of range yields an empty string rather than an
    * exception.
    */
   public String getIntervalLabel(int interval) {
      return intervalLabels==null || interval<0 || interval>=intervalLabels.length ?
             "" :
             intervalLabels[interval];
   }

   /**
    * Ticks come from this model's own min and max, together with the valueType held by the parent
    * class.
    */
   public double[] getTickValues(int lineHeight, int availableHeight) {
      return DataSetUtilities.getTickValues(lineHeight, availableHeight, getMinValue(), getMaxValue(), valueType);
   }

   /**
    * The longest data set sets the interval count; shorter ones read as NaN past their end,
    * through getDataSetValue.
    */
   public int getIntervalCount() {
      int maxLen = 0;
      for(int i=dataSets.length-1; i>=0; i--)
         if(dataSets[i].values.length>maxLen)
            maxLen = dataSets[i].values.length;

      return maxLen;
   }

   /**
    * The maximum starts at 0, so the range always includes zero; an all-negative model reports 0.
    * A data set whose maximum comes back NaN is skipped.
    */
   public double getMaxValue() {
      double max = 0;
      for(int i=dataSets.length-1; i>=0; i--) {
         double localmax = DataSetUtilities.getMaxValue(dataSets[i].values);
         if(!Double.isNaN(localmax) && localmax>max)
            max = localmax;
      }

      return max;
   }

   /**
    * The minimum likewise starts at 0, so an all-positive model reports 0.
    */
   public double getMinValue() {
      double min = 0;
      for(int i=dataSets.length-1; i>=0; i--) {
         double localmin = DataSetUtilities.getMinValue(dataSets[i].values);
         if(!Double.isNaN(localmin) && localmin<min)
            min = localmin;
      }

      return min;
   }

   /**
    * Asking for an interval beyond a shorter data set's end returns NaN.
    */
   public double getDataSetValue(int dataSet, int interval) {
      BarGraphDataSet d = dataSets[dataSet];
      return interval<d.values.length ? d.values[interval] : Double.NaN;
   }

   public BarGraphModel(BarGraphDataSet[] dataSets, String[] intervalLabels) {
      this.dataSets = dataSets;
      this.intervalLabels = intervalLabels;
   }
}
