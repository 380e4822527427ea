/*
 * Holds one named data series with its detail strings, an arbitrary reference object and a display
 * color. A constructor given a null color takes the next one from a static ColorEnumerator shared
 * by all instances, so automatic colors depend on construction order until resetColors calls its
 * reset.
 */
package com.pelnovia.awt.graph;

import java.awt.Color;

public abstract class GraphDataSet {
  private static ColorEnumerator colorEnum = new ColorEnumerator();
  
  public static final void resetColors() {
    colorEnum.reset();
  }
  
  public final static char DAY_INTERVAL = 'd';
  
  public final static char WEEK_INTERVAL = 'w';
  
  public final static char MONTH_INTERVAL = 'm';
  
  public final static char YEAR_INTERVAL = 'y';
  
  protected String dataSetName;
  
  protected String[] dataSetDetails;
  
  protected Color color = null;
  
  protected Object dataSetReference;
  
  public GraphDataSet(String dataSetName, String[] dataSetDetails, Object dataSetReference, Color color) {
    this.dataSetName = dataSetName;
    this.dataSetDetails = dataSetDetails;
    this.dataSetReference = dataSetReference;
    // An explicit color does not advance the shared enumerator.
    this.color = (color != null) ? color : colorEnum.nextColor();
  }
  
  public Color getColor() {
    return this.color;
  }
  
  public String getName() {
    return this.dataSetName;
  }
  
  public String[] getDetails() {
    return this.dataSetDetails;
  }
  
  public Object getReference() {
    return this.dataSetReference;
  }
  
  public String toString() {
    return getName();
  }
}
