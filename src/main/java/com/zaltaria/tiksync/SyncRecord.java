/*
 * Holds a label plus a flat map of string keys to string values. The put overloads flatten nested
 * lists and maps into dotted keys such as "a.0" or "a.address.city", and getSubset, getSublist and
 * getStringList rebuild them. Typed puts store numbers, booleans ("1"/"0"), comma-joined int
 * arrays and hex byte arrays as text, and the typed getters parse that text back, returning a
 * default when the key is missing or the text will not parse. writeSet writes the record as one
 * percent-escaped line label:key=value&key=value, and the two readSet methods parse such a line
 * from bytes or from chars. writeToString, writeToBytes, toString and putInline all serialize
 * through writeSet.
 */
package com.zaltaria.tiksync;

import com.pelnovia.util.StreamVector;
import com.pelnovia.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every stored value is a String; the overloads below convert other types before they reach
 * put(String, String).
 */
public class SyncRecord extends HashMap<String, String>
{
  /**
   * Never null, because setLabel turns null into "" and interns whatever it stores.
   */
  private String label = "";
  
  public SyncRecord() {
    super();
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String newLabel) {
    if (newLabel == null)
      newLabel = "";
    label = newLabel.intern();
  }


  /**
   * Each element goes under its index as the key: "0", "1", and so on. A nested Map or List is
   * first turned into a SyncRecord and then flattened by put(String, SyncRecord), so [[x]] becomes
   * "0.0"=x. A null element is stored as the text "null" and still uses up its index.
   */
  public static SyncRecord createFrom(List list) {
    SyncRecord record = new SyncRecord();
    int i = 0;
    for (Object val : list) {
      if (val instanceof Map) {
        record.put(String.valueOf(i), createFrom((Map) val));
      } else if (val instanceof List) {
        record.put(String.valueOf(i), createFrom((List) val));
      } else {
        record.put(String.valueOf(i), String.valueOf(val));
      }
      i++;
    }
    return record;
  }

  /**
   * List and Map values are flattened into "key.…" entries. Every other value goes through
   * put(String, Object), so a null value adds no entry.
   */
  public static SyncRecord createFrom(Map map) {
    SyncRecord record = new SyncRecord();
    for (Object key : map.keySet()) {
      Object val = map.get(key);
      if (val instanceof List) {
        record.put(String.valueOf(key), (List) val);
      } else if (val instanceof Map) {
        record.put(String.valueOf(key), (Map) val);
      } else {
        record.put(key.toString(), val);
      }
    }
    return record;
  }

  @SuppressWarnings("unchecked")
  public void putAllFromMap(Map map, List<Object> excludingKeys) {
    for (Object key : map.keySet()) {
      Object val = map.get(key);
      if (excludingKeys != null && excludingKeys.contains(key))
        continue;
      if (val instanceof List) {
        put(String.valueOf(key), (List) val);
      } else if (val instanceof Map) {
        put(String.valueOf(key), (Map) val);
      } else {
        put(key.toString(), val);
      }
    }
  }


  @SuppressWarnings("unchecked")
  public void put(String name, List sublist) {
    removeSubset(name);
    if (sublist == null)
      return;
    name += ".";
    int i = 0;
    for (Object val : sublist) {
      if (val == null)
        continue;
      if (val instanceof Map) {
        put(name + i, (Map) val);
      } else if (val instanceof List) {
        put(name + i, (List) val);
      } else {
        put(name + i, val);
      }
      i++;
    }
  }
  
  /**
   * With prefix "a" this removes "a.0" and "a.x.y" but not "a" itself or "ab.0". Removal goes
   * through the iterator so the key-set scan does not throw ConcurrentModificationException.
   */
  public void removeSubset(String prefix) {
    if (prefix == null)
      return;
    prefix += ".";
    for (Iterator<String> i = keySet().iterator(); i.hasNext(); ) {
      String key = i.next();
      if (key.startsWith(prefix)) {
        i.remove();
      }
    }
  }

  /**
   * The cast picks the Map overload, so the value is flattened into dotted keys and its label is
   * not stored.
   */
  public void put(String name, SyncRecord value) {
    put(name, (Map) value);
  }
  
