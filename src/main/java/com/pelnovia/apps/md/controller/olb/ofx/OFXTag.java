/*
 * Builds and serializes a tree of OFX tags, where each node holds a trimmed name and either a leaf
 * value or an ordered list of child tags, plus optional string attributes. Callers assemble trees
 * with addSubTag and read them back through typed getters. Those getters look up the first child
 * whose name matches exactly and fall back to a default when it is absent or cannot be parsed.
 * Output comes from one of three recursive writers: write gives SGML-style output with optional
 * indentation, writeWithNewLines breaks lines after values, and writeXMLWithNewLines closes every
 * element.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.util.StringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A simple class representing an OFX tag.
 */
public class OFXTag {
  //- PRIVATE ------------------------------------------------------------------

  private String     name;       //tag name
  /**
   * A null value marks an aggregate, whose subTags are written between opening and closing tags;
   * when the value is non-null the writers ignore subTags entirely.
   */
  private Object     value;      //tag value - null when the tag holds sub-tags
  /**
   * Created lazily by addSubTag, so the getters treat null the same as an empty list.
   */
  private Vector	 subTags = null;
  /**
   * Created lazily by setAttribute; setAttributes instead replaces it with the caller's table.
   */
  private Hashtable attributes = null;
  /**
   * When true, write (in pretty mode) and writeWithNewLines (for leaf values only) skip the
   * NEWLINE after this tag; writeXMLWithNewLines ignores it.
   */
  private boolean	 suppressNewLine = false;

  /**
   * Line breaks are written as carriage return plus line feed.
   */
  private static final String NEWLINE = "\r\n";


  /**
   * ctor
   * <b>name</b>Name of the OFX tag.
   * <b>value</b>Value associated with the tag.  Strings are trimmed.
   */
  OFXTag(String name, Object value) {
    this.name = name.trim();
	// Only String values are trimmed; other objects are stored as given and rendered later via
	// String.valueOf.
	if (value!=null && value instanceof String) {
		value = ((String)value).trim();
	}
    this.value = value;
  }

  /** ctor for booleans */

  OFXTag(String name, boolean value) {
    // Booleans are stored as "Y" or "N", which getBoolValue reads back by checking the first
    // letter.
    this(name,value?"Y":"N");
  }

  OFXTag(String name) {
    // A null value makes this tag an aggregate meant to hold children.
    this(name,null);
  }
  
  /**
   * A null argument is ignored and returned as null; returning the child lets a caller add it and
   * then fill it in one expression.
   */
  public OFXTag addSubTag(OFXTag value) {
    if(value!=null) {
      if(subTags==null) {
        subTags = new Vector();
      }
      subTags.addElement(value);
    }
    return value;  // so that it can be chained
  }

  public int getSubTagCount() {
    if(subTags==null) 
      return 0;
    return subTags.size();
  }
  
  public OFXTag getSubTag(int i) {
    if(subTags==null) 
      return null;
    // An out-of-range index yields null rather than an exception.
    if(i<0||i>=subTags.size())
      return null;
    return (OFXTag)subTags.elementAt(i);
  }
  
  /**
   * The match is case-sensitive and the first matching child wins, whereas hasName compares
   * case-insensitively.
   */
  public OFXTag getSubTag(String name) {
  	if(subTags==null)
  		return null;
  	
  	for(int i=0; i<subTags.size(); i++) {
  		OFXTag subtag = (OFXTag)subTags.elementAt(i);
  		if(subtag.getName().equals(name)) 
  			return subtag;
  	}
  	return null;
  }
  
  public boolean hasSubTag(String name) {
  	if(subTags==null)
  		return false;
  	
  	for(int i=0; i<subTags.size(); i++) {
  		OFXTag subtag = (OFXTag)subTags.elementAt(i);
  		if(subtag.getName().equals(name)) 
  			return true;
  	}
  	return false;
  }
  
  public void setSuppressNewLine(boolean suppressNew) {
	suppressNewLine = suppressNew;
  }

  public boolean hasName(String nm) {
  	return name.equalsIgnoreCase(nm);
  }

  public String getName() {
    return name;
  }

