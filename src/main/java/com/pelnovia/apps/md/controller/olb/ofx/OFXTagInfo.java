/*
 * Describes one entry of the tag table: its name, type code, allowed values and maximum data
 * length. For aggregates it also keeps a list of permitted child tags, each with a required flag
 * and a maximum count.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import java.util.Vector;

class OFXTagInfo {

  private String[] validValues;
  private int typeCode;
  private String name;
  private int maxDataLength;

  private Vector subTagInfo = null;

  boolean isAggregate() {
    return typeCode == OFXInfo.TAG_TYPE_AGGREGATE;
  }

  /**
   * A linear scan with a case-sensitive name match. It returns false for a null name or when no
   * children were added.
   */
  boolean isValidChild(String tagName) {
    if (tagName == null) {
      return false;
    }
    for (int i = 0; (subTagInfo != null) && (i < subTagInfo.size()); i++) {
      SubTagInfo sti = (SubTagInfo) subTagInfo.elementAt(i);
      if (sti.name.equals(tagName)) {
        return true;
      }
    }
    return false;
  }

  protected void addValidChild(String name, boolean required, int maxNum) {
    if (subTagInfo == null) {
      subTagInfo = new Vector();
    }
    subTagInfo.addElement(new SubTagInfo(name, required, maxNum));
  }

  OFXTagInfo(String name, int typeCode, String[] validValues, int maxLength) {
    this.name = name;
    this.validValues = validValues;
    this.typeCode = typeCode;
    this.maxDataLength = maxLength;
    // Aggregates drop their valid values, and other tags start with no child list.
    if (!isAggregate()) {
      this.subTagInfo = null;
    } else {
      this.validValues = null;
    }
  }

  class SubTagInfo {
    String name;
    boolean isRequired;
    int maxNum;

    SubTagInfo(String name, boolean isRequired, int maxNum) {
      this.name = name;
      this.isRequired = isRequired;
      this.maxNum = maxNum;
    }
  }
}