  @SuppressWarnings("unchecked")
  public void put(String name, Map value) {
    // The key equal to name itself is left untouched; only "name.*" keys are cleared. A null map
    // therefore just clears the subtree.
    removeSubset(name);
    if (value == null)
      return;
    name += ".";
    for (Object key : value.keySet()) {
      // Nested maps and lists become dotted keys, as in put(String, List).
      Object val = value.get(key);
      if (val instanceof Map) {
        put(name + key, (Map) val);
      } else if (val instanceof List) {
        put(name + key, (List) val);
      } else {
        put(name + key, val);
      }
    }
  }

  /**
   * Stores the whole record, label and trailing '\n' included, as one value. writeSet later
   * escapes its '\n', '&' and '=' so it still fits on one line, and getSubset(name) parses it
   * back.
   */
  public void putInline(String name, SyncRecord value) {
    put(name, value.writeToString());
  }

  @SuppressWarnings("unchecked")
  public String put(String key, String value) {
    if (value == null)
      return remove(key);
    return super.put(key, value);
  }

  
  public void put(String key, StreamVector vectorValue) {
    // The cast routes the vector to put(String, List), so its elements become indexed "key.N"
    // entries.
    put(key, (List)vectorValue);
  }

  public void put(String key, Object value) {
    if (value == null) {
      remove(key);
    } else {
      put(key, String.valueOf(value));
    }
  }
  
  /**
   * Stored as decimal text, which getLong parses back.
   */
  public void put(String key, long value) {
    put(key, String.valueOf(value));
  }
  
  /**
   * String.valueOf can give forms like "1.0E10", which Double.parseDouble in getDouble accepts.
   */
  public void put(String key, double value) {
    put(key, String.valueOf(value));
  }
  
  public void put(String key, int value) {
    put(key, String.valueOf(value));
  }

  /**
   * {3, -1, 7} is stored as "3,-1,7", the format getIntArray reads. An empty array stores ""
   * rather than removing the key.
   */
  public void put(String key, int[] value) {
    if (value == null) {
      remove(key);
    } else {
      StringBuilder sb = new StringBuilder();
      for (int i : value) {
        if (sb.length() != 0) {
          sb.append(',');
        }
        sb.append(i);
      }
      put(key, sb.toString());
    }
  }

  public void put(String key, byte[] value) {
    if (value == null) {
      remove(key);
    } else {
      put(key, StringUtils.encodeHex(value, false));
    }
  }
  
  public void put(String key, boolean value) {
    put(key, stringValueFor(value));
  }
  
  /**
   * getBoolean treats a leading '1' as true and '0' as false, so these values round-trip.
   */
  public static String stringValueFor(boolean value) {
    return value ? "1" : "0";
  }

  /**
  * This writes the dictionary to a stream without any surrounding
  * XML tag like <record></record>. It's expected that <record> and
  * </record> will be written elsewhere.
  * 
  * Example Record (all attributes loaded):
  *   r/pCjWZsz: r=123&title=Sample Title&code=000-000-0000\n
  * 
  */
  public synchronized void writeSet(Writer out) throws IOException
  {
    // Line format is label:key=value&key=value followed by '\n'. Keys come in HashMap order, so
    // the order can differ between writes.
    // A ':' in the label is escaped too, since the readers end the label at the first ':'.
    String[] labelParts = label.split(":", -1);
    // The -1 limit keeps empty trailing parts, so the label "a:" splits to ["a", ""] and is
    // written as "a%3A". writeEscapedTxt does not escape ':' by itself.
    for (int i = 0; i < labelParts.length; i++) {
      if (i > 0) out.write("%3A");
      writeEscapedTxt(out, labelParts[i]);
    }
    out.write(':');
    boolean firstItem = true;
    for (Iterator i = keySet().iterator(); i.hasNext(); ) {
      String key = (String) i.next();

      if (!firstItem) {
        out.write('&');
      }
      
      firstItem = false;

      writeEscapedTxt(out, key);

      String val = get(key);
      // A null value, which only a path that bypasses put(String, String) could store, writes the
      // bare key. Both readers load a bare key as "".
      if (val != null) {
        out.write('=');
        writeEscapedTxt(out, val);
      }
    }
    out.write('\n');
  }
  
