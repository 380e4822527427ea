/*
 * Holds one bar value per interval, indexed in the same order as the model's interval labels,
 * together with the name, details and colour kept by the parent class.
 */
package com.pelnovia.awt.graph;

import java.awt.Color;

public class BarGraphDataSet
   extends GraphDataSet {

   protected double[] values;  // in the same order that the x labels are specified in BarGraphModel

   public int getNumIntervals() {
      return values.length;
   }

   /**
    * There is no bounds check, so an index outside the array throws
    * ArrayIndexOutOfBoundsException.
    */
   public double getValue(int x) {
      return values[x];
   }

   /**
    * NaN entries are skipped, so an empty array or an all-NaN array sums to 0.
    */
   public double getSumOfValues() {
      double tot = 0;
      for(int i=values.length-1; i>=0; i--)
         if(!Double.isNaN(values[i]))
            tot += values[i];

      return tot;
   }

   public BarGraphDataSet(String name, String[] details, Object data,
                          double[] values, Color color) {
      super(name, details, data, color);
      this.values = values;
   }
}
