/*
 * Reads an HTTP response from a stream: header lines up to the first blank line, then the rest as
 * the body. The status line is parsed through HTTPResponseHeader, and only a 2xx status reads the
 * body. Any other status throws an IOException carrying the header text, so getBody stays null.
 */
package com.pelnovia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Simple class to read in a response and parse its contents.
 */
class HTTPResponse
{
  private HTTPResponseHeader header;
  private String body;

  public HTTPResponse()
  {
  }

  public void receive( InputStream inputStream ) throws IOException
  {
    BufferedReader iStream = new BufferedReader(
                                        new InputStreamReader( inputStream ) );
    header = new HTTPResponseHeader( readHeader( iStream ) );
    // parseInt throws NumberFormatException if the second token of the status line is not numeric.
    int status = Integer.parseInt( header.getStatusCode() );
    if(status>=200 && status<300) {
      body = readBody( iStream );
    }
    else {
      throw new IOException( "Error reading response: " + header.toString() );
    }
  }

  public HTTPResponseHeader getHeader()
  {
    return header;
  }

  public String getBody()
  {
    return body;
  }

  private static String readBody( BufferedReader iStream ) throws IOException
  {
    StringBuffer sb = new StringBuffer();
    String oneLine;
    while( (oneLine=iStream.readLine()) != null) {
      // readLine drops each line terminator, so every body line, including the last, ends with a
      // single "\n".
      sb.append( oneLine + "\n" );
    }
    return sb.toString();
  }

  private static String readHeader( BufferedReader iStream ) throws IOException
  {
    StringBuffer sb = new StringBuffer();
    String oneLine;
    // Stops at the empty line that separates the headers from the body, or at end of stream.
    while( (oneLine=iStream.readLine()) != null && oneLine.length() != 0 ) {
      sb.append( oneLine + "\n" );
    }
    return sb.toString();
  }
}