  /**
  * 
  * Reads in a set from a stream, expecting the format generated by
  * writeSet().
  * 
  * @return whether or not the set was terminated properly with a LF
  */
  public boolean readSet(InputStream in) throws IOException
  {
    // Earlier contents and label are dropped so a reused record holds only the line just read.
    clear();
    setLabel("");

    int b;
    // Leading whitespace and blank lines are skipped. EOF here returns false with an empty record.
    do {
      b = in.read();
      if (b < 0)
        return false;
    }
    while (Character.isWhitespace((char)b));
    
    ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
    
    for (;;)
    {
      if (b < 0) {
        if (bout.size() > 0) {
          setLabel(unescapeAndDecodeUTF8(bout.toByteArray()));
          bout.reset();
        }
        return false;
      }

      // A line with no ':' holds only a label; it returns true with no entries.
      if (b == '\n')
      {
        setLabel(unescapeAndDecodeUTF8(bout.toByteArray()));
        bout.reset();
        return true;
      }
      
      if (b == ':')
        break;
      
      // Raw bytes are collected and decoded once per token, so a multi-byte UTF-8 character is
      // never split.
      bout.write((byte)b);

      b = in.read();
    }
    
    setLabel(unescapeAndDecodeUTF8(bout.toByteArray()));
    bout.reset();

    bout.reset();
    pair:
    {
      String key = null;
      for (;;)
      {
        // "r/x:a=1&b&c=2=3\n" gives label "r/x", a="1", b="" and c="2=3", because only the first
        // '=' of a pair splits key from value. '\r' is dropped so CRLF line endings parse.
        b = in.read();
        if (b == '\n' || b < 0)
          break;
        if (b == '\r')
          continue;
        
        if (key == null && b == '=') {
          key = unescapeAndDecodeUTF8(bout.toByteArray());
          bout.reset();
          continue;
        }
        if (b == '&') {
          if (key == null) {
            put(unescapeAndDecodeUTF8(bout.toByteArray()).intern(), "");
            bout.reset();
            continue;
          } else {
            put(key.intern(), unescapeAndDecodeUTF8(bout.toByteArray()));
            bout.reset();
          }
          key = null;
          continue;
        }
        
        bout.write((byte)b);
      }
      
      if (key == null) {
        // an empty last piece, as when nothing follows the ':', adds no pair
        if (bout.size() > 0) put(unescapeAndDecodeUTF8(bout.toByteArray()).intern(), "");
        bout.reset();
      } else {
        put(key, unescapeAndDecodeUTF8(bout.toByteArray()));
        bout.reset();
        key = null;
      }
    }
    
    // False means the stream ended before the line's '\n'; entries parsed up to that point stay in
    // the record.
    return (b == '\n');
  }

  /**
  * 
  * Reads in a set from a reader, expecting the format generated by
  * writeSet().
  * 
  * @return whether or not the set was terminated properly with a LF
  */
  public boolean readSet(Reader in) throws IOException
  {
    // Mirrors the byte version but collects chars. Each unescapeAndReset call also empties sb, so
    // it is ready for the next token.
    clear();
    setLabel("");

    int inChar;
    do {
      inChar = in.read();
      if (inChar < 0)
        return false;
    }
    while (Character.isWhitespace((char)inChar));
    
    StringBuilder sb = new StringBuilder();
    
    for (;;)
    {
      if (inChar < 0) {
        if (sb.length() > 0) {
          setLabel(unescapeAndReset(sb));
        }
        return false;
      }
      
      if (inChar == '\n')
      {
        setLabel(unescapeAndReset(sb));
        return true;
      }
      
      if (inChar == ':')
        break;
      
      sb.append((char)inChar);

      inChar = in.read();
    }
    
    setLabel(unescapeAndReset(sb));

    pair:
    {
      String key = null;
      for (;;)
      {
        inChar = in.read();
        // EOF ends the pairs just as '\n' does; the result only reports which of the two it was.
        if (inChar == '\n' || inChar < 0)
          break;
        if (inChar == '\r')
          continue;
        
        if (key == null && inChar == '=') {
          key = unescapeAndReset(sb);
          continue;
        }
        if (inChar == '&') {
          if (key == null) {
            put(unescapeAndReset(sb).intern(), "");
            continue;
          } else {
            put(key, unescapeAndReset(sb));
          }
          key = null;
          continue;
        }
        
        sb.append((char)inChar);
      }
      
      if (key == null) {
        // an empty last piece, as when nothing follows the ':', adds no pair
        if (sb.length() > 0) put(unescapeAndReset(sb).intern(), "");
      } else {
        put(key.intern(), unescapeAndReset(sb));
        key = null;
      }
    }
    
    return (inChar == '\n');
  }


