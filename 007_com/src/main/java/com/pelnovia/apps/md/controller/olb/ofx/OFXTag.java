/*
 * Models one node of an OFX-style tag tree. Each node has a trimmed name, and either a scalar
 * value or an ordered list of child tags, plus optional string attributes. Typed getters read the
 * value as a string, int, long, date, URL, boolean or currency amount. The *SubTag variants look
 * up a child by exact name and return the caller's default when that child is missing. Three
 * writers walk the tree recursively and differ in how they close tags and break lines. toString
 * and toNewLineString capture write and writeWithNewLines into a string.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class OFXTag {
  /**
   * Trimmed once at construction. getSubTag, hasSubTag and getStrListSubTag compare it
   * case-sensitively, but hasName ignores case.
   */
  private String name;
  /**
   * Three states drive every writer: null marks a container whose content is subTags, an empty
   * string marks a blank self-closing tag, and anything else is a scalar value.
   */
  private Object value;
  /**
   * Created on the first non-null addSubTag. Readers treat null the same as an empty list.
   */
  private List<OFXTag> subTags = null;

  private HashMap<String, String> attributes = null;

  /**
   * When true, write drops the CRLF after this tag, and writeWithNewLines drops it only after a
   * valued or blank tag. writeXMLWithNewLines ignores it.
   */
  private boolean suppressNewLine = false;

  private static final String NEWLINE = "\r\n";

  /**
   * A null value is kept as null, so the tag becomes a container. Any other value is trimmed, so "
   * 12 " is stored as "12".
   */
  OFXTag(String nm, String v) {
    this.name = nm.trim();
    if (v != null) {
      v = v.trim();
    }
    this.value = v;
  }

  /**
   * Stored as "Y" or "N", which getBoolValue reads back by its first letter.
   */
  OFXTag(String nm, boolean val) {
    this(nm, val ? "Y" : "N");
  }

  OFXTag(String nm) {
    this(nm, null);
  }

  /**
   * Null is ignored. The argument is returned so a new child can be built inline. Insertion order
   * is kept and becomes output order.
   */
  public OFXTag addSubTag(OFXTag v) {
    if (v != null) {
      if (this.subTags == null) this.subTags = new ArrayList<OFXTag>();
      this.subTags.add(v);
    }
    return v;
  }

  public int getSubTagCount() {
    if (this.subTags == null) return 0;
    return this.subTags.size();
  }

  /**
   * An index outside 0..size-1 yields null instead of throwing.
   */
  public OFXTag getSubTag(int i) {
    if (this.subTags == null) return null;
    if ((i < 0) || (i >= this.subTags.size())) {
      return null;
    }
    return this.subTags.get(i);
  }

  /**
   * Returns only the first match. Later duplicates are reachable through getSubTag(int) or
   * getStrListSubTag.
   */
  public OFXTag getSubTag(String nm) {
    if (this.subTags == null) return null;
    for (OFXTag subtag : this.subTags) {
      if (subtag.getName().equals(nm)) {
        return subtag;
      }
    }
    return null;
  }

  public boolean hasSubTag(String nm) {
    if (this.subTags == null) return false;
    for (OFXTag subtag : this.subTags) {
      if (subtag.getName().equals(nm)) {
        return true;
      }
    }
    return false;
  }

  public void setSuppressNewLine(boolean b) {
    this.suppressNewLine = b;
  }

  public boolean hasName(String n) {
    return this.name.equalsIgnoreCase(n);
  }

  public String getName() {
    return this.name;
  }

  /**
   * Only Strings are trimmed. The writers and getStrValue render other objects through
   * String.valueOf.
   */
  public void setValue(Object v) {
    if ((v != null) && ((v instanceof String))) {
      v = ((String)v).trim();
    }
    this.value = v;
  }

  public Object getValue() {
    return this.value;
  }

  /**
   * A null value becomes the text "null" through String.valueOf. A CDATA wrapper is stripped: the
   * prefix is 9 characters and the suffix 3, so "<![CDATA[abc]]>" yields "abc".
   */
  public String getStrValue() {
    String val = String.valueOf(getValue());
    if ((val.startsWith("<![CDATA[")) && (val.endsWith("]]>"))) {
      val = val.substring(9, val.length() - 3);
    }
    return val;
  }

  public int getIntValue() throws Exception {
    // Trims again because CDATA content is not trimmed by setValue.
    return Integer.parseInt(getStrValue().trim());
  }

  /**
   * On any parse failure, the whole tag is printed via toString and the default is returned.
   */
  public int getIntValue(int defaultVal) {
    try {
      return getIntValue();
    } catch (Exception e) {
      System.err.println("Error parsing integer tag: " + this);
    }
    return defaultVal;
  }

  public long getLongValue() throws Exception {
    return Long.parseLong(getStrValue().trim());
  }

  public long getLongValue(long defaultVal) {
    try {
      return getLongValue();
    } catch (Exception e) {
      System.err.println("Error parsing long tag: " + this);
    }
    return defaultVal;
  }

  /**
   * Returns epoch milliseconds. Any exception from parsing is logged with the raw text and the tag
   * name, and then the default is returned.
   */
  public long getDateValue(OFXDateFormatter df, long defaultVal) {
    try {
      return df.parseDate(getStrValue()).getTime();
    } catch (Exception e) {
      System.err.println("Had a bad date ('" + getStrValue() + "') in OFX tag '" + getName() + "': " + e);
    }
    return defaultVal;
  }

  /**
   * A missing child returns the default silently. A present but unparsable child logs before
   * falling back.
   */
  public long getDateSubTag(String nm, OFXDateFormatter df, long defaultVal) {
    OFXTag subtag = getSubTag(nm);
    if (subtag == null) return defaultVal;
    return subtag.getDateValue(df, defaultVal);
  }

  public URL getUrlValue() throws Exception {
    return new URL(getStrValue());
  }

  public URL getUrlValue(URL defaultVal) {
    try {
      return getUrlValue();
    } catch (Exception e) {
      System.err.println("Error parsing URL tag: " + this);
    }
    return defaultVal;
  }

  public boolean getBoolValue() {
    // Case-insensitive test of the first non-blank letter, so "yes" and "y" are true, while "N",
    // "" and "null" are false.
    return getStrValue().toUpperCase().trim().startsWith("Y");
  }

  public boolean getBoolSubTag(String nm, boolean defaultVal) {
    OFXTag subtag = getSubTag(nm);
    if (subtag == null) return defaultVal;
    return subtag.getBoolValue();
  }

  public String getStrSubTag(String nm, String defaultVal) {
    OFXTag subtag = getSubTag(nm);
    if (subtag == null) return defaultVal;
    return subtag.getStrValue();
  }

  public int getIntSubTag(String nm, int defaultVal) {
    OFXTag subtag = getSubTag(nm);
    if (subtag == null) return defaultVal;
    return subtag.getIntValue(defaultVal);
  }

  /**
   * The default is used only when the child is absent. No exception handling wraps the parse.
   */
  public long getAmountSubTag(String nm, long defaultVal, CurrencyType ct) {
    OFXTag subtag = getSubTag(nm);
    if (subtag == null) return defaultVal;
    String val = subtag.getStrValue().trim();
    char decChar = '.';
    // A comma anywhere makes it the decimal separator, so "12,50" is parsed with ',' and "12.50"
    // with '.'.
    if (val.indexOf(',') >= 0) {
      decChar = ',';
    }
    return ct.parse(val, decChar);
  }

  public long getLongSubTag(String nm, long defaultVal) {
    OFXTag subtag = getSubTag(nm);
    if (subtag == null) return defaultVal;
    return subtag.getLongValue(defaultVal);
  }

  public URL getUrlSubTag(String nm, URL defaultVal) {
    OFXTag subtag = getSubTag(nm);
    if (subtag == null) return defaultVal;
    return subtag.getUrlValue(defaultVal);
  }

  /**
   * Collects the values of every child with this exact name, in order. Returns an empty array when
   * there are none.
   */
  public String[] getStrListSubTag(String nm) {
    if (this.subTags == null) return new String[0];
    ArrayList<String> strVect = new ArrayList<>();
    for (OFXTag subtag : this.subTags) {
      if (subtag.getName().equals(nm)) {
        strVect.add(subtag.getStrValue());
      }
    }
    return strVect.toArray(new String[0]);
  }

  /**
   * Replaces any earlier attribute map outright. Raw keys and values are converted with
   * String.valueOf.
   */
  void setAttributes(Hashtable atts) {
    HashMap<String,String> _atts = new HashMap<String,String>();
    for (Object attKey: atts.keySet()) {
      _atts.put(String.valueOf(attKey), String.valueOf(atts.get(attKey)));
    }
    attributes = _atts;
  }

  void setAttribute(String name, String val) {
    if (attributes == null) {
      attributes = new HashMap<String,String>();
    }
    attributes.put(name, val);
  }

  /**
   * The default is returned both when the name is absent and when it maps to null.
   */
  String getAttribute(String name, String defaultVal) {
    String val = getAttribute(name);
    if (val == null) {
      return defaultVal;
    }
    return val;
  }

  String getAttribute(String name) {
    if (attributes == null) {
      return null;
    }
    return attributes.get(name);
  }

  List<String> getAttributeNames() {
    return new ArrayList<>(attributes.keySet());
  }

  /**
   * A blank value gives "<NAME />". A scalar gives "<NAME>value" with no end tag, e.g. CODE "0"
   * gives "<CODE>0". A container gives "<NAME>", then its children, then "</NAME>". With doIndent,
   * CRLFs follow the open tag and each finished tag.
   */
  public void write(Writer out, boolean doIndent, String indent) throws IOException {
    out.write("<");
    String tagName = OFXUtil.encodeString(this.name);
    out.write(tagName);
    if ((this.value != null) && (String.valueOf(this.value).length() <= 0)) {
      out.write(" />");
      if ((doIndent) && (!this.suppressNewLine)) {
        out.write("\r\n");
      }
      return;
    }
    out.write(">");
    if (this.value != null) {
      out.write(OFXUtil.encodeString(String.valueOf(this.value)));
    } else {
      if (doIndent) {
        out.write("\r\n");
      }
      if (this.subTags != null) {
        for (OFXTag subtag : this.subTags) {
          // Children inherit doIndent, and each level's indent string grows by two spaces.
          subtag.write(out, doIndent, doIndent ? indent + "  " : "");
        }
      }
      out.write("</");
      out.write(tagName);
      out.write(">");
    }
    if ((doIndent) && (!this.suppressNewLine)) {
      out.write("\r\n");
    }
  }

  /**
   * A blank tag gives "<NAME/>" and a scalar gives "<NAME>value", each followed by CRLF unless
   * suppressed. A container always gets CRLF after both its open and end tags.
   */
  public void writeWithNewLines(Writer out) throws IOException {
    out.write("<");
    String tagName = OFXUtil.encodeString(this.name);
    out.write(tagName);
    if ((this.value != null) && (String.valueOf(this.value).length() == 0)) {
      out.write("/");
    }
    out.write(">");
    if (this.value != null) {
      if (String.valueOf(this.value).length() != 0) {
        out.write(OFXUtil.encodeString(String.valueOf(this.value)));
      }
      if (!this.suppressNewLine) {
        out.write("\r\n");
      }
    } else {
      out.write("\r\n");
      if (this.subTags != null) {
        for (OFXTag subtag : this.subTags) {
          subtag.writeWithNewLines(out);
        }
      }
      out.write("</");
      out.write(tagName);
      out.write(">");
      out.write("\r\n");
    }
  }

  /**
   * XML form: every scalar gets a matching end tag, e.g. "<CODE>0</CODE>" plus CRLF. A blank tag
   * is written "<NAME/>" with no line break after it.
   */
  public void writeXMLWithNewLines(Writer out) throws IOException {
    out.write("<");
    String tagName = OFXUtil.encodeString(this.name);
    out.write(tagName);
    boolean blankValue = (this.value != null) && (String.valueOf(this.value).length() == 0);
    if (blankValue) {
      out.write("/");
    }
    out.write(">");
    if (this.value != null) {
      if (!blankValue) {
        out.write(OFXUtil.encodeString(String.valueOf(this.value)));
      }
    } else {
      out.write("\r\n");
      if (this.subTags != null) {
        for (OFXTag subtag : this.subTags) {
          subtag.writeXMLWithNewLines(out);
        }
      }
    }
    // self-closed blank tags get no closing tag
    if (!blankValue) {
      out.write("</");
      out.write(tagName);
      out.write(">");
      out.write("\r\n");
    }
  }

  /**
   * An encoding error is printed, and whatever was written before it is still returned.
   */
  public String toNewLineString() {
    StringWriter w = new StringWriter();
    try {
      writeWithNewLines(w);
    } catch (Exception e) {
      System.err.println("Error encoding tags: " + e);
      e.printStackTrace(System.err);
    }
    return w.toString();
  }

  @Override
  public String toString() {
    // Uses write with line breaks on, so scalar tags appear without end tags.
    StringWriter w = new StringWriter();
    try {
      write(w, true, "");
    } catch (Exception e) {
      System.err.println("Error encoding tags: " + e);
      e.printStackTrace(System.err);
    }
    return w.toString();
  }
}
