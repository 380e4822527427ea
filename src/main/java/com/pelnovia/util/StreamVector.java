package com.pelnovia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * A Vector that reads and writes the text form ( value value ... ), the list counterpart of
 * StreamTable. Values are strings, nested { } tables or ( ) vectors.
 */
@SuppressWarnings("serial")
public class StreamVector extends Vector implements StreamObject, DeepClone
{
  public StreamVector()
  {
  }

  public boolean isStreamTable()
  {
    return false;
  }

  public boolean isStreamVector()
  {
    return true;
  }

  public char startingDelimiter()
  {
    return '(';
  }

  /** Returns a deep copy of this StreamVector */
  public Object deepClone()
  {
    // Elements that implement DeepClone are cloned. Others, such as String, are shared with the
    // original.
    StreamVector newVector = new StreamVector();
    for(int i=0; i<size(); i++) {
      Object value = elementAt(i);
      try
      {
        if(value instanceof DeepClone) {
          value = ((DeepClone)value).deepClone();
        }
      }
      catch(Exception ex)
      {
        // A failed clone is only printed, and the original element is then shared with the copy.
        System.out.println("Exception cloning value in StreamVector: "+ex);
      }
      newVector.addElement(value);
    }
    return newVector;
  }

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
      throw new StringEncodingException("IO exception: " + e.toString());
    }
  }

  public void readFrom(Reader str)
         throws com.pelnovia.util.StringEncodingException,
                java.io.IOException
  {
    // Skips to the first '('. Any other non-whitespace before it is echoed to stderr.
    while(true) {
      char ch = StreamUtil.getNonWhitespace(str);
      if( ch == '(') {
        readTheRest(str);
        return;
      }
      else {
        System.err.print( ch );
      }
    }
  }

  public void readTheRest(Reader str)
         throws com.pelnovia.util.StringEncodingException,
                java.io.IOException
  {
    Object obj;
    char ch;

    // Existing elements are cleared, so reading replaces the contents rather than appending.
    removeAllElements();
    while(true) {
      ch = StreamUtil.getNonWhitespace(str);
      if(ch==')') {
        return;
      }
      else if(ch=='"') {
        obj = StreamUtil.readString(str);
      }
      else if(ch=='{') {
        StreamTable valTable = new StreamTable();
        valTable.readTheRest(str);
        obj = valTable;
      }
      else if(ch=='(') {
        StreamVector vector = new StreamVector();
        vector.readTheRest(str);
        obj = vector;
      }
      else if(ch==(char)-1) {
        throw new com.pelnovia.util.StringEncodingException("Unexpected end of input in StreamVector.");
      }
      else {
        obj = StreamUtil.readUndelimitedString(str, ch);
      }
      addElement(obj);
    }
  }

  /**
   * The full serialized form, so printing or concatenation writes out every nested level.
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
      e.printStackTrace(System.err);
    }
    return sw.toString();
  }

  public void writeTo(Writer out) throws IOException
  {
    writeTo(out, "");
  }

  /**
   * Elements get prefix plus two spaces, one a line; nested StreamObjects write their own lines.
   */
  public void writeTo(Writer out, String prefix) throws IOException
  {
    out.write("(\n");

    prefix = prefix + "  ";  // indent 2 spaces per level deep

    for(int i=0; i<size(); i++) {
      Object val = elementAt(i);
      // A null element would read back as the string "null", so it is not written.
      if(val!=null) {
        out.write(prefix);
        if(val instanceof StreamObject) {
          ((StreamObject)val).writeTo(out, prefix);
        }
        else {
          out.write(StreamUtil.encodeString(String.valueOf(val)));
        }
        out.write("\n");
      }
    }
    out.write(")\n");
    out.flush();
  }

  public void writeTo(OutputStream out) throws IOException
  {
    // Flushed but not closed, so the caller still owns out.
    OutputStreamWriter writer = new OutputStreamWriter( out, "UTF8" );
    writeTo( writer, "" );
    writer.flush();
  }
}