  /**
   * Lines come in HashMap order, and values are printed without unescaping or typing.
   */
  public void printHumanReadableContents(PrintStream out) {
    out.println("label: "+label);
    for (Iterator i = keySet().iterator(); i.hasNext(); ) {
      Object key = i.next();
      out.println("  "+key+": "+get(key));
    }
  }

  private static final String decodeUTF8(byte[] buf) {
    try {
      return new String(buf, "UTF8");
    } catch (UnsupportedEncodingException e) {
      return new String(buf);
    }
  }
  
  /**
   * The caller passes a fresh copy from toByteArray, so the in-place rewrite below never touches
   * the live buffer.
   */
  private static final String unescapeAndDecodeUTF8(byte[] buf) {
    return unescapeAndDecodeUTF8(buf, 0, buf.length);
  }
  
  /**
   * Decodes in place inside buf. The write position strLoc never passes the read position i, so
   * unread bytes are never overwritten. "%41b" becomes the bytes 'A','b' with strLen 4-2=2.
   * Percent escapes are undone before UTF-8 decoding, so escaped bytes join with the raw bytes
   * around them.
   */
  public static final String unescapeAndDecodeUTF8(byte[] buf, int offset, int length) {
    int originalOffset = offset;
    int strLoc = offset;
    int strLen = length;
    byte b;
    for (int i = offset; i < offset + length; i++) {
      b = buf[i];
      if (b == '%' && i + 2 < buf.length) {
        buf[strLoc++] = decodeHexBytes(buf[i + 1], buf[i + 2]);
        i += 2;
        strLen -= 2;
      } else {
        buf[strLoc++] = b;
      }
    }
    try {
      return new String(buf, offset, strLen, "UTF8");
    } catch (UnsupportedEncodingException e) {
      return new String(buf, offset, strLen);
    }
  }
  
  /**
   * While scanning, each escape is collapsed inside sb: the '%' is replaced by the decoded char
   * and its two hex digits are deleted. The next index then lands on the char after the escape,
   * and strLen shrinks to match. buf is sized to the original length, so it always fits.
   */
  private static final String unescapeAndReset(StringBuilder sb) 
  {
    int strLen = sb.length();
    char[] buf = new char[strLen];
    
    int bufLoc = 0;
    
    char ch;
    for (int strLoc = 0; strLoc < strLen; strLoc++)
    {
      ch = sb.charAt(strLoc);
      if (ch == '%' && strLoc + 2 < strLen)
      {
        // the %XX denotes a hex-encoded character: %26 = '&'
        
        ch = decodeHexChar(sb.charAt(strLoc + 1), sb.charAt(strLoc + 2));
        
        sb.setCharAt(strLoc, ch);
        sb.delete(strLoc + 1, strLoc + 3);
        
        strLen -= 2;
      }
      
      // A Reader gives chars that are already decoded, so each is kept as it is.
      buf[bufLoc++] = ch;
    }
    
    // Empties the shared builder so the caller can reuse it for the next key or value.
    sb.setLength(0);
    
    return new String(buf, 0, bufLoc);
  }
  
  /**
   * writeEscapedTxt writes upper-case digits from this table; both decoders also accept lower
   * case.
   */
  private static final char[] HEX = {
    '0', '1', '2', '3',
    '4', '5', '6', '7',
    '8', '9', 'A', 'B',
    'C', 'D', 'E', 'F',
  };

  /**
   * '3','D' gives (3 << 4) | 13 = 0x3D, which is '='.
   */
  private static final char decodeHexChar(char ch1, char ch2)
  {
    // first convert back to value
    ch1 = (char) ((ch1 >= '0' && ch1 <= '9') ? ch1 - '0' :
                  (ch1 >= 'a' && ch1 <= 'z') ? ch1 - 'a' + 10 :
                   ch1 - 'A' + 10);
    ch2 = (char) ((ch2 >= '0' && ch2 <= '9') ? ch2 - '0' :
                  (ch2 >= 'a' && ch2 <= 'z') ? ch2 - 'a' + 10 :
                   ch2 - 'A' + 10);
    return (char) ((ch1 << 4) | ch2);
  }
  
