/*
 * Contract for objects that serialize to text and parse back, with flags telling table and vector
 * implementations apart.
 */
package com.pelnovia.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public interface StreamObject
{
  public void writeTo(Writer out) throws IOException;

  public void writeTo(Writer out, String prefix) throws IOException;

  public void readFrom(String str)
         throws StringEncodingException, IOException;

  public void readFrom(Reader str)
         throws StringEncodingException, IOException;

  /**
   * In StreamTable, this parses the content after the opening delimiter has already been consumed.
   */
  public void readTheRest(Reader str)
         throws StringEncodingException, IOException;

  public boolean isStreamTable();

  public boolean isStreamVector();
  
  public String writeToString();

}
