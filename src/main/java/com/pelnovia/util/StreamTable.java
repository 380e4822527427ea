/*
 * A Hashtable that reads and writes itself as brace-delimited "key = value" text, where a value is
 * a quoted or bare string, a nested table in braces, or a StreamVector in parentheses. Parsing
 * runs from any readFrom overload to the first '{' and then to readTheRest, which recurses for
 * nested values. Writing runs through writeTo(Writer, prefix), which recurses into StreamObject
 * values with deeper indentation. Numbers and booleans are stored as strings, and putting a null
 * value removes the key. main offers command-line listing of keys and values and a key diff
 * between two files.
 */
package com.pelnovia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class StreamTable extends Hashtable implements StreamObject, DeepClone
{
  /**
   * Static, so the -d option in main turns on stderr tracing of every parsed pair for all
   * instances.
   */
  private static boolean DEBUG = false;

  public StreamTable()
  {
  }

  public StreamTable(int initialCapacity)
  {
    super(initialCapacity);
  }

  public StreamTable(int initialCapacity, float loadFactor)
  {
    super(initialCapacity, loadFactor);
  }

  /**
   * A null from super.get means the key is absent, since the put overloads never store null.
   */
  public Object get(Object key, Object defaultVal)
  {
    Object val = super.get(key);
    if(val==null) {
      return defaultVal;
    }
    return val;
  }

  public boolean isStreamTable()
  {
    return true;
  }

  public boolean isStreamVector()
  {
    return false;
  }

  public char startingDelimiter()
  {
    return '{';
  }

  /**
   * Each entry goes through this class's put, so existing keys are overwritten by the entries of
   * ht.
   */
  public void merge(Hashtable ht)
  {
    Enumeration e = ht.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      put(key, ht.get(key));
    }
  }


  /** Returns a deep copy of this StreamTable */
  public Object deepClone()
  {
    // Keys and values that implement DeepClone are copied; all others are shared with the original
    // table. If a clone throws, the error is printed and the original object is stored instead.
    StreamTable newTable = new StreamTable();

    Enumeration e = keys();
    while(e.hasMoreElements())
    {
      Object key = e.nextElement();
      Object value = get(key);
      
      try
      {
        if(key instanceof DeepClone) {
          key = ((DeepClone)key).deepClone();
        }
      }
      catch(Exception ex)
      {
        System.out.println("Exception cloning key in StreamTable: "+ex);
      }

      try
      {
        if(value instanceof DeepClone) {
          value = ((DeepClone)value).deepClone();
        }
      }
      catch(Exception ex)
      {
        System.out.println("Exception cloning value in StreamTable: "+ex);
      }
      
      newTable.put(key, value);
    }
    
    return newTable;
  }
  
  /**
   * Decodes as UTF-8, matching writeToFile and writeTo(OutputStream); the stream is not closed
   * here.
   */
  public void readFrom(InputStream in) throws com.pelnovia.util.StringEncodingException, java.io.IOException
  {
    // encode streams as UTF8
    readFrom( new InputStreamReader(in, "UTF8") );
  }
  
  public void readFrom(String str) throws com.pelnovia.util.StringEncodingException
  {
    Reader in = new StringReader(str);
    try
    {
      readFrom(in);
    }
    catch(java.io.IOException e)
    {
      // A StringReader's IOException is rewrapped so this overload declares only
      // StringEncodingException.
      throw new StringEncodingException("IO exception: " + e.toString());
    }
  }

  public void readFrom(Reader str)
         throws com.pelnovia.util.StringEncodingException,
                java.io.IOException
  {
    // Characters before the first '{' are skipped and echoed to stderr.
    while(true) {
      char ch = StreamUtil.getNonWhitespace(str);
      if( ch == '{') {
        readTheRest(str);
        return;
      }
      else {
        System.err.print( ch );
      }
    }
  }

  public void readFromFile(File file)
         throws com.pelnovia.util.StringEncodingException,
                java.io.IOException
  {
    // Closed in finally so the file handle is released even when parsing throws.
    Reader in = new InputStreamReader( new FileInputStream( file ), "UTF8" );
    try {
      this.readFrom( in );
    } finally {
      in.close();
    }
  }
  
  public void readFromFile(String fileName)
         throws com.pelnovia.util.StringEncodingException,
                java.io.IOException
  {
    readFromFile(new File(fileName));
  }
  
  public void writeToFile(String fileName)
         throws com.pelnovia.util.StringEncodingException,
                java.io.IOException
  {
    writeToFile(new File(fileName));
  }

  public void writeToFile(File file)
         throws com.pelnovia.util.StringEncodingException,
                java.io.IOException
  {
    // FileOutputStream truncates an existing file; the writer is closed even if writing fails.
    Writer out = new OutputStreamWriter( new FileOutputStream( file ), "UTF8" );
    try {
      writeTo(out);
    } finally {
      out.close();
    }
  }
        
  /**
   * Precondition: the opening '{' has already been read. The loop reads a key, then '=', then a
   * value, and stores the pair until it reaches '}'.
   */
  public void readTheRest(Reader str)
         throws com.pelnovia.util.StringEncodingException,
                java.io.IOException
  {
    Object obj;
    String key;
    char ch;
    
    // Clears first, so reading into an existing table replaces its contents rather than merging
    // into them.
    clear();
    while(true) {
      ch = StreamUtil.getNonWhitespace(str);
      
      if( ch == '"' ) {
        key = StreamUtil.readString(str);
      }
      else if( ch == '}' ) {
        return;
      }
      else if( ch == -1) {
        throw new com.pelnovia.util.StringEncodingException("Unexpected end of input in StreamTable.");
      }
      else {
        // The first character has already been consumed from the reader, so it is passed along to
        // begin the bare key.
        key = StreamUtil.readUndelimitedString(str, ch);
      }

      ch = StreamUtil.getNonWhitespace(str);
      if(ch!='=') {
        throw new com.pelnovia.util.StringEncodingException
                    ("Expected \"=\", got \""+ch+"\" ");
      }

      ch = StreamUtil.getNonWhitespace(str);
      if(ch=='"') {
        obj = StreamUtil.readString(str);
      }
      else if(ch=='{') {
        // The nested '{' is already consumed, so readTheRest is called directly; it returns once
        // the matching '}' has been read.
        StreamTable valTable = new StreamTable();
        valTable.readTheRest(str);
        obj = valTable;
      }
      else if(ch=='(') {
        StreamVector vector = new StreamVector();
        vector.readTheRest(str);
        obj = vector;
      }
      else if(ch==-1) {
        throw new com.pelnovia.util.StringEncodingException
                                ("Unexpected end of input: Expected value for key: '" + key + "'");
      }
      else {
        // Same as the bare-key case: the value's first character is handed over because it was
        // already read.
        obj = StreamUtil.readUndelimitedString(str, ch);
      }

      if(DEBUG) {
        System.err.println( "key=<<"+key+">> value=<<"+obj+">>");
      }

      // A repeated key later in the input overwrites the earlier value.
      put(key, obj);
    }
  }
  
  public static void main( String [] argv ) throws Exception
  {
    if(argv.length<=0) {
      System.err.println(
        "java com.pelnovia.util.StreamTable [-d] showkeys|showvalues|diffkeys file1..."
      );
      System.err.println(" showkeys: prints the table keys in each of the given files");
      System.err.println(" showvalues: prints the table values in each of the given files");
      System.err.println(" diffkeys: prints the keys and values that are in file1 but not file2");
      return;
    }
    int argidx = 0;
    // Every leading argument that starts with "-" is consumed, but only "-d" has an effect.
    for(; argidx<argv.length && argv[argidx].startsWith("-"); argidx++) {
      if( argv[argidx].equals("-d")) {
        DEBUG = true;
      }
    }

    if(argidx>=argv.length) {
      System.err.println(
        "java com.pelnovia.util.StreamTable [-d] showkeys|showvalues|diffkeys file1..."
      );
      return;
    }
    // The command is matched case-insensitively; an unknown command does nothing.
    String command = argv[argidx++].toLowerCase();    
    if(command.equals("showkeys")) {
      for(int i=argidx; i<argv.length; i++) {
        printKeys(argv[i]);
      }
    }
    else if(command.equals("showvalues")) {
      for(int i=argidx; i<argv.length; i++) {
        printValues(argv[i]);
      }
    }
    else if(command.equals("diffkeys")) {
      // Needs two file names after the command.
      printDiffKeys(argv[argidx], argv[argidx+1]);
    }
  }

  /**
   * Writes, in stream format, the entries whose keys are in file1 but not in file2; values present
   * in both files are not compared.
   */
  private static void printDiffKeys(String file1, String file2) throws Exception
  {
    StreamTable table1 = new StreamTable();
    table1.readFromFile(file1);
    StreamTable table2 = new StreamTable();
    table2.readFromFile(file2);
    
    StreamTable diffTable = new StreamTable();
    // Keys come back as String.valueOf of each key, which matches containsKey because parsed keys
    // are already Strings.
    String [] table1Keys = table1.getKeyArray();
    StringUtils.sortStringArray(table1Keys);
    for(int i=0; i<table1Keys.length; i++) {
      if(!table2.containsKey(table1Keys[i])) {
        diffTable.put(table1Keys[i], table1.get(table1Keys[i]));
      }
    }
    diffTable.writeTo(System.out);
  }

  private static void printValues(String tableFile) throws Exception
  {
    StreamTable table = new StreamTable();
    table.readFromFile(tableFile);
    
    Enumeration keys = table.keys();
    Object key;
    while(keys.hasMoreElements()) {
      key = keys.nextElement();
      // String.valueOf calls toString, so a nested table prints in the stream format.
      System.out.println( String.valueOf(table.get(key)) );
    }
  }
  
  private static void printKeys(String tableFile) throws Exception
  {
    StreamTable table = new StreamTable();
    table.readFromFile(tableFile);
    
    Enumeration keys = table.keys();
    while(keys.hasMoreElements()) {
      System.out.println( String.valueOf(keys.nextElement()) );
    }
  }

  /**
   * Uses the stream format, so printing or concatenating a table yields parseable text.
   */
  public String toString() 
  {
    return writeToString();
  }

  public String writeToString()
  {
    StringWriter sw = new StringWriter();
    try {
      writeTo(sw, "");
    }
    catch(IOException e) {
      // An IOException is only printed, and whatever text was written so far is returned.
      e.printStackTrace(System.err);
    }
    return sw.toString();
  }

  public void writeTo(Writer out) throws IOException
  {
    writeTo(out, "");
  }

  /**
   * Each nested level receives the prefix with two more spaces added. For a table holding a = x,
   * the output is "{\n", then "  a = " followed by the encodeString form of x, then "\n}\n". A
   * nested StreamObject writes its own braces right after " = ".
   */
  public void writeTo(Writer out, String prefix) throws IOException
  {
    out.write("{\n");

    prefix = prefix + "  ";  // indent 2 spaces per level deep

    Object key;
    Object val;
    Enumeration en = keys();
    while(en.hasMoreElements()) {
      key = en.nextElement();
      val = get(key);
      // Entries with a null key or value are skipped.
      if((key!=null) && (val!=null)) {
        out.write(prefix);
        out.write(StreamUtil.encodeString(String.valueOf(key)));
        out.write(" = ");
        if(val instanceof StreamObject) {
          ((StreamObject)val).writeTo(out, prefix);
        }
        else {
          out.write(StreamUtil.encodeString(String.valueOf(val)));
        }
        out.write("\n");
      }
    }    
    out.write("}\n");
    out.flush();
  }
  
  public void writeTo(OutputStream out) throws IOException
  {
    // The caller's stream is flushed but not closed, so the caller keeps ownership of it.
    OutputStreamWriter writer = new OutputStreamWriter( out, "UTF8" );
    writeTo( writer, "" );
    writer.flush();
  }
  
  public int getInt(Object key, int defaultVal)
  {
    try {
      // A missing key becomes "null" and fails to parse, so it falls back to the default, as do
      // "4.2" and any nested table; "42" gives 42.
      return Integer.parseInt( String.valueOf(get(key)) );
    }
    catch(Exception e) {
      return defaultVal;
    }
  }

  public long getLong(Object key, long defaultVal)
  {
    try {
      return Long.parseLong(String.valueOf(get(key)));
    }
    catch(Exception e) {
      return defaultVal;
    }    
  }

  public boolean getBoolean(Object key, boolean defaultVal)
  {
    Object val = get(key);
    if(val==null) {
      return defaultVal;
    }
    // True only if the value, upper-cased and trimmed, starts with Y: "yes" and " y" give true,
    // while "true" gives false.
    return String.valueOf(val).toUpperCase().trim().startsWith("Y");
  }

  public String getStr(Object key, String defaultVal)
  {
    Object val = get(key);
    if(val==null) {
      return defaultVal;
    }
    return String.valueOf(val);
  }

  public String [] getStrList(Object key)
  {
    try {
      // A value that is not a StreamVector throws ClassCastException here, which the catch turns
      // into an empty array.
      StreamVector sv = (StreamVector) get(key);
      if (sv == null) {
        return new String[0];
      }
      return com.pelnovia.util.StringUtils.vectorToStringArray(sv);
    }
    catch (Exception e) {
      return new String[0];
    }    
  }

  /** Returns the keys of this StreamTable as an Array of String's */
  public synchronized String[] getKeyArray()
  {
    // Synchronized so the size and the enumeration stay consistent under Hashtable's own lock.
    String[] keys = new String[size()];
    int i = 0;
    Enumeration en = keys();
    while(en.hasMoreElements()) {
     keys[i++] = String.valueOf(en.nextElement());
    }
    return keys;
  }

  /**
   * If val is null then key will be *removed*
   * Otherwise it's just like Hashtable.put(key, val)
   */
  public Object put(Object key, Object val)
  {
    // Hashtable rejects null values, so a null removes the key instead and returns the previous
    // value.
    if(val==null) {
      return super.remove(key);
    }
    return super.put(key, val);
  }
  
  public void put(Object key, long val)
  {
    // Stored as a decimal string so it writes as text and getLong and getInt parse it back.
    super.put(key, String.valueOf(val));
  }
  
  public void put(Object key, boolean val)
  {
    // Stored as "Y" or "N" to match getBoolean's "Y" prefix test.
    super.put(key, val?"Y":"N");
  }
  
  public void put(Object key, String val)
  {
    if(val==null) {
      super.remove(key);
    }
    else {
      super.put(key, val);
    }
  }
  
  public void put(Object key, int val)
  {
    super.put(key, String.valueOf(val));
  }
  
  public void put(Object key, URL val)
  {
    if(val==null) {
      super.remove(key);
    }
    else {
      // Stored as the URL's string form, so it reads back as a plain string.
      super.put(key, String.valueOf(val));
    }
  }
  
  public void setField(Object key, String [] strList)
  {
    StreamVector sv = new StreamVector();

    // A null array stores an empty StreamVector; a null element becomes the string "null".
    for(int i=0; strList!=null && i<strList.length; i++) {
      sv.addElement( String.valueOf(strList[i]) );
    }
    super.put(key, sv);
  }  
}
