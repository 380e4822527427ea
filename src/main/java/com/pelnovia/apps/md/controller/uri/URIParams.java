package com.pelnovia.apps.md.controller.uri;

import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * The parameters of a URI query, "k1=v1&k2=v2" (anything up to and including a '?' is skipped).
 * Values are URL-decoded, as URLEncoder encodes them; for a key given twice the last value counts.
 */
public class URIParams {

  private final Hashtable<String, String> params = new Hashtable<String, String>();

  public URIParams(String query) {
    if (query == null) return;
    int qIdx = query.indexOf('?');
    if (qIdx >= 0) query = query.substring(qIdx + 1);
    for (String item : query.split("&")) {
      if (item.length() == 0) continue;
      int eqIdx = item.indexOf('=');
      String key = eqIdx < 0 ? item : item.substring(0, eqIdx);
      String value = eqIdx < 0 ? "" : item.substring(eqIdx + 1);
      try {
        value = URLDecoder.decode(value, "UTF-8");
      } catch (Exception e) {
        // not valid URL encoding: keep the text as written
      }
      params.put(key, value);
    }
  }

  /** The value of the parameter, or defaultVal if it is absent. */
  public String get(String key, String defaultVal) {
    String value = params.get(key);
    return value == null ? defaultVal : value;
  }

  /** The value of the parameter as an int, or defaultVal if it is absent or not a number. */
  public int getInt(String key, int defaultVal) {
    String value = params.get(key);
    if (value == null) return defaultVal;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return defaultVal;
    }
  }

  /**
   * The value of the parameter as a boolean: true if it starts with 't' or 'y' (any case), as in
   * "true" or "yes"; defaultVal if it is absent.
   */
  public boolean getBoolean(String key, boolean defaultVal) {
    String value = params.get(key);
    if (value == null) return defaultVal;
    String v = value.trim().toUpperCase();
    return v.startsWith("T") || v.startsWith("Y");
  }
}
