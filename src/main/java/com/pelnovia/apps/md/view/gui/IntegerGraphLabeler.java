/*
 * Labels graph values by truncating toward zero, so 2.9 gives "2", ignoring valueType.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.graph.ValueLabeler;

public class IntegerGraphLabeler implements ValueLabeler {
  public String getLabelForValue(double value, int valueType) {
    return String.valueOf((long)value);
  }
}
