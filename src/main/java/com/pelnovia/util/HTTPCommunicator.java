package com.pelnovia.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

/*
 HTTPCommunicator

 Classes that deals with client communication over an HTTP socket.
 It handles all the gory details, including parsing of responses
 and adding requried tags. The only caller required information is the
 HTML address, which is already in a string object.
*/

public class HTTPCommunicator
{
  private String agent = "User Agent";

  public HTTPCommunicator()
  {
  }
  
  public HTTPCommunicator(String agent)
  {
    this.agent = agent;
  }
     
  public void setUserAgent( String agent )
  {
    this.agent = agent;
  }
   
  public String getAgent()
  {
    return agent;
  }

  public String getPageForRef( String pageURL ) throws MalformedURLException, IOException
  {
    URL url = new URL( pageURL );
    // getPort() returns -1 when the URL has no explicit port, so the default is 80.
    int port = 80;
    if( url.getPort() > 0 ) {
      port = url.getPort();
    }
    // getFile() keeps any query string, so "/a?x=1" is sent unchanged as the request target.
    return getPageForRef( url.getHost(), port, url.getFile().length() > 0 ? url.getFile() : "/" );
  }

  public String getPageForRef( String hostname, int port, String uri) throws java.io.IOException
  {
    Socket uConn = null;
    HTTPResponse response = null;
    try {
      uConn = new Socket( hostname, port );

      // The header argument ends with an empty line, which closes the request headers, so nothing
      // may follow it.
      new HTTPRequest(buildRequestString(uri), "User-Agent: " + getAgent() + "\r\n"
        + "Host: " + hostname + (port != 80 ? ":" + port : "") + "\r\n" + "\r\n"
      ).send( uConn.getOutputStream() );

      response = new HTTPResponse();
      response.receive( uConn.getInputStream() );
    }
    finally {
      if( uConn != null ) {
        uConn.close();
      }
    }
    // The body was fully read by receive() before the socket closed. If receive() throws, this is
    // never reached.
    return response.getBody();
  }

  private static String buildRequestString( String uri )
  {
    // HTTP/1.0 makes the server close the connection after replying, and readBody relies on that
    // to find the end of the body.
    return "GET " + uri + " HTTP/1.0" + "\r\n";
  }

  public static void main(String args[])  {
    try {
      System.out.println(
        new HTTPCommunicator().getPageForRef( args[0] )
      );
    }
    catch( Exception e ) { e.printStackTrace(); }
  }

}
