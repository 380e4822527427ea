/*
 * Splits the response header text on whitespace: the first token is the protocol version and the
 * second is the status code. The reason phrase is everything after the status code and one
 * following character.
 */
package com.pelnovia.util;

import java.util.StringTokenizer;

/**
* HTTP Response Header
*/
class HTTPResponseHeader
{
 private String header;
 private String protocolVersion;
 private String statusCode;
 private String reasonPhrase;
 
 public HTTPResponseHeader( String header )
 {
   this.header=header;
   parse();
 }
 
 public String getProtocolVersion()
 {
   return protocolVersion;
 }
 
 public String getStatusCode()
 {
   return statusCode;
 }
 
 public String getReasonPhrase()
 {
   return reasonPhrase;
 }
 
 private void parse()
 {
   // nextToken throws NoSuchElementException if the header has fewer than two tokens, for example
   // an empty response.
   StringTokenizer tok = new StringTokenizer( header );
   protocolVersion = tok.nextToken();
   statusCode = tok.nextToken();
   reasonPhrase = header.substring(
                  header.indexOf(statusCode) + statusCode.length() + 1 );

 }
 
 public String toString()
 {
   return header;
 }
}
