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

/**
 * Represents a single tag in the OFX format.
 */

public class OFXTag
{
  /**
   * tag name value
   */
  private String name;

  /**
   * tag value
   */
  private Object value;
  
  /**
   * sub tags (null if none)
   */
  private List<OFXTag> subTags = null;

  /**
   * attributes (null if none)
   */
  private HashMap<String,String> attributes = null;

  /**
   * whether the trailing newline is left out when writing this tag
   */
  private boolean suppressNewLine = false;

  /**
   * OFX line breaks are CRLF.
   */
  private static final String NEWLINE = "\r\n";
  
  /**
   * Constructor
   * @param name tag name
   * @param value tag value
   */
  OFXTag(String name, String value)
  {
    // name must be non-null; it and a string value are trimmed.
    this.name = name.trim();
    if (value != null)
      value = value.trim();
    this.value = value;
  }

  OFXTag(String name, boolean value)
  {
    // Booleans are stored as "Y" or "N", which getBoolValue reads back.
    this(name, (value ? "Y" : "N"));
  }

  /**
   * Constructor
   * @param name tag name
   */
  OFXTag(String name)
  {
    this(name, null);
  }

  /**
   * Add a sub-tag to this XML tag.
   * @param value the sub tag to add
   * @return the new tag
   */
  public OFXTag addSubTag(OFXTag value)
  {
    // Null sub-tags are ignored; the list is made on first add, so leaf tags keep subTags null.
    if (value != null)
    {
      if (subTags == null)
        subTags = new ArrayList<OFXTag>();
      subTags.add(value);
    }
    return value;
  }

  /**
   * Returns the number of sub-tags
   * @return number of sub-tags, or 0 if none
   */
  public int getSubTagCount()
  {
    if (subTags == null)
      return 0;
    else
      return subTags.size();
  }

  /**
   * Returns the sub tag at the specified position.
   * @param i position of the sub-tag to get
   * @return the specified tag of null if there is no sub-tag
   */
  public OFXTag getSubTag(int i)
  {
    if (subTags == null)
      return null;
    // An out-of-range index returns null rather than throwing.
    if (i < 0 || i >= subTags.size())
      return null;
    return subTags.get(i);
  }


  /**
   * Fetches a sub tag of the specified name.  If there is more than one
   * tag with the specified name, then only the first one is returned.
   * @param tagName name of the tag to get
   * @return the sub tag or null if not found
   */
  public OFXTag getSubTag(String tagName)
  {
    if (subTags == null)
      return null;
    for (OFXTag subtag : subTags) {
      // Names match case-sensitively here and in hasSubTag, unlike hasName.
      if (subtag.getName().equals(tagName))
        return subtag;
    }
    return null;
  }


  public boolean hasSubTag(String tagName)
  {
    if (subTags == null) {
      return false;
    }
    for (OFXTag subtag : subTags) {
      if (subtag.getName().equals(tagName)) {
        return true;
      }
    }
    return false;
  }


  /**
   * Sets whether a newline should be appended to contents this tag
   */
  public void setSuppressNewLine( boolean suppressNewLine ) {
      this.suppressNewLine = suppressNewLine;
  }


  public boolean hasName(String nm)
  {
    // Case-insensitive, unlike getSubTag and hasSubTag.
    return name.equalsIgnoreCase(nm);
  }

  /**
   * Gets the name of this tag.
   * @return tag name
   */
  public String getName()
  {
    return name;
  }


  /**
   * Sets the value of this tag.
   * @param value the value to set; strings are trimmed
   */
  public void setValue(Object value)
  {
    // Only strings are trimmed; other objects are kept as given and written through
    // String.valueOf.
    if (value != null && value instanceof String)
      value = ((String)value).trim();
    this.value = value;
  }

  /**
   * Fetches the raw value as it was set.
   * @return the value of this tag
   */
  public Object getValue()
  {
    return value;
  }

  /**
   * Fetches the value as a string.
   * @return the value of this tag
   */
  public String getStrValue()
  {
    // A null value becomes the string "null", so this never returns null. For an aggregate,
    // getIntValue then fails and getBoolValue gives false.
    return String.valueOf(getValue());
  }

  /**
   * Return the value converted to an integer.  Will throw
   * an exception if this fails.
   * @return this value as an integer
   * @throws java.lang.Exception an error parsing the integer value
   */
  public int getIntValue()
    throws Exception
  {
    return Integer.parseInt(getStrValue().trim());
  }

  /**
   * Return the value converted to an integer.
   * @param defaultValue value to return if an error occurs
   * @return this value as an integer
   */
  public int getIntValue(int defaultValue)
  {
    try{
      return getIntValue();
    }catch(Exception e)
    {
      // On a parse failure the error is logged with the whole tag text, and defaultValue is
      // returned.
      System.err.println("Error parsing integer tag: "+this);
      return defaultValue;
    }
  }

  /**
   * Return the value converted to a long.  Will throw
   * an exception if this fails.
   * @return this value as a long
   * @throws java.lang.Exception an error parsing the long value
   */
  public long getLongValue()
    throws Exception
  {
    return Long.parseLong(getStrValue().trim());
  }