  public void setValue(Object value) {
	if (value!=null && value instanceof String) {
		value = ((String)value).trim();
	}
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public String getStrValue() {
    // A null value gives the text "null", so numeric parsing of an aggregate fails and
    // getBoolValue returns false for it.
    return String.valueOf(getValue());
  }

  public int getIntValue() throws Exception {
    return Integer.parseInt(getStrValue().trim());
  }

  /**
   * Any failure, including an aggregate or non-numeric text, logs the tag's pretty-printed form
   * and returns the default.
   */
  public int getIntValue(int defaultValue) {
    try {
      return getIntValue();
    }
    catch(Exception e) {
      System.err.println("Error parsing integer tag: "+this);
      return defaultValue;
    }
  }

  public long getLongValue() throws Exception {
    return Long.parseLong(getStrValue().trim());
  }

  public long getLongValue(long defaultValue) {
    try {
      return getLongValue();
    }
    catch(Exception e) {
      System.err.println("Error parsing long tag: "+this);
      return defaultValue;
    }
  }
  
  public URL getUrlValue() throws Exception {
    return new URL(getStrValue());
  }

  public URL getUrlValue(URL defaultValue) {
    try {
      return getUrlValue();
    }
    catch(Exception e) {
      System.err.println("Error parsing URL tag: "+this);
      return defaultValue;
    }
  }
  
  public boolean getBoolValue() {
    // After trimming, any value whose first letter is y or Y counts as true: "Y" and "yes" are
    // true, while "N" and "" are false.
    return getStrValue().toUpperCase().trim().startsWith("Y");
  }

  public boolean getBoolSubTag(String name, boolean defaultVal) {
    OFXTag subtag = getSubTag(name);
    if(subtag==null) return defaultVal;
    return subtag.getBoolValue();
  }

  public String getStrSubTag(String name, String defaultVal) {
    OFXTag subtag = getSubTag(name);
    if(subtag==null) return defaultVal;
    return subtag.getStrValue();
  }
  
  public int getIntSubTag(String name, int defaultVal) {
    OFXTag subtag = getSubTag(name);
    if(subtag==null) return defaultVal;
    return subtag.getIntValue(defaultVal);
  }
  
  /**
   * The decimal separator is chosen from the text itself, so "12,50" is parsed with ',' and
   * "12.50" with '.'; only a missing child falls back to defaultVal.
   */
  public long getAmountSubTag(String name, long defaultVal, CurrencyType currency) {
	OFXTag subtag = getSubTag(name);
	if(subtag==null) return defaultVal;
	String val = subtag.getStrValue().trim();
	char decChar = '.';
	if(val.indexOf(',')>=0) decChar=',';
	return currency.parse(val, decChar);
  }

  public long getLongSubTag(String name, long defaultVal) {
    OFXTag subtag = getSubTag(name);
    if(subtag==null) return defaultVal;
    return subtag.getLongValue(defaultVal);
  }
  
  public URL getUrlSubTag(String name, URL defaultVal) {
    OFXTag subtag = getSubTag(name);
    if(subtag==null) return defaultVal;
    return subtag.getUrlValue(defaultVal);
  }
  
  /**
   * Collects the values of every child with this exact name, in insertion order, and returns an
   * empty array when there are none.
   */
  public String[] getStrListSubTag(String name) {
    if(subTags==null) return new String[0];
    Vector strVect = new Vector();
    for(int i=0; i<subTags.size(); i++) {
      OFXTag subtag = (OFXTag)subTags.elementAt(i);
      if(subtag.getName().equals(name)) {
	      strVect.addElement(subtag.getStrValue());
      }
    }
    return StringUtils.vectorToStringArray(strVect);
  }


  /**
   * Stores the given table itself, so later changes by the caller show through here.
   */
  void setAttributes(Hashtable newAttributes) {
  	attributes = newAttributes;
  }
  
  void setAttribute(String name, String val) {
  	if(attributes==null) {
  		attributes = new Hashtable();
  	}
  	attributes.put(name, val);
  }

  /**
   * The default covers both a missing key and a tag that has no attribute table yet.
   */
  String getAttribute(String name, String defaultVal) {
  	String val = getAttribute(name);
  	if (val==null)
  		return defaultVal;
	else
  		return val;
  }

  String getAttribute(String name) {
  	if (attributes==null) {
  		return null;
  	}
  	return (String)attributes.get(name);
  }

  
  /**
   * Write the OFXTag to a Writer; use new lines when pretty=true.
   */
  public void write(Writer out, boolean pretty, String prefix) throws IOException {
    StringBuffer indent = new StringBuffer();

    // The prefix is this level's indentation; in pretty mode each child receives the prefix plus
    // two spaces.
    if (pretty && prefix!=null) out.write(prefix);
    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);
    // An empty-string value is written as a self-closing "<NAME />" with no end tag.
    if(value!=null && String.valueOf(value).length()<=0) {
      out.write(" />");
      if (pretty && !suppressNewLine) out.write(NEWLINE);
      return;
    }
    out.write(">");

    // Leaf values get no end tag, in SGML style: name "X" with value "5" gives "<X>5".
    if(value!=null) {
      out.write(OFXUtil.encodeString(String.valueOf(value)));
    }
    else {
      if(pretty) {
       	out.write(NEWLINE);
      }
      // In non-pretty mode children get an empty prefix, so no indentation appears anywhere.
      for(int i=0; subTags!=null && i<subTags.size(); i++) {
      	((OFXTag)subTags.elementAt(i)).write(out, pretty, pretty?prefix+"  ":"");
      }
      if (pretty && prefix!=null) out.write(prefix);
      out.write("</");
      out.write(tagName);
      out.write(">");
    }
    
    if (pretty && !suppressNewLine) out.write(NEWLINE);
  }
  
  
  
   
  /**
   * Write the OFXTag to a Writer, with a new line after each value, after the
   * opening tag of an aggregate and after its closing tag.
   */
  public void writeWithNewLines(Writer out) throws IOException {
    StringBuffer indent = new StringBuffer();

    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);
    // An empty value becomes "<X/>" and is followed only by the usual leaf line break.
    if(value!=null && String.valueOf(value).length()==0) {
      out.write("/");
    }
    out.write(">");