  /**
   * The result is cast to byte, so "C3" yields 195 stored as -61. That byte is later decoded as
   * part of the UTF-8 sequence.
   */
  private static final byte decodeHexBytes(byte ch1, byte ch2)
  {
    // first convert back to value
    int i1 = (ch1 >= '0' && ch1 <= '9') ? ch1 - '0' :
                  (ch1 >= 'a' && ch1 <= 'z') ? ch1 - 'a' + 10 :
                   ch1 - 'A' + 10;
    int i2 = (ch2 >= '0' && ch2 <= '9') ? ch2 - '0' :
                  (ch2 >= 'a' && ch2 <= 'z') ? ch2 - 'a' + 10 :
                   ch2 - 'A' + 10;
    return (byte) ((i1 << 4) | i2);
  }

  /**
   * Only these seven characters are escaped: '\n' becomes %0A, '&' becomes %26, and '%' becomes
   * %25, so a literal '%' is not mistaken for an escape on read. All other characters, non-ASCII
   * included, are written as they are.
   */
  private static final void writeEscapedTxt(Writer out, String str) throws IOException
  {
    int strlen = str.length();
    char ch;
    for (int i = 0; i < strlen; i++)
    {
      ch = str.charAt(i);
      switch (ch)
      {
        case '\n':
        case '\r':
        case '=':
        case ';':
        case '&':
        case '%':
        case '?':
          out.write('%');
          out.write(HEX[(ch & 0xf0) >>> 4]);
          out.write(HEX[ch & 0x0f]);
          break;
        default:
          out.write(ch);
          break;
      }
    }
  }


  /**
  * This method is to be used to get a SyncRecord which is a subset of this one, stored under the given prefix
  * within this SyncRecord. When this method is called, a new empty SyncRecord is created and all values which
  * match the given prefix are copied into it..
  *
  * For instance, if I have a SyncRecord with the following tuples:
  *
  * a.id=6
  * a.name=jeff
  * a.phone=1234
  * a.address.city=Cleveland
  * a.address.state=Ohio
  * b.id=7
  * b.name=frank
  *
  * ...then a call to getSubset("a") will return a new SyncRecord object containing:
  * id=6
  * name=jeff
  * phone=1234
  * address.city=Cleveland
  * address.state=Ohio
  *
  * ...while a call to getSubset("a.address") would contain:
  * city=Cleveland
  * state=Ohio
  *
  * @return The SyncRecord corresponding to the given prefix in this SyncRecord.
  */
  synchronized public SyncRecord getSubset(String prefix) {
    SyncRecord subset = new SyncRecord();
    // Any plain value stored under prefix is also parsed as a line. "5" has no ':' and becomes a
    // subset labelled "5" with no entries, and the dotted keys are then not scanned.
    String prefixVal = getStr(prefix, null);
    if (prefixVal != null) {
      // if the prefix itself maps to an encoded SyncRecord then parse that into the subset,
      // otherwise continue as normal, scanning subkeys
      try {
        subset.readSet(new StringReader(prefixVal));
        return subset;
      } catch (Exception e) {
        // A parse failure falls through to the dotted-key scan below.
        System.err.println("unable to parse subset: " + e);
      }
    }
    // Adding the dot keeps "a" from matching keys such as "ab.x".
    prefix += ".";
    String key;
    for (Object objKey : this.keySet()) {
      key = (String) objKey;
      if (key.startsWith(prefix)) {
        subset.put(key.substring(prefix.length()), get(key));
      }
    }
    return subset;
  }
	
  public List<String> getStringList(String key) {
    int i = 0;
    ArrayList<String> strings = new ArrayList<String>();
    key += ".";
    String val;
    // ["x","y"] stored as k.0 and k.1 is read until k.2 is missing, so any entry after a gap in
    // the indices is ignored.
    while((val = getString(key + i, null)) != null) {
      strings.add(val);
      i++;
    }
    return strings;
  }

