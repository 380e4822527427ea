package com.pelnovia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Internal class used as a "value object" to construct an HTTP request & send it.
 */
class HTTPRequest
{
  private String uri;
  private String userAgent;

  public HTTPRequest(final String uri, final String userAgent)
  {
    this.uri = uri;
    this.userAgent = userAgent;
  }


  /**
   * Both strings are written back to back with no separator, so callers supply the CRLF endings.
   * getBytes() uses the platform default charset.
   */
  public void send(final OutputStream oStream) throws java.io.IOException
  {
    oStream.write( uri.getBytes() );
    oStream.write( userAgent.getBytes() );
  }
}