  /**
   * Return the value converted to a long.
   * @param defaultValue value to return if an error occurs
   * @return this value as a long
   */
  public long getLongValue(long defaultValue)
  {
    try{
      return getLongValue();
    }catch(Exception e)
    {
      System.err.println("Error parsing long tag: "+this);
      return defaultValue;
    }
  }

  /**
   * Get the value as a date (long)
   * @param dateFormatter the formatter to use to parse the date
   * @param defaultValue the default value to use
   * @return the parsed date or default on error
   */
  public long getDateValue(OFXDateFormatter dateFormatter, long defaultValue)
  {
    try
    {
      // parseDate never returns null here, so only its exceptions reach the catch, including
      // NumberFormatException.
      return dateFormatter.parseDate(getStrValue()).getTime();

    }catch(Exception e)
    {
      System.err.println("Had a bad date ('"+getStrValue()+"') in OFX tag '"+getName()+"': "+e);
      return defaultValue;
    }
  }

  /**
   * Return the value of the sub tag as a date (long)
   * @param tagName the name of the tag to search for
   * @param dateFormatter the formatter to use to parse the date
   * @param defaultVal the default value to use
   * @return the parsed date or default on error
   */
  public long getDateSubTag(String tagName, OFXDateFormatter dateFormatter, long defaultVal)
  {
    OFXTag subtag = this.getSubTag(tagName);
    if (subtag == null)
      return defaultVal;
    return subtag.getDateValue(dateFormatter, defaultVal);
  }

  /**
   * Return the value converted to a URL.  Will throw
   * an exception if this fails.
   * @return this value as a URL
   * @throws java.lang.Exception an error parsing the URL value
   */
  public URL getUrlValue()
    throws Exception
  {
    return (new URL(getStrValue()));
  }

  /**
   * Return the value converted to a URL.
   * @param defaultValue value to return if an error occurs
   * @return this value as a URL or null
   */
  public URL getUrlValue(URL defaultValue)
  {
    try{
      return getUrlValue();
    }catch(Exception e)
    {
      System.err.println("Error parsing URL tag: "+this);
      return defaultValue;
    }
  }




  /**
   * Return the value converted to a boolean.
   * @return this value as a boolean
   */
  public boolean getBoolValue()
  {
    // Anything starting with Y or y after trimming is true. "N", an empty value and a null value
    // are false.
    return getStrValue().toUpperCase().trim().startsWith("Y");
  }


  public boolean getBoolSubTag( String tagName, boolean defaultVal ) {
    OFXTag subtag = getSubTag(tagName);

    if ( subtag == null ) {

        return ( defaultVal );
    }

    return ( subtag.getBoolValue() );
  }

