/*
 * Holds chart-wide settings (title, 3D flag, value type and an optional labeler), while subclasses
 * supply the data sets by index and count. Labels come from the labeler when one is set, otherwise
 * from DataSetUtilities.
 */
package com.pelnovia.awt.graph;

public abstract class GraphModel {
  /**
   * -204 equals DataSetUtilities.TYPE_INT.
   */
  protected int valueType = -204;

  protected ValueLabeler valueLabeler = null;

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return this.title;
  }

  protected String title = "";

  protected boolean threeD = true;

  public abstract GraphDataSet getDataSet(int index);

  public abstract int getDataSetCount();

  public void setValueLabeler(ValueLabeler valueLabeler) {
    this.valueLabeler = valueLabeler;
  }

  /**
   * Either labeler receives this model's valueType, so a custom labeler can format by type.
   */
  public String getLabelForValue(double value) {
    if (this.valueLabeler != null)
      return this.valueLabeler.getLabelForValue(value, this.valueType);
    return DataSetUtilities.getLabelForValue(value, this.valueType);
  }

  public void setValueType(int valueType) {
    this.valueType = valueType;
  }

  public int getValueType() {
    return this.valueType;
  }

  public boolean isThreeD() {
    return this.threeD;
  }

  public void setThreeD(boolean threeD) {
    this.threeD = threeD;
  }
}
