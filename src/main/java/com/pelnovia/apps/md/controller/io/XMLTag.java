/*
 * Holds one parsed tag: an interned name, a value object, and an ordered list of child tags that
 * is created only when needed. The getters convert the value into strings, numbers, booleans,
 * dates and currency amounts. The SubTag variants look up the first child with a given name and
 * return a default when no child has it. A missing child list is treated as empty everywhere.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public final class XMLTag {
  private String name;
  private Object value;
  /**
   * Stays null until a child is added or a list is set; every reader treats null as having no
   * children.
   */
  private Vector subTags = null;

  boolean isPossibleStartTag = true;
  boolean isEndTag = false;

  /**
   * Shared by all instances: dates are read as year.month.day, and date-times add hours, minutes,
   * seconds and milliseconds separated by colons.
   */
  private static final DateFormat dtFormat = new SimpleDateFormat("yyyy.MM.dd");
  private static final DateFormat dttmFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");

  XMLTag(String name, Object value) {
    this.name = name.intern();
    // Only values whose exact class is String are interned; setValue stores its argument exactly
    // as given.
    if(value!=null && value.getClass()== String.class) {
      value = ((String) value).intern();
    }
    this.value = value;
  }

  XMLTag(String name) {
    this.name = name.intern();
    value = null;
  }

  void setSubTags(Vector subTags) {
    this.subTags = subTags;
  }
  Vector getSubTags() {
    return subTags;
  }

  public void addSubTag(XMLTag value) {
    if(subTags==null) { subTags = new Vector(); }
    subTags.addElement(value);
  }

  public void insertSubTag(XMLTag value) {
    if(subTags==null) { subTags = new Vector(); }
    // Places the new child at index 0, ahead of all existing children.
    subTags.insertElementAt(value, 0);
  }

  public int getSubTagCount() {
    if(subTags==null) { return 0; }
    return subTags.size();
  }

  public XMLTag getSubTag(int i) {
    if(subTags==null) { return null; }
    if(i<0 || i>=subTags.size()) { return null; }
    return (XMLTag) subTags.elementAt(i);
  }

  /**
   * Returns the first child with a matching name, in list order, so later duplicates are never
   * found here.
   */
  public XMLTag getSubTag(String tagName) {
    if(subTags==null) { return null; }
    for(int i=0; i<subTags.size(); i++) {
      XMLTag subtag = (XMLTag) subTags.elementAt(i);
      if(subtag.getName().equals(tagName)) { return subtag; }
    }
    return null;
  }

  public boolean hasSubTag(String tagName) {
    if(subTags==null) { return false; }
    for(int i=0; i<subTags.size(); i++) {
      XMLTag subtag = (XMLTag) subTags.elementAt(i);
      if(subtag.getName().equals(tagName)) { return true; }
    }
    return false;
  }

  public String getName() {
    return name;
  }

  public void setValue(Object value) {
    this.value = value;
  }
  public Object getValue() {
    return value;
  }
  public String getStrValue() {
    // A null value reads as the text "null", so the int and long getters then throw
    // NumberFormatException.
    return String.valueOf(getValue());
  }
  public int getIntValue() throws Exception {
    return Integer.parseInt(getStrValue().trim());
  }
  public long getLongValue() throws Exception {
    return Long.parseLong(getStrValue().trim());
  }
  public double getDoubleValue() throws Exception {
    return StringUtils.parseDoubleWithException(getStrValue(), '.');
  }
  public double getDoubleSubTag(String tagName, double defaultVal) {
    XMLTag subtag = getSubTag(tagName);
    if(subtag==null) { return defaultVal; }
    // Unlike the other SubTag getters, this one also returns the default when the value fails to
    // parse, instead of throwing.
    try {
      return subtag.getDoubleValue();
    } catch(Exception e) { return defaultVal; }
  }
  public boolean getBoolValue() {
    // True when the trimmed, upper-cased text starts with Y, e.g. " yes" gives true, while "N" or
    // a null value gives false.
    return getStrValue().toUpperCase().trim().startsWith("Y");
  }
  public boolean getBoolSubTag(String tagName, boolean defaultVal) {
    XMLTag subtag = getSubTag(tagName);
    if(subtag==null) { return defaultVal; }
    return subtag.getBoolValue();
  }
  public String getStrSubTag(String tagName, String defaultVal) {
    XMLTag subtag = getSubTag(tagName);
    if(subtag==null) { return defaultVal; }
    return subtag.getStrValue();
  }

  public Date getDateValue() throws Exception {
    return dtFormat.parse(getStrValue());
  }
  public Date getDateSubTag(String tagName, Date defaultVal) throws Exception {
    XMLTag subtag = getSubTag(tagName);
    if(subtag==null) { return defaultVal; }
    return subtag.getDateValue();
  }

  public Date getDateTimeValue() throws Exception {
    return dttmFormat.parse(getStrValue());
  }

  public Date getDateTimeSubTag(String tagName, Date defaultVal) throws Exception {
    XMLTag subtag = getSubTag(tagName);
    if(subtag==null) { return defaultVal; }
    return subtag.getDateTimeValue();
  }

  public int getIntSubTag(String tagName, int defaultVal) throws Exception {
    XMLTag subtag = getSubTag(tagName);
    if(subtag==null) { return defaultVal; }
    return subtag.getIntValue();
  }

  public long getAmountSubTag(String tagName, long defaultVal, CurrencyType currency) throws Exception {
    XMLTag subtag = getSubTag(tagName);
    if(subtag==null) { return defaultVal; }
    String val = subtag.getStrValue().trim();
    char decChar = '.';
    // A comma anywhere switches the decimal separator, so "12,50" is parsed with ','; otherwise
    // '.' is used.
    if(val.indexOf(',')>=0) {
      decChar = ',';
    }
    return currency.parse(val, decChar);

  }

  public long getLongSubTag(String tagName, long defaultVal) throws Exception {
    XMLTag subtag = getSubTag(tagName);
    if(subtag==null) { return defaultVal; }
    return subtag.getLongValue();
  }

  public String[] getStrListSubTag(String tagName) {
    // Collects the value of every child with that name, in order, and returns an empty array when
    // the tag has no children or none match.
    if(subTags==null) { return new String[0]; }
    Vector strVect = new Vector();
    for(int i=0; i<subTags.size(); i++) {
      XMLTag subtag = (XMLTag) subTags.elementAt(i);
      if(subtag.getName().equals(tagName)) { strVect.addElement(subtag.getStrValue()); }
    }
    return StringUtils.vectorToStringArray(strVect);
  }

  public String toString() {
    return getName()+": "+getValue();
  }

}