  /**
   * look for a tag and return its value, or defaultVal
   * if it's not found.
   * @param tagName name of tag to find
   * @param defaultVal value to return if not found
   */
  public String getStrSubTag(String tagName, String defaultVal)
  {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null)
      return defaultVal;
    return subtag.getStrValue();
  }

  /**
   * look for a subtag and return its value, or defaultVal
   * if it's not found.
   * @param tagName name of tag to find
   * @param defaultVal value to return if not found
   */
  public int getIntSubTag(String tagName, int defaultVal)
  {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null)
      return defaultVal;
    return subtag.getIntValue(defaultVal);
  }

  /**
   * look for a subtag with an Amount Format (i.e. #,###,###.##),
   * and return its value, or defaultVal if it's not found.
   * @param tagName name of tag to find
   * @param defaultVal value to return if not found
   */
  public long getAmountSubTag(String tagName, long defaultVal, CurrencyType currency)
  {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null)
      return defaultVal;
    String val = subtag.getStrValue().trim();
    char decChar = '.';
    // Any comma makes ',' the decimal character passed to currency.parse; otherwise '.' is used.
    // currency must be non-null when the subtag exists.
    if (val.indexOf(',') >= 0) {
      decChar = ',';
    }
    return currency.parse(val, decChar);
  }

  /**
   * look for a subtag and return its value, or defaultVal
   * if it's not found.
   * @param tagName name of tag to find
   * @param defaultVal value to return if not found
   */
  public long getLongSubTag(String tagName, long defaultVal)
  {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null)
      return defaultVal;
    return subtag.getLongValue(defaultVal);
  }


  /**
   * look for a subtag and return its value, or defaultVal
   * if it's not found.
   * @param tagName name of tag to find
   * @param defaultVal value to return if not found
   */
  public URL getUrlSubTag(String tagName, URL defaultVal)
  {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null)
      return defaultVal;
    return subtag.getUrlValue(defaultVal);
  }

  /**
   * returns the values of all subtags matching the given
   * name.  Will always return an array, never null.
   * @param tagName name of tag to find
   */
  public
  String[] getStrListSubTag(String tagName)
  {
    // Returns an empty array, never null; values keep the order of the subtags.
    if (subTags == null)
      return new String[0];
    ArrayList<String> strVect = new ArrayList<String>();
    for (OFXTag subtag : subTags) {
      if (subtag.getName().equals(tagName)) {
        strVect.add(subtag.getStrValue());
      }
    }
    return strVect.toArray(new String[0]);
  }

  void setAttributes(Hashtable newAttributes)
  {
    HashMap<String,String> atts = new HashMap<String,String>();
    for (Object attKey : newAttributes.keySet())
    {
      // Keys and values are stored as strings; each call replaces all earlier attributes.
      atts.put(String.valueOf(attKey),
               String.valueOf(newAttributes.get(attKey)));
    }
    this.attributes = atts;
  }


  void setAttribute(String name, String val) {
      if (attributes==null) {
          attributes = new HashMap<String,String>();
      }
      attributes.put(name, val);
  }


  String getAttribute(String name, String defaultVal) {
    String val = getAttribute(name);
    if (val==null) {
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
    if (attributes == null) {
      return new ArrayList<String>();
    }
    // Returns a copy, so changing the list leaves the tag's attributes untouched.
    return new ArrayList<String>(attributes.keySet());
  }


  /**
   * Formats this tag as a string.  Includes subtags
   * @param out writer to write tag data to
   * @param pretty whether or not to include linebreaks and indenting between tags
   * @param prefix a prefix for the tag line (used only in pretty mode)
   */
  public void write(Writer out, boolean pretty, String prefix)
    throws IOException
  {
    if (pretty && prefix != null) { out.write(prefix); }
    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);
    
    // An empty-string value is written self-closing as "<NAME />". A non-empty value is written
    // with no closing tag. A null value marks an aggregate: its subtags follow, then a closing
    // tag.
    if ((value != null && String.valueOf(value).length() <= 0))
    {
      out.write(" />");
      if( pretty && !suppressNewLine ) { out.write( "\r\n" ); }
      return;
    }
    out.write(">");

    if (value != null)
    {
      out.write(OFXUtil.encodeString(String.valueOf(value)));
    }
    else
    {
      if ( pretty )
      {
        out.write( "\r\n" );
      }
      if (subTags != null)
      {
        for (OFXTag subtag : subTags) {
          subtag.write(out, pretty, pretty?prefix+"  ":"");
        }
      }
      if (pretty && prefix != null) { out.write(prefix); }
      out.write("</");
      out.write(tagName);
      out.write(">");
    }

    if( pretty && !suppressNewLine ) { out.write( "\r\n" ); }
  }


  /**
   * Formats this tag as a string.  Includes newlines around tags
   * @param out writer to write tag data to
   */
  public
  void writeWithNewLines( Writer out )
    throws IOException
  {
    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);

    if (value != null && String.valueOf(value).length() == 0) {
      out.write("/");
    }
    out.write(">");

    if (value != null)
    {
      if (String.valueOf(value).length() != 0) {
        out.write(OFXUtil.encodeString(String.valueOf(value)));
      }
      // Leaf tags honour suppressNewLine, but aggregates always end with a line break.
      if( !suppressNewLine ) { out.write( NEWLINE ); }
    }
    else
    {
      out.write( NEWLINE );
      if (subTags != null)
      {
        for (OFXTag subtag : subTags) {
          subtag.writeWithNewLines( out );
        }
      }
      out.write("</");
      out.write(tagName);
      out.write(">");
      out.write( NEWLINE );
    }
  }


  /**
   * write out an XML tag
   */
  public
  void writeXMLWithNewLines( Writer out )
    throws IOException
  {
    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);

    // Unlike the OFX writers, every non-blank tag gets a closing tag, as XML requires; only blank
    // values are self-closing.
    boolean blankValue = value != null && String.valueOf(value).length() == 0;

    if (blankValue) {
      out.write("/");
    }
    out.write(">");

    if (value != null)
    {
      if (!blankValue)
         out.write(OFXUtil.encodeString(String.valueOf(value)));
    }
    else
    {
      out.write( NEWLINE );
      if (subTags != null)
      {
        for (OFXTag subtag : subTags) {
          subtag.writeXMLWithNewLines( out );
        }
      }
    }

    if (!blankValue)
    {
      out.write("</");
      out.write(tagName);
      out.write(">");
      out.write( NEWLINE );
    }
  }


  /**
   * Get a string containing this tag and its subtags,
   * with newlines around each tag.
   */
  public String toNewLineString() {
    StringWriter w = new StringWriter();
    try {
      writeWithNewLines(w);
    }
    catch (Exception e) {
      System.err.println( "Error encoding tags: " + e );
      e.printStackTrace( System.err );
    }
    // If writing fails, whatever was written before the error is returned.
    return ( w.toString() );
  }


  /**
   * Get a string containing the contents of this tag
   * in OFX format.
   * @return an OFX formatted string version of this object
   */
  @Override
    public String toString()
  {
    StringWriter w = new StringWriter();
    try {
      write(w, true, "");
    }
    catch (Exception e) {
      System.err.println( "Error encoding tags: " + e );
      e.printStackTrace( System.err );
    }
    return ( w.toString() );
  }
}
