/*
 * Static helpers for link parameters: parseParams splits a URL query into a StreamTable, and the
 * typed getters read ints, booleans and m/d/y dates from such tables with defaults. putDate writes
 * dates in the same format getDate parses. makeLink underlines a JLabel's font and attaches a
 * click listener for an action.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.awt.font.TextAttribute;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JLabel;

public abstract class MDURLUtil {

  private static final CustomDateFormat dateFmt = new CustomDateFormat("m/d/y");
  
  private MDURLUtil() {}  

  /**
   * The standard way of parsing link parameters from a feature URL, including
   * taking care of URL-decoding.
   */
  public static final StreamTable parseParams(String urlStr) {
    StreamTable table = new StreamTable();  // the return value
    if (StringUtils.isBlank(urlStr)) 
      return table;
    // Only the text after the last '?' is parsed; a string with no '?' is treated as all
    // parameters.
    int keyIdx = urlStr.lastIndexOf('?');
    if (keyIdx>=0) urlStr = urlStr.substring(keyIdx+1);
    // the first key starts at the beginning of the parameter string, or after a leading '&' (the
    // report and graph callers replace the '?' with one)
    keyIdx = urlStr.startsWith("&") ? 0 : -1;
    // keyIdx is the index of the '&' before the next key within the remaining string, so the key
    // begins at keyIdx+1. For example "a=1&b=2" yields a to "1", then in "1&b=2" with keyIdx 1
    // yields b to "2" and stops. Only values are URL-decoded.
    do {
      int valIdx = urlStr.indexOf("=");
      String key = urlStr.substring(keyIdx+1, valIdx);
      urlStr = urlStr.substring(valIdx+1);
      String value;
      if ((keyIdx=urlStr.indexOf("&"))>=0)
        value = urlStr.substring(0, keyIdx);
      else
        value = new String(urlStr);
      value = StringUtils.decodeURL(value);
      table.put(key,value);
      
    } while (keyIdx>=0);
    return table; 
  }
  
  public static final int getInt(Hashtable settings, String param, int defaultVal) {
    if (!settings.containsKey(param)) return defaultVal;
    try {
      return Integer.parseInt(String.valueOf(settings.get(param)));
    } catch(Exception e) {
      return defaultVal;
    }
  }
  
  public static final boolean getBoolean(Hashtable settings, String param, boolean defaultVal) {
    if (!settings.containsKey(param)) return defaultVal;
    String val = String.valueOf(settings.get(param)).toUpperCase();
    // A present value not starting with T or Y (in any case) gives false, not the default.
    return val.startsWith("T") || val.startsWith("Y");
  }
  
  
  /**
   * The Date default is converted to the integer date form and back so both overloads share one
   * parser.
   */
  public static final Date getDate(Hashtable settings, String param, Date defaultVal) {
    return Util.convertIntDateToLong
      (getDate(settings, param, Util.convertDateToInt(defaultVal)));
  }
  
  public static final int getDate(Hashtable settings, String param, int defaultVal) {
    Object dt = settings.get(param);
    if (dt==null) return defaultVal;
    if (dt instanceof Date) {
      return Util.convertDateToInt((Date) dt);
    }
    // Strings are parsed in m/d/y form; any failure gives the default.
    try {
      return dateFmt.parseInt(String.valueOf(dt));
    } catch(Throwable e) { 
      return defaultVal;
    }
  }
  
  public static final void putDate(Hashtable settings, String param, int val) {
    settings.put(param, dateFmt.format(val));
  }

  private static final Map linkAttributes = new HashMap();
  static{
	linkAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
  }
  public static JLabel makeLink(JLabel linkLabel, Action linkAction) {
	linkLabel.setFont(linkLabel.getFont().deriveFont(linkAttributes));
	linkLabel.addMouseListener(new LinkMouseListener(linkLabel,linkAction));
	return linkLabel;
  }
}