    public List<SyncRecord> getSublist(String prefix) {
        int i = 0;
        ArrayList<SyncRecord> subrecords = new ArrayList<SyncRecord>();
        SyncRecord subrecord;
        // The post-increment tries prefix.0 first. An element whose map was empty ends the list
        // early, because its subset has size 0.
        while ((subrecord = getSubset(prefix + "." + i++)).size() > 0) {
            subrecords.add(subrecord);
        }
        return subrecords;
    }
    
    public int getInt(String key, int defaultValue) {
      String result = get(key);
      if (result == null)
        return defaultValue;
      try {
        // Integer.parseInt does not trim, and the Throwable catch turns " 5", "12x" or an
        // overflowing "3000000000" into defaultValue.
        return Integer.parseInt(result);
      }
      catch (Throwable e) {
        return defaultValue;
      }
    }
    
    public int[] getIntArray(String key) {
      String result = get(key);
      if (result == null)
        return new int[0];
      
      int[] fields = new int[StringUtils.countFields(result, ',')];
      
      for (int i = 0; i < fields.length; i++) {
        try {
          // A field that Integer.parseInt rejects becomes 0, so the array length still matches the
          // field count.
          fields[i] = Integer.parseInt(StringUtils.fieldIndex(result, ',', i));
        }
        catch (Throwable t) {
          fields[i] = 0;
        }
      }
      
      return fields;
    }
    
    public byte[] getByteArray(String key) {
      String result = get(key);
      return (result == null) ? null : StringUtils.decodeHex(result);
    }
    
    public long getLong(String key, long defaultValue) {
      String result = get(key);
      if (result == null)
        return defaultValue;
      try {
        return Long.parseLong(result);
      }
      catch (Throwable e) {
        return defaultValue;
      }
    }
    
    public double getDouble(String key, double defaultValue) {
      String result = get(key);
      if (result == null)
        return defaultValue;
      try {
        return Double.parseDouble(result);
      }
      catch (Throwable e) {
        return defaultValue;
      }
    }
    
    public boolean getBoolean(String key, boolean defaultValue) {
      String result = get(key);
      if (result == null)
        return defaultValue;
      
      result = result.trim();
  
      if (result.length() <= 0)
        return defaultValue;
        
      // Only the first character after trimming counts: "yes" is true, "No" is false, and "2"
      // returns defaultValue.
      switch (result.charAt(0)) {
        case '0': case 'F': case 'N': case 'n': case 'f':
          return false;
          
        case '1': case 'T': case 'Y': case 't': case 'y':
          return true;
        
        default:
          return defaultValue;
      }
    }
    
    public SyncRecord clone() {
      SyncRecord clone = new SyncRecord();
      clone.setLabel(this.getLabel());
      // The entries go into a new map, so later puts on either record do not affect the other.
      clone.putAll(this);
      return clone;
    }
    
    public String getString(String key, String defaultValue) {
      String result = get(key);
      return (result == null) ? defaultValue : result;
    }

    public String getStr(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public String writeToString() {
      StringWriter sw = new StringWriter();
      try {
        // StringWriter does not raise IOException, so the output always ends with writeSet's '\n'.
        writeSet(sw);
      } catch (Exception e) {
        System.err.println("really bad: unable to encode a SyncRecord: "+e);
      }
      return sw.toString();
    }

    public byte[] writeToBytes() throws IOException {
      ByteArrayOutputStream infoByteOut = new ByteArrayOutputStream();
      Writer infoWriter = new OutputStreamWriter(infoByteOut, "UTF8");
      writeSet(infoWriter);
      // Flushing pushes the OutputStreamWriter's buffered chars into infoByteOut before its bytes
      // are taken. The bytes are UTF-8, which readSet(InputStream) decodes.
      infoWriter.flush();
      infoWriter.close();
      return infoByteOut.toByteArray();
    }
        
    public String toString() {
      String str = writeToString();
      return str.substring(0, str.length() - 1);  // remove trailing '\n'
    }
    
    public String toMultilineHumanReadableString() {
      StringBuilder sb = new StringBuilder();
      String label = (getLabel() + "\n").trim();
      sb.append(label);      
      List<String> keys = new ArrayList<String>(keySet());
      // Keys are sorted so the output is stable, unlike writeSet's HashMap order.
      Collections.sort(keys);
      for (String key : keys) {
        sb.append(key).append(": ").append(getString(key, null)).append('\n');
      }
      return sb.toString();      
    }

}