    if(value!=null) {
      if(String.valueOf(value).length()!=0) {
	out.write(OFXUtil.encodeString(String.valueOf(value)));
      }
      // Only leaves honour suppressNewLine; aggregates always break after their opening and
      // closing tags.
      if(!suppressNewLine) {
      	out.write(NEWLINE);
      }
    }
    else {
      out.write(NEWLINE);
      for(int i=0; subTags!=null && i<subTags.size(); i++) {
      	((OFXTag)subTags.elementAt(i)).writeWithNewLines(out);
      }
      out.write("</");
      out.write(tagName);
      out.write(">");
      out.write(NEWLINE);
    }
  }
    
     
  /**
   * Write the OFXTag to a Writer as XML: every non-empty element gets an end-tag
   * followed by a new line, and empty values are written as self-closing tags.
   */
  public void writeXMLWithNewLines(Writer out) throws IOException {
    StringBuffer indent = new StringBuffer();

    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);
    // Computed once because it decides both the self-closing form and whether an end tag follows.
    boolean blankValue = value!=null && String.valueOf(value).length()==0;
    if(blankValue) {
      out.write("/");
    }
    out.write(">");

    if(value!=null) {
      if(!blankValue) {
      	out.write(OFXUtil.encodeString(String.valueOf(value)));
      }
    }
    else {
      out.write(NEWLINE);
      for(int i=0; subTags!=null && i<subTags.size(); i++) {
      	((OFXTag)subTags.elementAt(i)).writeXMLWithNewLines(out);
      }
    }
   	// Every non-blank tag, including leaves, gets an end tag and a line break: "<X>5</X>" followed
   	// by NEWLINE.
   	if(!blankValue) {
	    out.write("</");
	    out.write(tagName);
	    out.write(">");
	    out.write(NEWLINE);
   	}
  }
    
     
  /**
   * Encoding errors are printed, and whatever was written before the failure is returned.
   */
  public String toNewLineString() {
    StringWriter w = new StringWriter();
    try {
      writeWithNewLines(w);
    }
    catch(Exception e) {
      System.err.println("Error encoding tags: " + e);
      e.printStackTrace(System.err);
    }
    return w.toString();
  }
  
  /**
   * Uses pretty mode with an empty prefix, so the root is unindented and each nested level adds
   * two spaces; the typed getters use this text in their error messages.
   */
  public String toString() {
    StringWriter w = new StringWriter();
    try {
      write(w, true, "");
    }
    catch(Exception e) {
      System.err.println("Error encoding tags: " + e);
      e.printStackTrace(System.err);
    }
    return w.toString();
  }
}
